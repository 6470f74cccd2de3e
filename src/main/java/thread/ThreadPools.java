package thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadPools {
    /**
     * Runs the lookups; daemon threads, so a lookup left behind by a timeout never holds the
     * process.
     */
    public static final ExecutorService dnsExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "httpdns");
        t.setDaemon(true);
        return t;
    });
}
