package com.belmeno.mgpa.bgdownload.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the core's tasks one after another on its own thread.
 */
public class TaskScheduler {

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "MGPA-PreDownloadTask");
        thread.setDaemon(true);
        return thread;
    });

    public void schedule(Runnable task) {
        executor.execute(task);
    }
}
