/*
 * Registration step where the user picks a username and password. onCreateView caches the fields,
 * onResume refills them from the hosting BaseActivity, and checkUserExists sends the name to
 * UserApiClient in a background task. The result shows an "exists" label, toasts an error, or on
 * code 2 asks the activity to show step 1. The host must be a BaseActivity, since onResume and the
 * result handler both cast to it.
 */
package com.privaria.usertraffic.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.privaria.usertraffic.app.net.UserApiClient;
import com.privaria.usertraffic.app.f.ResourceUtil;
import com.privaria.usertraffic.app.f.Logger2;

/**
 * 注册用户填写user fragment 仅供注册用
 */
public class UsernameFragment extends Fragment {

	private static final String TAG = UsernameFragment.class.getSimpleName();

	private View rootView;
	private Context context;
	private EditText usernameInput;
	private EditText passwordInput;
	private TextView userExistsLabel;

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
		rootView = inflater.inflate(ResourceUtil.getResourceId(context, "vee_signin_step1", "layout"), null);
		usernameInput = (EditText) rootView.findViewById(ResourceUtil.getResourceId(context, "vee_signin_uname", "id"));
		passwordInput = (EditText) rootView.findViewById(ResourceUtil.getResourceId(context, "vee_signin_passwd", "id"));
		userExistsLabel = (TextView) rootView.findViewById(ResourceUtil.getResourceId(context, "vee_user_exists", "id"));
		return rootView;
	}

	public String getUsername() {
		// null before the view is created, "" for an empty field; getPassword follows the same
		// rule.
		return usernameInput == null ? null : usernameInput.getText().toString();
	}

	public String getPassword() {
		return passwordInput == null ? null : passwordInput.getText().toString();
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
		BaseActivity activity = (BaseActivity) getActivity();
		String username = activity.getUsername();
		String password = activity.getPassword();
		// An empty stored username is only logged; an empty stored password leaves the field as it
		// was.
		if (username != null && username.length() > 0) {
			usernameInput.setText(username);
		} else {
			Logger2.log(true, TAG, "vee_signin_uname NULL");
		}
		if (password != null && password.length() > 0) {
			passwordInput.setText(password);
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

	public void checkUserExists() {
		// Does nothing before onCreateView has run.
		if (usernameInput == null) {
			return;
		}
		// The text is sent as typed, with no trimming; an empty name is still sent.
		String username = usernameInput.getText().toString();
		UserExistsTask task = new UserExistsTask(username);
		task.execute();
	}

	class UserExistsTask extends AsyncTask<Void, Void, Integer> {

		private String username;

		public UserExistsTask(String username) {
			this.username = username;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The label is hidden before each check so an "exists" notice for an earlier name does
			// not stay up while the new one is checked.
			if(userExistsLabel != null) {
				userExistsLabel.setVisibility(View.GONE);
			}
		}

		@Override
		protected Integer doInBackground(Void... vs) {
			return checkUser(vs);
		}

		@Override
		protected void onPostExecute(Integer res) {
			showCheckResult(res);
		}

		protected void showCheckResult(Integer result) {
			super.onPostExecute(result);
			try {
			// Codes: -2 no connection, -1 no server response, 1 name taken (label shown), 2 name
			// free (next step); any other value toasts the raw code, e.g. 5 shows "异常：5". Any
			// exception here, such as from getActivity() returning null after the fragment is
			// detached, is printed and swallowed.
			switch (result) {
			case -2:
				Toast.makeText(getActivity(), "网络不通畅", Toast.LENGTH_LONG).show();
				break;
			case -1:
				Toast.makeText(getActivity(), "服务器无响应", Toast.LENGTH_LONG).show();
				break;
			case 1:
				if(userExistsLabel != null) {
					userExistsLabel.setVisibility(View.VISIBLE);
				}
				break;
			case 2:
				((BaseActivity) getActivity()).showStep(1);
				break;
			default:
				Toast.makeText(getActivity(), "异常：" + result, Toast.LENGTH_SHORT).show();
				break;
			}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected Integer checkUser(Void[] vs) {
			// Runs on the background thread and returns the client's code unchanged to
			// showCheckResult.
			return UserApiClient.getInstance().checkUsername(username);
		}
	}
}
