package android.support.v4.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the support library's Fragment under the obfuscated member names the app calls:
 * hands on to the framework's android.app.Fragment, whose lifecycle calls the letter methods.
 */
public class Fragment extends android.app.Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return a(inflater, container, savedInstanceState);
	}

	/** onCreateView */
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	/** getArguments */
	public Bundle b() {
		return getArguments();
	}

	/** setArguments */
	public void b(Bundle args) {
		setArguments(args);
	}

	/** setRetainInstance */
	public void b(boolean retain) {
		setRetainInstance(retain);
	}

	/** getActivity */
	public FragmentActivity c() {
		return (FragmentActivity) getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		d(savedInstanceState);
	}

	/** onCreate */
	public void d(Bundle savedInstanceState) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		e(savedInstanceState);
	}

	/** onActivityCreated */
	public void e(Bundle savedInstanceState) {
	}

	/** isVisible */
	public boolean g() {
		return isVisible();
	}

	/** getView */
	public View i() {
		return getView();
	}

	@Override
	public void onStart() {
		super.onStart();
		j();
	}

	/** onStart */
	public void j() {
	}

	@Override
	public void onResume() {
		super.onResume();
		k();
	}

	/** onResume */
	public void k() {
	}

	@Override
	public void onPause() {
		super.onPause();
		l();
	}

	/** onPause */
	public void l() {
	}

	@Override
	public void onStop() {
		super.onStop();
		m();
	}

	/** onStop */
	public void m() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		o();
	}

	/** onDestroy */
	public void o() {
	}
}
