/*
 * Login screen that runs only when ExchangeListenerHolder holds a listener, which is told of
 * success after a login or one-tap registration and is cancelled on Back. Typed credentials go to
 * LoginTask, which calls UserApiClient off the UI thread and maps its integer result to a toast
 * or, on 3, saves the username and closes. RegisterTask registers an account named from
 * DeviceIdentifier with a random six-digit password and shows both in a dialog whose dismissal
 * reports success. Account names stored in a local list pre-fill the username field and fill a
 * dropdown.
 */
package com.privaria.usertraffic.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.privaria.usertraffic.app.ExchangeListener;
import com.privaria.usertraffic.app.ExchangeListenerHolder;
import com.privaria.usertraffic.app.net.UserApiClient;
import com.privaria.usertraffic.app.f.DeviceIdentifier;
import com.privaria.usertraffic.app.f.LocalFileStore;
import com.privaria.usertraffic.app.f.Logger2;
import com.privaria.usertraffic.app.f.LoginSession;
import com.privaria.usertraffic.app.f.ResourceUtil;
import com.privaria.usertraffic.app.f.UserPrefs;
import com.privaria.usertraffic.app.UserSession;

import java.security.SecureRandom;
import java.util.List;

public class LoginActivity extends Activity {

	protected static final String TAG = LoginActivity.class.getSimpleName();
	private EditText usernameInput;
	private EditText passwordInput;
	private Button forgetPasswordButton;
	private Button signInButton;
	private Button loginButton;
	private Button signInFastButton;
	private PopupWindow popupWindow;
	private ImageButton spinnerButton;

	/**
	 * Listener fetched once in onCreate; each success() call checks it for null first.
	 */
	private ExchangeListener loginCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loginCallback = ExchangeListenerHolder.getListener();
		// With no listener the activity logs and calls finish(); finish only schedules the close,
		// so the layout and views below are still set up.
		if (loginCallback == null) {
			Logger2.log(true, TAG, "Not authorized to access activity");
			finish();
		}
		setContentView(ResourceUtil.getResourceId(this, "vee_login", "layout"));
		initViews();
	}

	private void initViews() {
		forgetPasswordButton = (Button) findViewById(ResourceUtil.getResourceId(this, "forgetpass", "id"));
		forgetPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(LoginActivity.this, FindMyPasswdActivity.class));
			}
		});
		usernameInput = (EditText) findViewById(ResourceUtil.getResourceId(this, "username", "id"));
		passwordInput = (EditText) findViewById(ResourceUtil.getResourceId(this, "password", "id"));
		// Only the first stored entry pre-fills the username, and focus moves to the password
		// field. A null or empty list leaves both fields untouched.
		List<String> accounts = LocalFileStore.getInstance().readList("/.17fox/user/", "info.dat");
		if (accounts != null) {
			if (accounts.size() > 0) {
				usernameInput.setText(accounts.get(0));
				passwordInput.requestFocus();
			}
		}
		signInFastButton = (Button) findViewById(ResourceUtil.getResourceId(this, "sign_in_fast", "id"));
		signInFastButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new RegisterTask().execute();
			}
		});
		signInButton = (Button) findViewById(ResourceUtil.getResourceId(this, "sign_in", "id"));
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// This button opens BaseActivity, which hosts the registration fragments, rather
				// than logging in.
				startActivity(new Intent(LoginActivity.this, BaseActivity.class));
			}
		});
		loginButton = (Button) findViewById(ResourceUtil.getResourceId(this, "login", "id"));
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both values are trimmed, so whitespace-only input counts as empty and shows the
				// toast instead of starting a LoginTask.
				String username = usernameInput.getText().toString().trim();
				String password = passwordInput.getText().toString().trim();
				if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
					Toast.makeText(LoginActivity.this, "用户名或密码不能为空", Toast.LENGTH_SHORT).show();
				} else {
					new LoginTask(username, password).execute();
				}
			}
		});
		spinnerButton = (ImageButton) findViewById(ResourceUtil.getResourceId(this, "spinner", "id"));
		spinnerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showAccountDropdown();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back event (repeat count 0) cancels the listener, which is fetched again
		// from the holder rather than taken from the field; super still handles the key, so the
		// activity closes as usual.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			// 账号取消监听器
			ExchangeListenerHolder.getListener().cancle();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows a progress dialog on the UI thread, runs performLogin in the background, then passes
	 * the code to showLoginResult back on the UI thread.
	 */
	public class LoginTask extends AsyncTask<Void, Void, Integer> {

		private ProgressDialog progressDialog;

		private String username;

		private String password;

		public LoginTask(String username, String password) {
			this.username = username;
			this.password = password;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(LoginActivity.this);
			progressDialog.setMessage("正在登录，请稍后...");
			// The dialog cannot be dismissed by the user, so no second login starts while one is
			// running; showLoginResult dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... vs) {
			return performLogin(vs);
		}


		@Override
		protected void onPostExecute(Integer res) {
			showLoginResult(res);
		}

		/**
		 * Result codes: -1 no answer (network error), 1 failed, 2 banned, 3 success, 102 bad name
		 * length, 103 server check failed. Any other value only closes the dialog.
		 */
		protected void showLoginResult(Integer result) {
			super.onPostExecute(result);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// The switch unboxes the Integer; it is never null because performLogin starts from -1
			// and only replaces it with the client's result.
			switch (result) {
			case -1:
				Toast.makeText(LoginActivity.this, "网络错误", Toast.LENGTH_LONG).show();
				break;
			case 1:
				Toast.makeText(LoginActivity.this, "登陆失败", Toast.LENGTH_LONG).show();
				break;
			case 2:
				Toast.makeText(LoginActivity.this, "帐号被封禁", Toast.LENGTH_LONG).show();
				break;
			case 3:
				// On success the username is written to the stored account file that initViews and
				// the dropdown read, and the listener is told before finish closes the screen.
				LocalFileStore.getInstance().saveText("/.17fox/user/", "info.dat", username);
				if (loginCallback != null) {
					loginCallback.success();
				}
				finish();
				break;
			case 102:
				Toast.makeText(LoginActivity.this, "帐号长度异常", Toast.LENGTH_LONG).show();
				break;
			case 103:
				Toast.makeText(LoginActivity.this, "无法通过服务器验证", Toast.LENGTH_LONG).show();
				break;
			}
		}

		protected Integer performLogin(Void[] params) {
			// The result stays -1 if the call throws, and -1 shows a network error.
			Integer result = -1;
			try {
				// The value sent as the device code is what LoginSession returns from getUsername.
				String deviceCode = LoginSession.getInstance().getUsername();
				result = UserApiClient.getInstance().loginUser(username, password, deviceCode);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	}

	private void showAccountDropdown() {
		// The list is read again each time the dropdown opens, so a name saved by a login since
		// the screen opened shows up too.
		final List<String> accounts = LocalFileStore.getInstance().readList("/.17fox/user/", "info.dat");
		ListView listView = new ListView(this);
		ListAdapter adapter = new UserListAdapter(accounts, this);

		listView.setAdapter(adapter);

		// The popup is 70 px narrower than the username field and shown 35 px to the right of its
		// left edge, leaving 35 px on each side; for a 600 px field it spans x = 35 to 565.
		popupWindow = new PopupWindow(listView, usernameInput.getWidth() -70, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.getResourceId(this, "vee_signin_normal", "drawable")));
		popupWindow.setFocusable(true);
		// INPUT_METHOD_NOT_NEEDED keeps the soft keyboard from being raised for the popup.
		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAsDropDown(usernameInput,35, 0);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A null or empty list makes the click do nothing.
				if (accounts == null || accounts.size() == 0 || accounts.size() < position) 
				{ 
					return;
				}
				usernameInput.setText(accounts.get(position));
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				// After a pick, focus moves to the password field, as in initViews.
				passwordInput.requestFocus();
			}
		});
	}

	// Old accounts' adapter

	class UserListAdapter extends BaseAdapter {
		/**
		 * Same list the popup's click listener reads; the adapter only displays it.
		 */
		List<String> items;
		Context context;

		public UserListAdapter(List<String> items, Context context) {
			this.items = items;
			this.context = context;
		}

		@Override
		public int getCount() {
			// A null list reports 0 rows, so getView is never asked to read from it.
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem returns the position, not the account name; the click listener reads the
			// name from its own list by position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView label = null;
			// Only newly created rows get the 24 size, padding and grey colour; a recycled row
			// already has them, so only its text is set.
			if (convertView == null) {
				label = new TextView(context);
				label.setTextSize(24);
				label.setPadding(10, 5, 5, 10);
				label.setTextColor(context.getResources().getColor(ResourceUtil.getResourceId(context, "vee_grey", "color")));
			} else {
				label = (TextView) convertView;
			}
			label.setText(items.get(position));
			return label;
		}
	}

	/**
	 * Same progress-dialog pattern as LoginTask: register runs in the background and
	 * showRegisterResult handles the code on the UI thread.
	 */
	public class RegisterTask extends AsyncTask<Void, Void, Integer> {

		private ProgressDialog progressDialog;

		private String accountName;

		private String accountPassword;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(LoginActivity.this);
			progressDialog.setMessage("正在注册，请稍后...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... vs) {
			return runRegister(vs);
		}

		@Override
		protected void onPostExecute(Integer res) {
			showRegisterResult(res);
		}

		public int register() {
			// Any checkUsername code other than 1 or 2 returns -1, which shows the network-error
			// toast; otherwise the result of the nested call or of register is passed through.
			// accountName and accountPassword set here are later read by showSuccessDialog.
			int result = -1;
			accountName = DeviceIdentifier.getDeviceId();
			int resultCode = UserApiClient.getInstance().checkUsername(accountName);
			if (resultCode == 1) {
				// name already taken: retry with a freshly generated one
				result = register();
			} else if (resultCode == 2) {
				accountPassword = generatePassword();
				// Every registration sends the fixed third argument "bookbrowser".
				result = UserApiClient.getInstance().register(accountName, accountPassword, "bookbrowser");
			}
			return result;
		}

		private String generatePassword() {
			// Six digits, each 0 to 9, are appended as text, so leading zeros stay, e.g. "048215",
			// giving one of 1,000,000 values.
			SecureRandom random = new SecureRandom();
			StringBuilder sb = new StringBuilder(6);
			for (int i = 0; i < 6; i++) {
				sb.append(random.nextInt(10));
			}
			return sb.toString();
		}

		protected Integer runRegister(Void[] params) {
			return register();
		}

		protected void showRegisterResult(Integer status) {
			super.onPostExecute(status);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Only -1 and 8 are handled; any other status just dismisses the progress dialog and
			// leaves the screen open with no message.
			switch (status) {
			case -1:
				Toast.makeText(LoginActivity.this, "网络错误", Toast.LENGTH_LONG).show();
				break;
			case 8:
				Toast.makeText(LoginActivity.this, "注册成功", Toast.LENGTH_LONG).show();
				// setUserId and setOnline run both before and after saveSession, each time with
				// whatever UserSession.getUserId returns at that point.
				UserPrefs.setUserId(LoginActivity.this, UserSession.getUserId());
				UserPrefs.setOnline(LoginActivity.this, true);

				// The session is saved with the account name and null in the second argument.
				UserSession.saveSession(accountName, null);
				UserPrefs.setUserId(LoginActivity.this, UserSession.getUserId());
				UserPrefs.setOnline(LoginActivity.this, true);

				showSuccessDialog();

				break;
			}
		}

		private void showSuccessDialog() {
			final Dialog dialog = new Dialog(LoginActivity.this, ResourceUtil.getResourceId(LoginActivity.this, "browser_dialog", "style"));
			// The dialog is shown before its window gets the content view, and the views are
			// looked up in that window afterwards.
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(ResourceUtil.getResourceId(LoginActivity.this, "vee_signin_result", "layout"));
			TextView resultText = (TextView) window.findViewById(ResourceUtil.getResourceId(LoginActivity.this, "vee_signin_result", "id"));
			TextView emailBindText = (TextView) window.findViewById(ResourceUtil.getResourceId(LoginActivity.this, "vee_signin_email_bind", "id"));
			Button finishButton = (Button) window.findViewById(ResourceUtil.getResourceId(LoginActivity.this, "vee_finish", "id"));

			// The format takes the account name first and the generated password second; this
			// dialog is the only place the shown code displays that password.
			String string = String.format(LoginActivity.this.getResources().getString(ResourceUtil.getResourceId(LoginActivity.this, "vee_user_info", "string")),
					accountName, accountPassword);
			resultText.setText(string);
			// INVISIBLE rather than GONE, so the email line keeps its space in the layout.
			emailBindText.setVisibility(View.INVISIBLE);

			finishButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismissing fires the dismiss listener below before the activity finishes.
					dialog.dismiss();
					finish();
				}
			});

			// success() runs on every dismissal, whether from the finish button or from Back
			// cancelling the dialog.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// 回调监听器
					if (loginCallback != null) {
						loginCallback.success();
					}
				}
			});
		}
	}
}
