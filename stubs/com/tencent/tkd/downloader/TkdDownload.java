// Stand-in for the TKD downloader library: a small HTTP downloader, one connection per file, tasks
// kept in memory, files written to folderPath/fileName.
package com.tencent.tkd.downloader;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TkdDownload {

    public static ITkdDownloader downloader(Context context, TkdDownloaderConfig config) {
        return new Downloader(config);
    }

    static class Downloader implements ITkdDownloader {
        private final TkdDownloaderConfig config;
        private final Map<String, DownloadTaskInfo> tasks = new LinkedHashMap<>();
        private final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
        private final ExecutorService workers;

        Downloader(TkdDownloaderConfig config) {
            this.config = config;
            workers = Executors.newFixedThreadPool(config.maxDownloadCountSameTime, r -> {
                Thread thread = new Thread(r, "TkdDownload");
                thread.setDaemon(true);
                return thread;
            });
        }

        @Override
        public synchronized int startDownload(DownloadInfo info) {
            if (info == null || info.url == null || info.folderPath == null || info.fileName == null) {
                return -1;
            }
            DownloadTaskInfo task = tasks.get(info.url);
            if (task != null && (isRunning(task) || task.downloadStatus == DownloadStatus.COMPLETE
                    && new File(task.folderPath, task.fileName).isFile())) {
                return 0;
            }
            // A new task, or a paused, failed or lost one started again from the beginning.
            task = new DownloadTaskInfo(info);
            tasks.put(info.url, task);
            notify(DownloadStatus.CREATE, task);
            final DownloadTaskInfo queued = task;
            workers.execute(() -> download(queued));
            return 0;
        }

        @Override
        public synchronized void pauseDownload(String url) {
            DownloadTaskInfo task = tasks.get(url);
            if (task != null && isRunning(task)) {
                task.speed = 0;
                notify(DownloadStatus.PAUSE, task);
            }
        }

        @Override
        public synchronized void deleteDownload(String url) {
            tasks.remove(url);
        }

        @Override
        public synchronized DownloadTaskInfo getDownload(String url) {
            return tasks.get(url);
        }

        @Override
        public synchronized List<DownloadTaskInfo> getAllDownloadList() {
            return new ArrayList<>(tasks.values());
        }

        @Override
        public void addDownloadListener(DownloadListener listener) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        @Override
        public void removeDownloadListener(DownloadListener listener) {
            listeners.remove(listener);
        }

        private static boolean isRunning(DownloadTaskInfo task) {
            return task.downloadStatus == DownloadStatus.CREATE || task.downloadStatus == DownloadStatus.START
                    || task.downloadStatus == DownloadStatus.PROGRESS;
        }

        /** Sets the status and tells the listeners; callers hold the lock, so states never cross. */
        private void notify(DownloadStatus status, DownloadTaskInfo task) {
            task.downloadStatus = status;
            for (DownloadListener listener : listeners) {
                listener.onDownloadStatusChanged(status, task);
            }
        }

        /** False once the task was paused, deleted or replaced. */
        private boolean isCurrent(DownloadTaskInfo task) {
            return tasks.get(task.url) == task && isRunning(task);
        }

        private void download(DownloadTaskInfo task) {
            synchronized (this) {
                if (!isCurrent(task)) {
                    return;
                }
                notify(DownloadStatus.START, task);
            }
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(task.url).openConnection();
                conn.setConnectTimeout(10_000);
                conn.setReadTimeout(10_000);
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    fail(task, code);
                    return;
                }
                long total = conn.getContentLengthLong();
                File file = new File(task.folderPath, task.fileName);
                File parent = file.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                long begin = System.currentTimeMillis();
                long reported = -200;
                try (InputStream in = conn.getInputStream(); OutputStream out = open(task, file)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while (out != null && (read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        long done = task.downloadedSize + read;
                        long elapsed = System.currentTimeMillis() - begin;
                        if (config.limitedSpeed > 0) {
                            // Sleep until the bytes so far fit the limit.
                            long due = done * 1000 / config.limitedSpeed;
                            if (due > elapsed) {
                                Thread.sleep(due - elapsed);
                                elapsed = due;
                            }
                        }
                        synchronized (this) {
                            if (!isCurrent(task)) {
                                return;
                            }
                            task.downloadedSize = done;
                            task.speed = done * 1000 / Math.max(1, elapsed);
                            int progress = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
                            // At most five progress reports a second.
                            if (progress != task.progress && (progress == 100 || elapsed - reported >= 200)) {
                                reported = elapsed;
                                task.progress = progress;
                                notify(DownloadStatus.PROGRESS, task);
                            }
                        }
                    }
                }
                synchronized (this) {
                    if (isCurrent(task)) {
                        task.progress = 100;
                        notify(DownloadStatus.COMPLETE, task);
                    }
                }
            } catch (IOException e) {
                fail(task, -1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        /** The file's stream, or null once the task was paused while connecting, so no file comes back. */
        private synchronized OutputStream open(DownloadTaskInfo task, File file) throws IOException {
            return isCurrent(task) ? new FileOutputStream(file) : null;
        }

        private synchronized void fail(DownloadTaskInfo task, int errCode) {
            if (isCurrent(task)) {
                task.errorDetail = new DownloadTaskInfo.ErrorDetail(errCode);
                notify(DownloadStatus.FAILED, task);
            }
        }
    }
}
