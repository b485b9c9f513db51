/*
 * Fragment holding one email field for a step of a multi-step form. onCreateView inflates the
 * layout and caches the EditText, onResume pre-fills it from the hosting BaseActivity's stored
 * email and gives it focus, and getEmail reads it back. The host must be a BaseActivity, since
 * onResume casts to it.
 */
package com.privaria.usertraffic.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.privaria.usertraffic.app.f.ResourceUtil;

public class EmailFragment extends Fragment {

	private View rootView;
	private Context context;
	private EditText emailInput;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = getActivity();
		rootView = inflater.inflate(ResourceUtil.getResourceId(context, "vee_signin_step2", "layout"), null);
		emailInput = (EditText) rootView.findViewById(ResourceUtil.getResourceId(context, "vee_e_mail", "id"));
		return rootView;
	}

	public String getEmail() {
		// Returns null until onCreateView has run, so a caller can tell a view that was never
		// created from an empty field, which gives "".
		return emailInput == null ? null : emailInput.getText().toString();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		String email = ((BaseActivity) getActivity()).getEmail();
		// An empty or null stored email leaves whatever the field already shows; focus is
		// requested either way.
		if (email != null && email.length() > 0)
			emailInput.setText(email);
		emailInput.requestFocus();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
