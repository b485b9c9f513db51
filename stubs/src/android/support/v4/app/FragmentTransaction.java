package android.support.v4.app;

/**
 * Stand-in for the support library's FragmentTransaction (obfuscated name f) under the letter
 * methods the app calls: hands on to the framework's android.app.FragmentTransaction.
 */
public class FragmentTransaction {
	private final android.app.FragmentTransaction transaction;

	FragmentTransaction(android.app.FragmentTransaction transaction) {
		this.transaction = transaction;
	}

	/** commit */
	public int a() {
		return transaction.commit();
	}

	/** setTransition */
	public FragmentTransaction a(int transit) {
		transaction.setTransition(transit);
		return this;
	}

	/** setCustomAnimations */
	public FragmentTransaction a(int enter, int exit) {
		transaction.setCustomAnimations(enter, exit);
		return this;
	}

	/** addToBackStack */
	public FragmentTransaction a(String name) {
		transaction.addToBackStack(name);
		return this;
	}

	/** add */
	public FragmentTransaction a(int containerViewId, Fragment fragment, String tag) {
		transaction.add(containerViewId, fragment, tag);
		return this;
	}

	/** replace */
	public FragmentTransaction b(int containerViewId, Fragment fragment, String tag) {
		transaction.replace(containerViewId, fragment, tag);
		return this;
	}

	/** remove */
	public FragmentTransaction a(Fragment fragment) {
		transaction.remove(fragment);
		return this;
	}

	/** hide */
	public FragmentTransaction b(Fragment fragment) {
		transaction.hide(fragment);
		return this;
	}

	/** show */
	public FragmentTransaction c(Fragment fragment) {
		transaction.show(fragment);
		return this;
	}

	/** detach */
	public FragmentTransaction d(Fragment fragment) {
		transaction.detach(fragment);
		return this;
	}

	/** attach */
	public FragmentTransaction e(Fragment fragment) {
		transaction.attach(fragment);
		return this;
	}
}
