package common;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public final class NetStackType {

    /**
     * Bit 0: the device has an IPv4 address, bit 1: an IPv6 one (loopback and link-local left
     * out); 0 for none.
     */
    public static int get() {
        int type = 0;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (!addr.isLinkLocalAddress()) {
                        type |= addr instanceof Inet4Address ? 1 : 2;
                    }
                }
            }
        } catch (Exception e) {
            // No interfaces readable: no stack.
        }
        return type;
    }
}
