/*
 * Mutable snapshot of one download's progress, keyed by URL. Fields are public, so
 * DownloadActivity's status receiver fills percent, status, fileSize and url directly and stores
 * the object in its adapter's statusMap; downloadedBytes and errorCode are set only through
 * setters.
 */
package com.lorvitec.download;

public class DownloadProgress {
    public int status;
    public int downloadedBytes;
    public int errorCode;
    public int percent;
    /**
     * A long here, while the byte counts beside it are ints.
     */
    public long fileSize;
    public String url;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDownloadedBytes(int downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
