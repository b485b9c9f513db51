package com.privaria.usertraffic.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.privaria.usertraffic.app.f.ResourceUtil;

/**
 * Registration step that collects an email. When it is shown, the field is filled from the
 * BaseActivity that hosts it.
 */
public class EmailFragment extends Fragment {

	private View rootView;
	private Context context;
	private EditText emailInput;

	@Override
	public void e(Bundle arg0) {
		super.e(arg0);
	}

	@Override
	public void d(Bundle savedInstanceState) {
		super.d(savedInstanceState);
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = c();
		rootView = inflater.inflate(ResourceUtil.getResourceId(context, "vee_signin_step2", "layout"), null);
		emailInput = (EditText) rootView.findViewById(ResourceUtil.getResourceId(context, "vee_e_mail", "id"));
		return rootView;
	}

	public String getEmail() {
		// Returns null until the view has been inflated.
		return emailInput == null ? null : emailInput.getText().toString();
	}

	@Override
	public void o() {
		super.o();
	}

	@Override
	public void l() {
		super.l();
	}

	@Override
	public void k() {
		super.k();
		String email = ((BaseActivity) c()).getEmail();
		// Only a non-empty stored email replaces the field text. Focus moves to the field either
		// way.
		if (email != null && email.length() > 0)
			emailInput.setText(email);
		emailInput.requestFocus();
	}

	@Override
	public void j() {
		super.j();
	}

	@Override
	public void m() {
		super.m();
	}
}
