package android.support.v4.app;

/**
 * Stand-in for the support library's FragmentManager (obfuscated name d): hands on to the
 * framework's android.app.FragmentManager.
 */
public class FragmentManager {
	private final android.app.FragmentManager manager;

	FragmentManager(android.app.FragmentManager manager) {
		this.manager = manager;
	}

	public FragmentTransaction beginTransaction() {
		return a();
	}

	/** beginTransaction */
	public f a() {
		return new f(manager.beginTransaction());
	}

	/** findFragmentByTag */
	public Fragment a(String tag) {
		return (Fragment) manager.findFragmentByTag(tag);
	}
}
