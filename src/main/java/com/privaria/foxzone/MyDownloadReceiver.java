/*
 * Forwards the download id from each DownloadManager broadcast to the shared DownloadController; a
 * missing extra becomes 0 and is passed on as is.
 */
package com.privaria.foxzone;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyDownloadReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		long completeDownloadId = intent.getLongExtra(
				DownloadManager.EXTRA_DOWNLOAD_ID, 0);
		DownloadController.getInstance(context).checkDownloadStatus(
				completeDownloadId);
	}
}
