// Stand-in for the TKD downloader library: what to download and where.
package com.tencent.tkd.downloader;

public class DownloadInfo {
    public final String url;
    public final String fileName;
    public final String folderPath;
    public final long fileSize;

    private DownloadInfo(Builder builder) {
        url = builder.url;
        fileName = builder.fileName;
        folderPath = builder.folderPath;
        fileSize = builder.fileSize;
    }

    public static class Builder {
        private final String url;
        private String fileName;
        private String folderPath;
        private long fileSize;

        public Builder(String url) {
            this.url = url;
        }

        public Builder fileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder folderPath(String folderPath) {
            this.folderPath = folderPath;
            return this;
        }

        public Builder fileSize(long fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        /** This downloader does not watch the network. */
        public Builder mobileCanDownload(boolean mobileCanDownload) {
            return this;
        }

        public DownloadInfo build() {
            return new DownloadInfo(this);
        }
    }
}
