package com.lorvitec.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class ApkInstaller {

	private static final String APK_TYPE = "application/vnd.android.package-archive";

	/**
	 * Opens the package installer on a downloaded .apk. Other files (books) are left alone, since
	 * every finished download comes here. The third argument is 0.0 at every call.
	 */
	public static void installApk(String path, Context context, double ignored) {
		if (path == null || !path.toLowerCase().endsWith(".apk")) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(path)), APK_TYPE);
		context.startActivity(intent);
	}

	/**
	 * Forgets a cancelled book download: the service deletes its partial file, and the callers
	 * drop its progress; this drops its status flag, so its row offers the download again.
	 */
	public static void deleteCachedNovel(String url) {
		AppConfig.nameToFlagMap.remove(url);
	}
}
