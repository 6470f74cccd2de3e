package common;

/**
 * A lookup that cannot be set up.
 */
public class DnsException extends Exception {
    public DnsException(String message) {
        super(message);
    }
}
