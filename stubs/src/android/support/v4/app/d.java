package android.support.v4.app;

/** Stand-in for the support library's FragmentManager under its obfuscated name. */
public class d extends FragmentManager {
	d(android.app.FragmentManager manager) {
		super(manager);
	}
}
