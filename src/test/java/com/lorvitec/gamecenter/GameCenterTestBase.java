package com.lorvitec.gamecenter;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lorvitec.ScreenTestBase;
import com.lorvitec.ui.activities.MainActivity;

import stubs.host.AppHost;
import stubs.server.Accounts;

/** Launches the app with its stand-in servers; opens the user centre from the home page. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameCenterTestBase extends ScreenTestBase {
	protected Application app;
	protected MainActivity main;
	protected SharedPreferences prefs;

	@Before
	public void launchApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		main = AppHost.launch();
		Accounts.clear();
		prefs = app.getSharedPreferences("personalCenter", Context.MODE_PRIVATE);
	}

	/** Taps the user-centre button on MainActivity's home page and starts the screen it opens. */
	protected LoginActivity openUserCenter() {
		shadowOf(app).clearNextStartedActivities();
		main.findViewById(main.getResources().getIdentifier("browser_ScreenBtn", "id", main.getPackageName()))
				.performClick();
		return start(LoginActivity.class);
	}

	/** Builds the next started activity, which must be of the given class. */
	protected <T extends Activity> T start(Class<T> type) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		while (intent != null && !intent.getComponent().getClassName().equals(type.getName())) {
			intent = shadowOf(app).getNextStartedActivity();
		}
		assertNotNull(type.getName() + " not started", intent);
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
