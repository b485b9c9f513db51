package com.lorvitec.utils;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Toast;

import com.lorvitec.Book2.utils.VersionChecker;

/**
 * Resource look-ups by type and name, and small helpers around the system services.
 */
public class ResourceUtils {

	/**
	 * The id of resource {@code name} of {@code type} in {@code <packageName>.R}. A missing name
	 * throws NullPointerException, which callers catch to fall back to a default.
	 */
	public static Integer getResourceId(String type, String name, String packageName) {
		return com.lorvitec.Book2.utils.ResourceUtils.getResourceId(type, name, packageName);
	}

	public static int getVersionCode(Context context) {
		return VersionChecker.getVersionCode(context);
	}

	/**
	 * Whether a network is connected; if not and {@code showToast} is set, says so on the main
	 * thread (callers also run it on background threads).
	 */
	public static boolean checkNetwork(final Context context, boolean showToast) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			return true;
		}
		if (showToast) {
			new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context,
					getResourceId("string", "browser_netError", context.getPackageName()), Toast.LENGTH_SHORT).show());
		}
		return false;
	}

	public static void copyToClipboard(Context context, String text, String toastMessage) {
		ClipboardManager clipboard = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
		Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
	}

	public static void shareUrl(Context context, String subject, String url) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, url);
		context.startActivity(Intent.createChooser(intent, subject));
	}

	public static boolean isScreenOn(Context context) {
		return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
	}

	/** Whether an activity of this app is in front; no longer so once the user has left the app. */
	public static boolean isAppInFront() {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(process);
		return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	}
}
