package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's FragmentActivity under the obfuscated member names the app
 * calls: its fragment manager hands on to the framework's.
 */
public class FragmentActivity extends Activity {
	private d fragmentManager;

	/** getSupportFragmentManager */
	public d e() {
		if (fragmentManager == null) {
			fragmentManager = new d(getFragmentManager());
		}
		return fragmentManager;
	}

	public FragmentManager getSupportFragmentManager() {
		return e();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		a();
	}

	/** onResumeFragments */
	protected void a() {
	}
}
