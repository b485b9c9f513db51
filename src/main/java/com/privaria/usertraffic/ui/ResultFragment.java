/*
 * Fragment for the final registration step. onCreateView caches a result line and an email line,
 * onResume hides the soft keyboard, and the show methods fill those lines from formatted string
 * resources. The show methods use the context and views set in onCreateView, so they must be
 * called after the view is created.
 */
package com.privaria.usertraffic.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.privaria.usertraffic.app.f.ResourceUtil;

public class ResultFragment extends Fragment {
	
	private View rootView;
	private Context context;
	private TextView resultText;
	private TextView emailBindText;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		context = getActivity();
		rootView = inflater.inflate(ResourceUtil.getResourceId(context, "vee_signin_step3", "layout"), null);
		resultText = (TextView) rootView.findViewById(ResourceUtil.getResourceId(context, "vee_signin_result", "id"));
		emailBindText = (TextView) rootView.findViewById(ResourceUtil.getResourceId(context, "vee_signin_email_bind", "id"));
		return rootView;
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
		try {
			// Hides a keyboard left open by the earlier input steps; any exception, such as from
			// getActivity() returning null, is printed and ignored.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * 显示用户信息
	 * @param username 用户名
	 * @param password 密码
	 */
	public void showUserInfo(String username, String password) {
		try {
			// The username fills the format's first argument and the password its second; a
			// missing resource only prints the stack trace and leaves the text as it was.
			String string = String.format(getActivity().getResources().getString(ResourceUtil.getResourceId(context, "vee_user_info", "string")), username, password);
			resultText.setText(string);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示用户信息错误
	 * @param username 用户名
	 */
	public void showUserInfoError(String username) {
		try {
			// Same pattern with a one-argument format holding just the username.
			String string = String.format(getActivity().getResources().getString(ResourceUtil.getResourceId(context, "vee_user_info_error", "string")), username);
			resultText.setText(string);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示绑定的邮箱
	 * @param email 绑定的邮箱
	 */
	public void showEmailBound(String email) {
		try {
			String string = String.format(getActivity().getResources().getString(ResourceUtil.getResourceId(context, "vee_user_info_email", "string")), email);
			emailBindText.setText(string);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示提示注册的邮箱
	 * @param email 绑定的邮箱
	 */
	public void showEmailHint(String email) {
		try {
			// Uses the same resource as showEmailBound, so both methods show identical text for
			// the same email.
			String string = String.format(getActivity().getResources().getString(ResourceUtil.getResourceId(context, "vee_user_info_email", "string")), email);
			emailBindText.setText(string);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}
}
