/*
 * Runs background downloads as an Android service and keeps one DownloadTask per URL in a
 * synchronized map. Commands arrive through onStart intents, through broadcasts caught by
 * CommandReceiver and through the bound binder, and each one ends up in start, pause, resume,
 * toggle or cancel. Starting spawns a DownloadThread that calls startTask, which creates the task,
 * registers it in the map and attaches a TaskListener. The listener turns task state changes into
 * status_change broadcasts and writes progress to DownloadDao, dropping the task from the map once
 * it completes. On creation the service restarts the unfinished downloads recorded in the
 * database.
 */
package com.lorvitec.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lorvitec.Book2.b.DownloadDao;
import com.lorvitec.ui.activities.MainActivity;
import com.lorvitec.utils.ResourceUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DownloadService extends Service {

	/**
	 * The binder keeps only a weak reference back to this service, so a client holding the binder
	 * does not by itself keep the service reachable.
	 */
	private final IBinder binder = new DownloadBinder(this);

	private static final Object LOCK = new Object();
	private static String toastKey = "toast_key";

	private NotificationManager notificationManager;
	private BroadcastReceiver mediaEjectReceiver;
	/**
	 * Keyed by the URL string exactly as passed in. startTask adds entries; cancelDownload and
	 * completion remove them. The map is wrapped with Collections.synchronizedMap because worker
	 * threads and the main thread both touch it.
	 */
	private Map<String, DownloadTask> downloaders;

	private DownloadDao taskStore;

	/**
	 * Static and created only once, by initUiHandler, so it is bound to the looper of the thread
	 * that first runs onCreate. Worker threads post result codes to it.
	 */
	private static Handler uiHandler = null;

	private boolean verbose;
	private CommandReceiver commandReceiver;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
		}

	};

	private synchronized void initUiHandler() {
		if (null == uiHandler) {
			uiHandler = new Handler();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// register receiver
		commandReceiver = new CommandReceiver();

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		downloaders = Collections
				.synchronizedMap(new HashMap<String, DownloadTask>());
		taskStore = DownloadDao.getInstance(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("imusic:download_cmd");
		filter.addAction("download_cmd_begin_download");

		filter.addAction("download_cmd_pause_resume_download");
		filter.addAction("download_cmd_cancel_download");
		// Only senders holding this permission can deliver command broadcasts to CommandReceiver.
		registerReceiver(commandReceiver, filter, "com.lorvitec.Book2.permission.DOWNLOAD_COMMAND", null);

		initUiHandler();
		registerMediaEjectReceiver();

		// Runs last so that the DAO, the task map and the UI handler already exist when tasks
		// restart.
		reloadUnfinishedTasks();

	}

	/**
	 * Starts a separate download thread for each non-null unfinished row; a null or empty result
	 * does nothing. URLs already in the map are not duplicated, because startTask checks the map
	 * first.
	 */
	public void reloadUnfinishedTasks() {
		DownloadDao dao = DownloadDao.getInstance(getApplicationContext());
		final ArrayList<DownloadItem> items = dao.queryUnfinishedTasks();
		if (null == items || items.size() < 1) {
			return;
		}
		for (DownloadItem item : items) {
			if (null != item) {
				String url = item.getUrl();
				startDownload(url);
			}
		}

	}

	public void registerMediaEjectReceiver() {
		// Registered at most once. onDestroy unregisters it and resets the field.
		if (mediaEjectReceiver == null) { // lazy initialize
			mediaEjectReceiver = new MediaEjectReceiver();
			final IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			// ACTION_MEDIA_EJECT carries a file: URI for the mount point, so the filter needs the
			// file scheme or the broadcast would not match.
			filter.addDataScheme("file");
			registerReceiver(mediaEjectReceiver, filter);
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {

		// Handles the same commands as CommandReceiver, plus check-unfinished, pause and resume; a
		// null intent is skipped. The track_url extra selects the task by exact string match
		// against the map keys.
		if (intent != null) {
			final String cmd = intent.getAction();
			final String track = intent
					.getStringExtra("track_url");
			if ("download_cmd_begin_download".equals(cmd)) {
				startDownload(track);
			} else if ("download_cmd_check_unfinished".equals(cmd)) {
				Log.i("DownloadService",
						"begin to reload tasks unfinished , and will start task to finish it.");
				awaitLock();
				reloadUnfinishedTasks();
			} else if ("download_cmd_puase_all".equals(cmd)) {
				// pausing all downloads is not handled by this command
			} else if ("download_cmd_cancel_download".equals(cmd)) {
				cancelDownload(track);
			} else if ("download_cmd_pause_resume_download"
					.equals(cmd)) {
				togglePauseResume(track);
			} else if ("download_cmd_pause_download".equals(cmd)) {
				pauseDownload(track);
			} else if ("download_cmd_resume_download".equals(cmd)) {
				resumeDownload(track);
			}
		}

		super.onStart(intent, startId);
	}

	private boolean pauseAllDownloads() {
		boolean result = false;
		// Iterates over a copy of the keys, because iterating the synchronizedMap view while other
		// threads add or remove entries could throw ConcurrentModificationException. Returns true
		// if at least one task was found and paused.
		for (String url : new ArrayList<String>(downloaders.keySet())) {
			DownloadTask currDownloader = downloaders.get(url);
			if (null != currDownloader) {
				result = true;
				currDownloader.pause();
			}
		}
		return result;
	}

	// waits until no other thread holds LOCK
	private void awaitLock() {
		synchronized (LOCK) {
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Toast.makeText(getApplicationContext(), "您的内存过低，建议您关闭其他程序",
				10).show();

	}

	/**
	 * Posts a notification with the fixed id 1024, so each finished download replaces the previous
	 * notification. Tapping it opens MainActivity, and FLAG_AUTO_CANCEL dismisses it. The icon and
	 * the message format are looked up by name at runtime through ResourceUtils, and the format
	 * receives the item's title.
	 */
	private void notifyDownloadFinished(DownloadItem item) {
		// Bring up a notification for the finished download
		if (null != item) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			final String myPkName = this.getPackageName();
			final int icon = ResourceUtils.getResourceId("drawable",
					"browser_down_btn_10", myPkName).intValue();
			String formator = getResources().getString(
					ResourceUtils.getResourceId("string",
							"browser_track_downloaded_successfully",
							myPkName).intValue());
			String title = String.format(formator, item.getTitle());

			final long when = System.currentTimeMillis();
			Notification updateNotification = new Notification(icon, title,
					when);
			updateNotification.flags = Notification.FLAG_AUTO_CANCEL;

			final Intent fileIntent = new Intent(this, MainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					fileIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			updateNotification.setLatestEventInfo(this, "下载提示: ", title,
					contentIntent);
			notificationManager.notify(1024, updateNotification);
			handler.sendEmptyMessage(0);
		}
	}

	public DownloadTask getDownloader(String url) {
		return this.downloaders.get(url);
	}

	/**
	 * Returns at once; URL parsing and DownloadTask construction, which may throw IOException, run
	 * on the new thread instead of the caller's.
	 */
	public void startDownload(final String trackUrl) {
		DownloadThread thread = new DownloadThread();
		thread.setUrl(trackUrl);
		thread.start();
	}

	/**
	 * Synchronized so that two threads starting the same URL cannot both pass the map check and
	 * create duplicate tasks. A new URL gets a task, a listener and, when quiet is true, an
	 * immediate start. For a known URL, state 3 is left alone, state 6 triggers restart and any
	 * other state triggers start.
	 */
	public synchronized void startTask(String url, boolean quiet) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		if (!downloaders.containsKey(url) && downloaders.get(url) == null) {
			try {
				URL realUrl = new URL(url);
				DownloadTask currDownloader = new DownloadTask(realUrl,
						getApplicationContext());
				// The task must be in the map before TaskListener is built, because the listener's
				// constructor looks the task up by URL. In the other order the listener would hold
				// null and ignore every state change.
				downloaders.put(url, currDownloader);
				currDownloader.setListener(new TaskListener(url));

				// The only caller in this class, DownloadThread, passes true.
				if (quiet) {
					currDownloader.start();
				}
			} catch (MalformedURLException e) {
				Log.e("DownloadService", "Download can not be started!", e);
				// Both failure paths broadcast status 4 for the URL and send message code 2 to the
				// UI handler.
				reportFailure(url);
				uiHandler.sendEmptyMessage(2);
			} catch (IOException e) {
				Log.e("DownloadService", "Error for getting real track: " + url,
						e);
				reportFailure(url);
				uiHandler.sendEmptyMessage(2);
			}
		} else {
			DownloadTask currDownloader = downloaders.get(url);
			if (null == currDownloader) {
				return;
			}
			if (currDownloader.getState() != 3) {
				if (currDownloader.getState() == 6) {
					currDownloader.restart();
				} else {
					currDownloader.start();
				}

			}
		}
	}

	/**
	 * Broadcasts status 4, with a percent derived from the stored row, or -1 when no row exists or
	 * its size is not positive.
	 */
	private void reportFailure(String url) {
		DownloadItem item = taskStore.queryByUrl(url);
		int percent = -1;
		if (item != null && item.getSize() > 0) {
			percent = item.getDownloadedSize() / item.getSize();
		}
		broadcastStatus(url, percent);

	}

	private void broadcastStatus(String url, int percentNumber) {
		Intent intent = new Intent("status_change");
		intent.putExtra("track_url", url);
		intent.putExtra("download_status", 4);
		intent.putExtra("download_percent", percentNumber);
		this.sendBroadcast(intent);
	}

	private void broadcastStatusFor(DownloadItem item) {
		if (null != item) {
			broadcastStatus(item.getUrl(), 3);
		}
	}

	public void pauseDownload(String trackUrl) {
		DownloadTask currentDownloader = findDownloader(trackUrl);
		if (null != currentDownloader) {
			currentDownloader.pause();
		}

	}

	public void resumeDownload(String trackUrl) {
		Log.d("DownloadService", "enter the resume downloading ");
		DownloadTask currentDownloader = findDownloader(trackUrl);
		if (null != currentDownloader) {
			currentDownloader.resume();
		}
	}

	private DownloadTask findDownloader(final String trackUrl) {
		DownloadTask currentDownloader = getDownloader(trackUrl);
		if (null == currentDownloader) {
			return null;
		}
		return currentDownloader;
	}

	/**
	 * Sends message code 3 with the text only when verbose is set.
	 */
	private void postMessage(String message) {
		if (verbose) {
			uiHandler.sendMessage(uiHandler.obtainMessage(
					3, message));
		}
	}

	/**
	 * State 3 pauses, states 6 and 4 resume, and any other state is left unchanged. An unknown URL
	 * only posts a diagnostic message.
	 */
	public void togglePauseResume(final String trackUrl) {
		final DownloadTask task = findDownloader(trackUrl);
		if (task == null) {
			postMessage("pause resume download failed." + trackUrl);
			return;
		}
		final int status = task.getState();

		if (status == 3) {
			task.pause();
		} else if (status == 6
				|| status == 4) {
			task.resume();
		}
	}

	/**
	 * Removing the entry means a later start builds a fresh task. An unknown URL is only logged,
	 * and its stored row is not touched here.
	 */
	public void cancelDownload(final String trackUrl) {
		final DownloadTask task = getDownloader(trackUrl);
		if (null == task) {
			Log.d(
					"DownloadService",
					"we didn't get the correct downloadManger here, we will cancel downloading directly.");
		} else {
			task.cancel();
			this.downloaders.remove(trackUrl);
		}
	}

	/**
	 * Returns 0 for a URL with no live task, for example after completion has removed it from the
	 * map.
	 */
	public int getProgress(String trackUrl) {
		DownloadTask task = getDownloader(trackUrl);

		if (task == null) {
			return 0;
		} else {
			Log.i("DownloadService", "service download progress: "
					+ task.getProgress());
			return task.getProgress();
		}
	}

	/**
	 * A URL with no task in the map reports state 4.
	 */
	public int getStatus(String trackUrl) {
		DownloadTask task = getDownloader(trackUrl);
		if (task == null) {
			return 4;
		}
		return task.getState();
	}

	/**
	 * Returns null rather than an empty array when nothing is tracked. The array is sized to all
	 * tracked URLs but filled from index 0 only with those in state 3, 6 or 1. For example, with
	 * three tasks of which one is in state 4, the array has length 3 and its last slot stays null.
	 */
	public String[] getActiveUrls() {
		if (downloaders == null || downloaders.size() == 0)
			return null;

		ArrayList<String> buffer = new ArrayList<String>(downloaders.keySet());
		String[] urls = new String[buffer.size()];
		int i = 0;
		for (String url : buffer) {
			int status = getStatus(url);
			if (status == 3
					|| status == 6
					|| status == 1) {
				urls[i] = url;
				i++;
			}
		}
		return urls;
	}

	@Override
	public void onDestroy() {
		Log.w("DownloadService", "Download Service is going to be destoried.");

		// The command receiver is unregistered first, so no new commands arrive while tasks are
		// being paused.
		unregisterReceiver(commandReceiver);

		if (downloaders.size() != 0) {
			String[] buffer = getActiveUrls();
			int len = buffer.length;
			DownloadTask task = null;
			for (int i = 0; i < len; i++) {
				task = getDownloader(buffer[i]);
				if (task != null) {
					int status = getStatus(buffer[i]);
					// Only tasks in state 3 are paused; tasks in other states are left as they
					// are.
					if ((status != 1)
							&& (status == 3)) {
						task.pause();
					}
				}
			}
		}

		if (mediaEjectReceiver != null) {
			this.unregisterReceiver(mediaEjectReceiver);
			mediaEjectReceiver = null;
		}

		super.onDestroy();
	}

	/**
	 * Each binder method forwards through the weak reference; startDownload takes the same
	 * thread-spawning path as start intents.
	 */
	static class DownloadBinder extends IMusicDownloadInterface.Stub {

		WeakReference<DownloadService> service;

		DownloadBinder(DownloadService service) {
			this.service = new WeakReference<DownloadService>(service);
		}

		@Override
		public String[] getTaskUrls() throws RemoteException {
			return service.get().getActiveUrls();
		}

		@Override
		public int queryStatus(String url) throws RemoteException {
			return service.get().getStatus(url);
		}

		@Override
		public int queryPercent(String url) throws RemoteException {
			return service.get().getProgress(url);
		}

		@Override
		public void startDownload(String url) throws RemoteException {
			service.get().startDownload(url);

		}

	}

	private class CommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			final String track = intent
					.getStringExtra("track_url");
			if ("download_cmd_begin_download".equals(action)) {
				startDownload(track);
			} else if ("download_cmd_cancel_download".equals(action)) {
				cancelDownload(track);
			} else if ("download_cmd_pause_resume_download"
					.equals(action)) {
				togglePauseResume(track);
			}
		}
	}

	/**
	 * Holds the URL set before start() and passes it to startTask with quiet set to true, so the
	 * synchronized check and task creation run on this worker thread.
	 */
	private class DownloadThread extends Thread {

		private String url;

		public void setUrl(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			startTask(url, true);
		}

	}

	private class MediaEjectReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Pauses every tracked task, whichever volume the intent names.
			if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
				pauseAllDownloads();
				Log.d("DownloadService",
						"the sdcard ejected , we'll shut stop download the remote tracks");
			}
		}

	}

	/**
	 * Download task callback implements
	 */
	private class TaskListener implements DownloadCallback {

		private DownloadTask downloader;
		private String trackUrl;

		public TaskListener(String trackUrl) {
			this.trackUrl = trackUrl;
			// startTask has already put the task in the map, so this lookup finds the task that
			// this listener belongs to.
			downloader = findDownloader(trackUrl);
		}

		@Override
		public void onDownloadError(int errorType) {
			Log.e("download",
					"Track download task has some error happened."
							);
			// Sends message code 4 with the error type in arg1 and, under toastKey, the title, or
			// an empty string when no row exists.
			final DownloadItem item = taskStore.queryByUrl(trackUrl);
			broadcastStatusFor(item);

			// Track download failed.
			Message message = new Message();
			message.what = 4;
			message.arg1 = errorType;
			Bundle bundle = new Bundle();
			bundle.putString(toastKey, item != null ? item.getTitle() : "");
			message.setData(bundle);
			uiHandler.sendMessage(message);

		}

		@Override
		public void onStateChanged(int finalStatus) {
			if (downloader != null) {
				// A task whose downloaded bytes have reached a positive content size is treated as
				// state 1, whatever state it reported. For example, 1048576 of 1048576 bytes
				// reported as state 3 becomes state 1, so the completion branch below runs.
				if (finalStatus != 1
						&& downloader.getContentSize() > 0L
						&& downloader.getDownloadedBytes() >= downloader
								.getContentSize()) {
					finalStatus = 1;
				}
				// Every change is broadcast first with state, percent and total size, then
				// persisted according to the state.
				Intent intent = new Intent(
						"status_change");
				intent.putExtra("track_url", trackUrl);
				intent.putExtra("download_status", finalStatus);
				intent.putExtra("download_percent",
						downloader.getProgress());
				intent.putExtra("download_file_size",
						downloader.getTotalSize());
				sendBroadcast(intent);
				switch (finalStatus) {

				// Removes the task, stores the content size as both size and downloaded bytes,
				// sends code 0 to the UI handler and posts a notification. Any exception here is
				// printed and swallowed.
				case 1: {
					downloaders.remove(trackUrl);
					DownloadItem item;
					try {
						item = taskStore.queryByUrl(trackUrl);
						if (null != item) {
							taskStore.updateDownloadProgress(trackUrl,
									downloader.getContentSize(),
									1,
									downloader.getContentSize(),
									downloader.getFilePath());
							// Download task complete, update track status.
							Message message = new Message();
							message.what = 0;
							Bundle bundle = new Bundle();
							bundle.putString(toastKey, item.getTitle());
							message.setData(bundle);
							uiHandler.sendMessage(message);
							notifyDownloadFinished(item);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				case 2: {
					// State 2 deletes the stored row for the URL.
					taskStore.deleteByUrl(trackUrl);
					break;
				}
				case 3: {
					// State 3 saves the current byte count and the file path.
					taskStore.updateDownloadProgress(trackUrl,
							downloader.getContentSize(),
							3,
							downloader.getDownloadedBytes(),
							downloader.getFilePath());
					break;
				}
				case 6: {
					// State 6 updates only the stored status column.
					taskStore.updateStatusByUrl(trackUrl, finalStatus);
					break;
				}
				default:
					break;
				}
			}
		}
	}

}
