// Stand-in for the TKD downloader library: the downloader's settings.
package com.tencent.tkd.downloader;

public class TkdDownloaderConfig {
    final int maxDownloadCountSameTime;
    /** Bytes per second, 0 is unlimited. */
    final long limitedSpeed;

    private TkdDownloaderConfig(Builder builder) {
        maxDownloadCountSameTime = Math.max(1, builder.maxDownloadCountSameTime);
        limitedSpeed = builder.limitedSpeed;
    }

    public static class Builder {
        private int maxDownloadCountSameTime = 1;
        private long limitedSpeed;

        public Builder maxDownloadCountSameTime(int count) {
            maxDownloadCountSameTime = count;
            return this;
        }

        /** This downloader always uses one connection per file. */
        public Builder isSingleSlice(boolean singleSlice) {
            return this;
        }

        /** This downloader does not watch the network. */
        public Builder isAutoResumeByWiFi(boolean autoResumeByWiFi) {
            return this;
        }

        public Builder limitedSpeed(long bytesPerSecond) {
            limitedSpeed = bytesPerSecond;
            return this;
        }

        public TkdDownloaderConfig build() {
            return new TkdDownloaderConfig(this);
        }
    }
}
