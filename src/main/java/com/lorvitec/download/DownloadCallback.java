package com.lorvitec.download;

/**
 * Listener told about a download's errors, by error type, and about each change or report of its state.
 */
public interface DownloadCallback {
    void onDownloadError(int errorType);

    void onStateChanged(int state);
}
