/*
 * Shows an email-binding form, checks the typed address, and sends it with the session token in a
 * background task. The task's result code decides what happens next: either a success panel
 * replaces the form, or a toast reports the error. The form and the success panel sit in one
 * inflated layout and are switched by visibility. The `mail` field is shared: the bind button
 * writes it, the task reads it on its worker thread, and the success panel displays it.
 */
package com.privaria.usertraffic.app;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.privaria.usertraffic.app.net.UserApiClient;
import com.privaria.usertraffic.app.f.LoginChecker;
import com.privaria.usertraffic.app.f.LoginSession;
import com.privaria.usertraffic.app.f.ResourceUtil;

public class BindMailFragment extends Fragment {
	/**
	 * Kept so getView can fall back to it when super.getView() returns null; the task's result
	 * handler passes getView() to showBindSuccess.
	 */
	private View rootView;
	/**
	 * Set on every bind click, even when the address is then rejected. Read later by bindMail and
	 * showBindSuccess.
	 */
	private String mail = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the container's layout params are not applied. The form
		// panel is shown first.
		View view = inflater.inflate(ResourceUtil.getResId(getActivity(),
				"vee_recharge_bind_mail", "layout"), null);
		rootView = view;
		showBindForm(view);
		return view;
	}

	@Override
	public View getView() {
		View v = super.getView();
		if (v == null) {
			v = rootView;
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 显示绑定成功后的界面
	 */
	private void showBindSuccess(View view) {
		// Reverses showBindForm: the success panel becomes visible and the form is hidden, then
		// the recharge button and the address text are wired up.
		view.findViewById(
				ResourceUtil.getResId(getActivity(), "vee_bind_success", "id"))
				.setVisibility(View.VISIBLE);
		view.findViewById(
				ResourceUtil.getResId(getActivity(), "vee_bind_main", "id"))
				.setVisibility(View.GONE);
		Button btn = (Button) view.findViewById(ResourceUtil.getResId(
				getActivity(), "vee_recharge", "id"));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openRecharge();
			}
		});

		TextView mailTxt = (TextView) view.findViewById(ResourceUtil.getResId(
				getActivity(), "vee_mail_txt", "id"));
		// Displays the value captured by the bind click that started the task.
		mailTxt.setText(mail);
	}

	/**
	 * 显示绑定邮箱的界面
	 */
	private void showBindForm(View view) {
		// Shows the form and hides the success panel, then binds the bind, cancel and back
		// buttons.
		view.findViewById(
				ResourceUtil.getResId(getActivity(), "vee_bind_success", "id"))
				.setVisibility(View.GONE);
		view.findViewById(
				ResourceUtil.getResId(getActivity(), "vee_bind_main", "id"))
				.setVisibility(View.VISIBLE);
		final EditText mailInput = (EditText) view.findViewById(ResourceUtil
				.getResId(getActivity(), "vee_mail", "id"));

		// 初始化绑定按钮
		Button btn = (Button) view.findViewById(ResourceUtil.getResId(
				getActivity(), "vee_ok", "id"));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is read at click time, so the task binds whatever the field holds at
				// that moment.
				String m = mailInput.getText().toString();
				mail = m;

				// 验证邮箱格式
				if (!LoginChecker.isValidEmail(m)) {
					Toast.makeText(getActivity(), "邮箱格式不正确",
							Toast.LENGTH_LONG).show();
				} else {
					// Each click builds a new task, because an AsyncTask instance can only be
					// executed once.
					BindMailTask task = new BindMailTask();
					task.execute();
				}
			}
		});

		// 初始化取消按钮
		btn = (Button) view.findViewById(ResourceUtil.getResId(getActivity(),
				"vee_cancle", "id"));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openRecharge();
			}
		});

		// 初始化返回按钮
		btn = (Button) view.findViewById(ResourceUtil.getResId(getActivity(),
				"vee_back", "id"));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back is handed to the host activity's own back handling.
				getActivity().onBackPressed();
			}
		});
	}

	/**
	 * 打开充值界面
	 */
	private void openRecharge() {
		((TrafficMainActivity) getActivity()).switchFragment(1);
	}

	/**
	 * doInBackground stores the server code in errorCode through bindMail. onPostExecute then runs
	 * showResult on the UI thread, which reads that code. The Void result carries nothing.
	 */
	class BindMailTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Stays -1 until bindMail overwrites it with the value returned by bindEmail.
		 */
		private int errorCode = -1;

		@Override
		protected Void doInBackground(Void... params) {

			return bindMail(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			showResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void showResult(Void result) {
			super.onPostExecute(result);
			// A fragment detached while the request ran (screen closed) has nothing to show on.
			if (getActivity() == null) {
				return;
			}
			// Codes 3 and 8 both show the success panel. Code 5 has its own message string. -1
			// (no answer) is a network error. Every other code is formatted into a generic error
			// string.
			switch (this.errorCode) {
			case 3:
			case 8:
				// getView() may return the rootView fallback here.
				showBindSuccess(getView());
				break;
			case 5:
				String text = String
						.format(getActivity().getResources().getString(
								ResourceUtil.getResId(getActivity(),
										"vee_user_info_email_error_5",
										"string")), errorCode);
				Toast.makeText(getActivity(), text, 1000).show();
				break;
			// bindEmail answers -1 when the server gives no answer.
			case -1:
				Toast.makeText(getActivity(), "网络错误", 1000).show();
				break;
			default:
				String msg = String.format(getActivity().getResources()
						.getString(
								ResourceUtil.getResId(getActivity(),
										"vee_user_info_email_error", "string"),
								errorCode));
				Toast.makeText(getActivity(), msg, 1000).show();
				break;
			}
		}

		/**
		 * Runs on the worker thread. It reads the session token and `mail` at the moment it runs.
		 */
		protected Void bindMail(Void... params) {
			UserApiClient client = UserApiClient.getInstance();
			errorCode = client.bindEmail(LoginSession.getInstance().getToken(),
					mail);
			return null;
		}
	}
}
