package com.lorvitec.download;

/**
 * Listener told about download status changes and about removal of the item at a list position.
 */
public interface DownloadCallback {
    void onDownloadStatusChanged(int status);

    void onDownloadRemoved(int position);
}
