/*
 * Base for the user traffic tests. Before each test it takes the Robolectric application and
 * builds a plain Activity to open the module from. It then starts AccountServer, empties the
 * Accounts registry and nulls LoginSession's static instance by reflection, so no user or session
 * carries over between tests. nextStarted() returns the next activity intent the application
 * recorded, which subclasses hand to Robolectric.buildActivity; Robolectric returns null when none
 * is left.
 */
package com.privaria.usertraffic;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.lorvitec.ScreenTestBase;
import com.privaria.usertraffic.app.f.LoginSession;

import stubs.server.AccountServer;
import stubs.server.Accounts;

/** Starts the account server with no users and an empty session. */
@RunWith(RobolectricTestRunner.class)
public abstract class UserTrafficTestBase extends ScreenTestBase {
	protected Application app;
	/** The screen the module is opened from. */
	protected Activity host;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		host = Robolectric.buildActivity(Activity.class).setup().get();
		AccountServer.start();
		Accounts.clear();
		Field session = LoginSession.class.getDeclaredField("instance");
		session.setAccessible(true);
		session.set(null, null);
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}
}
