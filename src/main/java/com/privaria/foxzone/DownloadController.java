/*
 * Queues file downloads through the system DownloadManager and launches the package installer once
 * one finishes. parseParams must run first: it fills appId, tn and position from a page URL, and
 * startDownload queues only when appId is non-zero on API 9 or later, otherwise it opens the URL
 * in a viewer. Each queued download is stored as a DownloadRecord keyed by its DownloadManager id,
 * and the channel is kept in shared preferences. When checkDownloadStatus sees success it reloads
 * that record, starts the installer, deletes the row and reports completion to StatsReporter; on
 * failure the download is removed.
 */
package com.privaria.foxzone;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class DownloadController {
	/**
	 * Created lazily by getInstance and returned on every later call; the constructor is public,
	 * so callers using it get a separate instance with its own parsed values.
	 */
	private static DownloadController instance = null;

	private Context context;
	private DownloadManager downloadManager;
	/**
	 * Zero means no sswid has been parsed, which sends startDownload down the viewer branch
	 * instead of queuing.
	 */
	private int appId = 0;
	private SharedPreferences preferences;
	/**
	 * Set by parseParams and copied into each new DownloadRecord; they keep their last value until
	 * a later URL supplies new ones.
	 */
	private String tn;
	private String position;
	private DownloadRecordDatabase recordDb;
	private String channel;

	private List<DownloadRecord> records = new ArrayList<DownloadRecord>();

	public DownloadController(Context context) {
		this.context = context;
		downloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		recordDb = new DownloadRecordDatabase(context);
	}

	public static DownloadController getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadController(context);
		}
		return instance;
	}

	/**
	 * Every exception, including a failed enqueue or a missing viewer activity, is printed and
	 * swallowed, so the caller gets no failure signal.
	 */
	public void startDownload(String url, String channelStr) {
		try {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO
					&& appId != 0) {
				this.channel = channelStr;
				// commit writes synchronously, and handleCompleted reads channelStr back from
				// preferences, so each call overwrites the channel later reported for any download
				// that completes.
				preferences.edit().putString("channelStr", channelStr).commit();
				String fileName = extractFileName(url);
				if (!removeOldFile(fileName)) {
					Toast.makeText(context, fileName + " 已在下载队列中",
							Toast.LENGTH_SHORT).show();
				} else {
					Uri uri = Uri.parse(encodeUrl(url));
					DownloadManager.Request request = new DownloadManager.Request(
							uri);
					request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
							| DownloadManager.Request.NETWORK_WIFI);
					request.setAllowedOverRoaming(false);
					MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
					// The MIME type comes from the URL's extension; MimeTypeMap returns null for
					// an unknown extension, which is passed to setMimeType as is.
					String mimeString = mimeTypeMap
							.getMimeTypeFromExtension(MimeTypeMap
									.getFileExtensionFromUrl(url));
					request.setMimeType(mimeString);
					request.setShowRunningNotification(true);
					request.setVisibleInDownloadsUi(true);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					}
					// The file lands in the public Downloads folder under fileName; removeOldFile
					// and installApk rebuild the same path from getExternalStorageDirectory, so
					// all three must stay in step.
					request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
							fileName);
					request.setTitle(fileName);

					long downloadId = downloadManager.enqueue(request);
					Toast.makeText(context, "开始下载 " + fileName,
							Toast.LENGTH_SHORT).show();

					// The row links the DownloadManager id to the tracking values so
					// handleCompleted can recover them when the completion broadcast arrives.
					DownloadRecord dr = new DownloadRecord();
					dr.setDownloadId(downloadId);
					dr.setAppId(appId);
					dr.setTn(tn);
					dr.setPos(position);
					dr.setApkName(fileName);
					recordDb.insertRecord(dr);
					recordDb.close();
				}
			} else {
				// Taken on API 8 and below, where DownloadManager does not exist, or when no appId
				// was parsed.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				context.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Deletes any earlier file of the same name; always reports success.
	private boolean removeOldFile(String fileName) {
		boolean success = true;
		String savePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + fileName;
		File apkFile = new File(savePath);
		if (apkFile != null && apkFile.exists()) {
			apkFile.delete();
		}
		return success;
	}

	private String extractFileName(String url) {
		return url.substring(url.lastIndexOf("/") + 1);
	}

	// Reads the sswid, tn and pos query parameters; missing ones keep their previous value.
	public void parseParams(String url) {
		// indexOf returns -1 for an absent key, so each begin equals the key length minus one (6,
		// 3, 4) exactly when the key is missing. Keys must be preceded by '&', so one directly
		// after '?' is not found. Example: "...&sswid=42&tn=a" gives begin at "42&tn=a", length 2,
		// appId 42, and tn "a" through the no-'&' branch. A non-numeric sswid throws inside its
		// own try, leaving appId unchanged while tn and pos are still read.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			try {
				int appIdBegin = url.indexOf("&sswid=") + 7;
				int appIdLength = url.substring(appIdBegin).indexOf("&");
				if (appIdBegin != 6 && appIdLength != -1) {
					appId = Integer.parseInt(url.substring(appIdBegin,
							appIdBegin + appIdLength));
				} else if (appIdBegin != 6 && appIdLength == -1) {
					appId = Integer.parseInt(url.substring(appIdBegin));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				int tnBegin = url.indexOf("&tn=") + 4;
				int tnLength = url.substring(tnBegin).indexOf("&");
				if (tnBegin != 3 && tnLength != -1) {
					tn = url.substring(tnBegin, tnBegin + tnLength);
				} else if (tnBegin != 3 && tnLength == -1) {
					tn = url.substring(tnBegin);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				int posBegin = url.indexOf("&pos=") + 5;
				int posLength = url.substring(posBegin).indexOf("&");
				if (posBegin != 4 && posLength != -1) {
					position = url.substring(posBegin, posBegin + posLength);
				} else if (posBegin != 4 && posLength == -1) {
					position = url.substring(posBegin);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public String encodeUrl(String url) {
		int query = url.indexOf('?');
		String[] arr = (query < 0 ? url : url.substring(0, query)).split("/");
		for (int i = 1; i < arr.length; i++) {
			try {
				if (i > 2) {
					arr[i] = URLEncoder.encode(arr[i], "GB2312");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			arr[0] += "/" + arr[i];
		}
		// URLEncoder writes a space as '+' and a literal '+' as %2B, so this turns only encoded
		// spaces into %20.
		arr[0] = arr[0].replaceAll("\\+", "%20");
		return query < 0 ? arr[0] : arr[0] + url.substring(query);
	}

	private void handleCompleted(long downloadId) {
		// A null result means the id has no row, for example a download queued elsewhere; then
		// only the database is closed.
		DownloadRecord dr = recordDb.queryRecord(downloadId);
		if (dr != null) {
			// Read from preferences rather than the field, so the value from the latest
			// startDownload is used even when this instance never ran it.
			channel = preferences.getString("channelStr", null);
			String fileName = dr.getApkName();
			installApk(fileName);
			recordDb.deleteRecord(downloadId);
			Toast.makeText(context, fileName + " 下载完成", Toast.LENGTH_SHORT)
					.show();
			StatsReporter.reportDownloadComplete(dr.getAppId(), channel,
					dr.getTn(), dr.getPos());
		}
		recordDb.close();
	}

	private void handleFailed(long downloadId) {
		downloadManager.remove(downloadId);
		Toast.makeText(context, "下载出错，请重试！", Toast.LENGTH_SHORT).show();
	}

	public void checkDownloadStatus(long downloadId) {
		try {
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);
			Cursor cursor = downloadManager.query(query);
			// An id DownloadManager does not know yields an empty cursor and no action; paused,
			// pending and running states are also left alone.
			if (cursor.moveToFirst()) {
				int columnIndex = cursor
						.getColumnIndex(DownloadManager.COLUMN_STATUS);
				int status = cursor.getInt(columnIndex);
				switch (status) {
				case DownloadManager.STATUS_PAUSED:
				case DownloadManager.STATUS_PENDING:
				case DownloadManager.STATUS_RUNNING:
					break;
				case DownloadManager.STATUS_SUCCESSFUL:
					handleCompleted(downloadId);
					break;
				case DownloadManager.STATUS_FAILED:
					handleFailed(downloadId);
					break;
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean installApk(String fileName) {
		boolean status = false;
		try {
			String savePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + fileName;
			File apkFile = new File(savePath);
			// A missing or zero-length file counts as damaged and only shows a toast; true is
			// returned only after the install activity has been started.
			if (apkFile != null && apkFile.exists() && apkFile.length() > 0) {
				Intent install = new Intent(Intent.ACTION_VIEW);
				// Needed because the context may be a receiver's rather than an Activity, and
				// starting an activity from a non-Activity context requires a new task.
				install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				install.setDataAndType(Uri.fromFile(apkFile),
						"application/vnd.android.package-archive");
				context.startActivity(install);
				status = true;
			} else {
				Toast.makeText(context, "安装包已损坏，请重新下载！", Toast.LENGTH_SHORT)
						.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}
}
