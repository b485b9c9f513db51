package com.lorvitec.ui.activities.base;

import android.app.Activity;
import android.app.Service;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.lorvitec.utils.AppConfig;
import com.lorvitec.utils.ResourceUtils;

/**
 * Base activity for the night-mode overlay. The overlay and its window state live in static
 * AppConfig fields, so one overlay is shared by every activity.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onResume() {
		// Check if night mode was activated.
		AppConfig.nightMode = PreferenceManager
				.getDefaultSharedPreferences(this).getBoolean(
						"PREFERENCES_NIGHTFLAG", false);

		// The preference is reread on every resume. An overlay is added only if none exists, so
		// switching activities never stacks a second one.
		if (AppConfig.floatView == null && AppConfig.nightMode) {
			// Show the "night mode" overlay.
			showNightOverlay();
		} else if (AppConfig.floatView != null && !AppConfig.nightMode) {
			// Night mode was turned off: take the overlay away.
			AppConfig.windowManager.removeView(AppConfig.floatView);
			AppConfig.floatView = null;
		}

		super.onResume();
	}

	/**
	 * Removes the night mode overlay when the screen is not on or the app has left the front,
	 * and night mode is enabled.
	 */
	@Override
	protected void onStop() {
		// Removed while the screen is off or once the user has left the app. While another
		// activity of the app is in front it stays up for that activity.
		if ((!ResourceUtils.isScreenOn(this) || !ResourceUtils.isAppInFront()) && AppConfig.floatView != null
				&& AppConfig.nightMode) {
			AppConfig.windowManager.removeView(AppConfig.floatView);
			AppConfig.floatView = null;
		}

		super.onStop();
	}

	/**
	 * Shows the "night mode" overlay.
	 */
	protected void showNightOverlay() {
		// Create the overlay view.
		AppConfig.floatView = new View(getApplicationContext());
		// Alpha 180 of 255 gives roughly 70% opaque black.
		AppConfig.floatView.setBackgroundColor(Color.argb(180, 0, 0, 0));

		// Get access to the window manager.
		AppConfig.windowManager = (WindowManager) getApplicationContext()
				.getSystemService(Service.WINDOW_SERVICE);

		// Set up the window layout parameters.
		AppConfig.windowLayoutParams = new WindowManager.LayoutParams();
		// Built on the application context as a system-alert window, so it sits above app windows
		// rather than inside this activity's window.
		AppConfig.windowLayoutParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
		AppConfig.windowLayoutParams.format = PixelFormat.RGBA_8888;
		// Not touchable and not focusable, so touches and keys pass through to the activity
		// beneath.
		AppConfig.windowLayoutParams.flags = LayoutParams.FLAG_NOT_TOUCHABLE
				| LayoutParams.FLAG_NOT_FOCUSABLE
				| LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		AppConfig.windowLayoutParams.width = LayoutParams.FILL_PARENT;
		AppConfig.windowLayoutParams.height = LayoutParams.FILL_PARENT;

		AppConfig.nightMode = true;

		// Add the view to the window manager.
		AppConfig.windowManager.addView(AppConfig.floatView,
				AppConfig.windowLayoutParams);
	}

	/**
	 * Updates the "night mode" overlay layout.
	 */
	protected void updateNightOverlay() {
		// Does nothing until showNightOverlay has run.
		if (AppConfig.floatView != null && AppConfig.windowLayoutParams != null)
			AppConfig.windowManager.updateViewLayout(AppConfig.floatView,
					AppConfig.windowLayoutParams);
	}
}
