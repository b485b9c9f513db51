package com.lorvitec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

/** Runs the main looper while background work and the servers answer; finds, taps and fills views by name. */
public abstract class ScreenTestBase {

	/** Runs the main looper until condition holds, while background work and the servers answer. */
	protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
		assertTrue(condition.getAsBoolean());
	}

	protected static <T extends View> T view(View root, String id) {
		return root.findViewById(root.getResources().getIdentifier(id, "id", root.getContext().getPackageName()));
	}

	protected static <T extends View> T view(Activity activity, String id) {
		return view(activity.getWindow().getDecorView(), id);
	}

	protected static void click(View root, String id) {
		view(root, id).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	protected static void click(Activity activity, String id) {
		click(activity.getWindow().getDecorView(), id);
	}

	protected static void type(Activity activity, String id, String text) {
		((TextView) view(activity, id)).setText(text);
	}

	protected static String text(Activity activity, String id) {
		return ((TextView) view(activity, id)).getText().toString();
	}
}
