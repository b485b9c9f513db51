package com.lorvitec.ui.activities.base;

import android.app.Service;
import android.app.TabActivity;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.lorvitec.utils.AppConfig;
import com.lorvitec.utils.ResourceUtils;

/**
 * Tab-activity counterpart of BaseActivity. It uses the same static AppConfig overlay state as the
 * other base activities.
 */
public class BaseTabActivity extends TabActivity {

	@Override
	protected void onResume() {
		// Check if night mode was activated.
		AppConfig.nightMode = PreferenceManager
				.getDefaultSharedPreferences(this).getBoolean(
						"PREFERENCES_NIGHTFLAG", false);

		// The preference is reread on each resume. The overlay is added only when none exists yet.
		if (AppConfig.floatView == null && AppConfig.nightMode) {
			// Show the "night mode" overlay.
			showNightOverlay();
		}
		super.onResume();
	}

	/**
	 * Removes the night mode overlay when the screen is not on or the app has left the front,
	 * and night mode is enabled.
	 */
	@Override
	protected void onStop() {
		// Removed while the screen is off or once the user has left the app. Otherwise the shared
		// overlay stays for the activity of the app in front.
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
		AppConfig.windowLayoutParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
		AppConfig.windowLayoutParams.format = PixelFormat.RGBA_8888;
		// Touches and key focus pass through to the tabs underneath.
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
}
