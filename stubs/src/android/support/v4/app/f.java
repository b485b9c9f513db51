package android.support.v4.app;

/** Stand-in for the support library's FragmentTransaction under its obfuscated name. */
public class f extends FragmentTransaction {
	f(android.app.FragmentTransaction transaction) {
		super(transaction);
	}
}
