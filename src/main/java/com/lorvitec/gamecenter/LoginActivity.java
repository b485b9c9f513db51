/*
 * Shows the login screen and signs users in either with typed credentials or by quick registration
 * with a generated account. If the "isOnLine" flag in the "personalCenter" preferences is already
 * set, onCreate closes this screen and opens PersonalInfoEditActivity. Login and quick
 * registration each run an AsyncTask: onPreExecute shows the shared progressDialog, the background
 * step calls Account.login or Account.register, and onPostExecute dismisses the dialog and reacts
 * to the result. On success the user id and password are written under "userid" and "pass", and
 * onResume reads them back to refill the fields.
 */
package com.lorvitec.gamecenter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorvitec.gamecenter.account.Account;
import com.lorvitec.gamecenter.util.AccountValidator;
import com.lorvitec.gamecenter.util.IdGenerator;
import com.lorvitec.ui.activities.base.BaseActivity;
import com.lorvitec.utils.ResourceUtils;

import java.security.SecureRandom;

/**
 * 登录主界面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private Button quickRegButton; // 快速注册
	private Button loginButton; // 登录
	private Button normalRegButton; // 普通注册
	private EditText nameField; // 用户名
	private EditText passField; // 密码
	private LinearLayout bgLayout;

	/**
	 * Holds this activity; the anonymous tasks use it to resolve resources and call Account.
	 */
	private Context context;
	/**
	 * The "personalCenter" store, which RegisterActivity also opens; it holds "isOnLine",
	 * "firstLogin", "userid" and "pass".
	 */
	private SharedPreferences prefs;
	/**
	 * Shared by both tasks: quick registration reuses an existing dialog, while login replaces it
	 * with a new one on every attempt.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Read in onCreate, defaulting to true when the key has never been written.
	 */
	private boolean firstLogin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Layouts and view ids are looked up by resource name at runtime through ResourceUtils
		// rather than through compiled R constants.
		setContentView(ResourceUtils.getResourceId("layout",
				"browser_usercenter_login_main", getPackageName()));

		prefs = getSharedPreferences("personalCenter",
				Context.MODE_PRIVATE);
		// finish() does not return, so the view setup below still runs even when this screen is
		// about to close.
		if (prefs.getBoolean("isOnLine", false)) {
			finish();
			startActivity(new Intent(context, PersonalInfoEditActivity.class));
		}
		firstLogin = prefs.getBoolean("firstLogin", true);

		quickRegButton = (Button) findViewById(ResourceUtils.getResourceId("id",
				"browser_usercenter_login_btnquickreg", getPackageName()));
		loginButton = (Button) findViewById(ResourceUtils.getResourceId("id",
				"browser_usercenter_login_btnLogin", getPackageName()));
		normalRegButton = (Button) findViewById(ResourceUtils.getResourceId("id",
				"browser_usercenter_login_btnnormalreg", getPackageName()));

		nameField = (EditText) findViewById(ResourceUtils.getResourceId("id",
				"browser_usercenter_login_edtName", getPackageName()));
		passField = (EditText) findViewById(ResourceUtils.getResourceId("id",
				"browser_usercenter_login_edtPass", getPackageName()));

		bgLayout = (LinearLayout) findViewById(ResourceUtils.getResourceId("id",
				"browser_login_bg", getPackageName()));

		quickRegButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		normalRegButton.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Each resource id is looked up by name again on every click and compared with the clicked
		// view's id.
		if (v.getId() == ResourceUtils.getResourceId("id",
				"browser_usercenter_login_btnquickreg", getPackageName())) { // 快速注册

			quickRegister();

		} else if (v.getId() == ResourceUtils.getResourceId("id",
				"browser_usercenter_login_btnLogin", getPackageName())) {// 登陆
			// Both fields must hold non-whitespace text; for example, a name of "   " fails the
			// trim check and shows browser_nameOrPassNull. Only this check trims; doLogin sends
			// the text as typed.
			if (nameField.getText().toString() != null
					&& !"".equals(nameField.getText().toString().trim())
					&& passField.getText().toString() != null
					&& !"".equals(passField.getText().toString().trim())) {
				login();
			} else {
				Toast.makeText(
						context,
						ResourceUtils.getResourceId("string",
								"browser_nameOrPassNull", getPackageName()),
						Toast.LENGTH_LONG).show();
			}

		} else if (v.getId() == ResourceUtils.getResourceId("id",
				"browser_usercenter_login_btnnormalreg", getPackageName())) {// 普通注册
			startActivity(new Intent(context, RegisterActivity.class));

		}
	}

	private void quickRegister() {
		// Registration starts only when AccountValidator.checkNetwork passes; otherwise the
		// browser_netError toast is shown.
		if (AccountValidator.checkNetwork(context, true)) {
			new AsyncTask() {

				// Kept on the task so that onRegisterResult can save the generated id and password
				// once the background step finishes.
				Account account;

				@Override
				protected Object doInBackground(Object... params) {

					return doRegister((Context[]) params);
				}

				@Override
				protected void onPostExecute(Object result) {
					onRegisterResult((Integer) result);
				}

				@Override
				protected void onPreExecute() {
					// Created at most once and reused across quick-registration attempts; show()
					// is skipped when the dialog is already visible.
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(LoginActivity.this);
						progressDialog
								.setMessage(context
										.getString(ResourceUtils
												.getResourceId("string",
														"browser_user_loading",
														context.getPackageName())));
					}
					if (!progressDialog.isShowing()) {
						progressDialog.show();
					}
				}

				protected Integer doRegister(Context... params) {

					account = new Account();
					account.userId = IdGenerator.generate();

					// Masking with Long.MAX_VALUE clears the sign bit, so the value is never
					// negative and its base-36 form has 1 to 13 characters; for example, 35 gives
					// "z" and 36 gives "10".
					account.password = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36);
					account.passwordAgain = account.password;
					// Type 3 and channel "50" are the same values RegisterActivity passes for a
					// normal registration.
					account.type = 3;
					account.channel = "50";

					return Account.register(account, context);
				}

				protected void onRegisterResult(Integer resultCode) {
					progressDialog.dismiss();
					// Only code 8 saves any state; a code not listed here just dismisses the
					// dialog and shows nothing.
					switch (resultCode) {

					case 1:
						Toast.makeText(
								LoginActivity.this,
								ResourceUtils.getResourceId("string",
										"browser_userisExist", context
												.getPackageName()),
								Toast.LENGTH_SHORT).show();

						break;

					case 8:
						Toast.makeText(
								LoginActivity.this,
								ResourceUtils.getResourceId("string",
										"browser_regSuccess", context
												.getPackageName()),
								Toast.LENGTH_SHORT).show();

						// The editor is taken before setLoginState runs, and its userid and pass
						// writes are committed afterwards.
						SharedPreferences.Editor editor = prefs.edit();
						Account.setLoginState(context, true, prefs);

						editor.putString("userid", account.userId);
						editor.putString("pass", account.password);
						editor.commit();
						// Unlike RegisterActivity, this branch does not finish this screen;
						// onResume later closes it if Account.isOnline reports true.
						startActivity(new Intent(context, PersonalInfoEditActivity.class));

						break;
					case 103:
						Toast.makeText(
								LoginActivity.this,
								ResourceUtils.getResourceId("string",
										"browser_user_keyerror", context
												.getPackageName()),
								Toast.LENGTH_SHORT).show();
						break;
					case 7:
						Toast.makeText(
								LoginActivity.this,
								ResourceUtils.getResourceId("string",
										"browser_userinfoWerror", context
												.getPackageName()),
								Toast.LENGTH_SHORT).show();
						break;
					case 0:
						Toast.makeText(
								LoginActivity.this,
								ResourceUtils.getResourceId("string",
										"browser_regFail", context
												.getPackageName()),
								Toast.LENGTH_SHORT).show();
						break;

					case 5:
						Toast.makeText(
								LoginActivity.this,
								ResourceUtils.getResourceId("string",
										"browser_userbaseInfoWerr", context
												.getPackageName()),
								Toast.LENGTH_SHORT).show();
						break;
					}
				}
			}.execute(new Context[] { this });

		} else {
			Toast.makeText(
					this,
					ResourceUtils.getResourceId("string", "browser_netError",
							getPackageName()), Toast.LENGTH_SHORT).show();
		}
	}

	private void login() {
		if (AccountValidator.checkNetwork(context, true)) {
			new AsyncTask() {
				Account account;

				@Override
				protected Object doInBackground(Object... params) {
					return doLogin((Context[]) params);
				}

				@Override
				protected void onPostExecute(Object result) {
					onLoginResult((Boolean) result);
				}

				@Override
				protected void onPreExecute() {
					// A fresh dialog is built on each login, replacing whatever the shared field
					// held before.
					progressDialog = new ProgressDialog(LoginActivity.this);
					progressDialog.setMessage(context.getString(ResourceUtils
							.getResourceId("string", "browser_logining", context
									.getPackageName())));
					progressDialog.show();
				}

				protected Boolean doLogin(Context... params) {
					// Reads the fields as the task runs, without trimming, so surrounding spaces
					// reach Account.login.
					String userId = nameField.getText().toString();
					String password = passField.getText().toString();
					account = new Account(userId, password);
					// Only a return code of 3 counts as success; every other code takes the
					// failure branch.
					return Account.login(account, context) == 3 ? true : false;
				}

				protected void onLoginResult(Boolean result) {
					progressDialog.dismiss();
					if (result) {
						// On success the screen closes after committing the credentials, so the
						// next onResume of this activity is not reached.
						Account.setLoginState(context, true, prefs);
						Toast.makeText(
								LoginActivity.this,
								ResourceUtils.getResourceId("string",
										"browser_loginSuc", context
												.getPackageName()),
								Toast.LENGTH_SHORT).show();
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("userid", account.userId);
						editor.putString("pass", account.password);
						editor.commit();
						finish();
					} else {
						// A failed login explicitly stores the logged-out state rather than
						// leaving the previous flag in place.
						Account.setLoginState(context, false, prefs);
						Toast.makeText(
								LoginActivity.this,
								ResourceUtils.getResourceId("string",
										"browser_loginFail", context
												.getPackageName()),
								Toast.LENGTH_SHORT).show();
					}
				}

			}.execute(new Context[] { this });

		} else {
			Toast.makeText(
					this,
					ResourceUtils.getResourceId("string", "browser_netError",
							getPackageName()), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 判断当前登录状态
		if (Account.isOnline(context, prefs)) {
			finish();
		}
		// 用户名自动填充
		String userId = prefs.getString("userid", null);
		String password = prefs.getString("pass", null);
		nameField.setText(userId);
		nameField.setSelection(nameField.length());
		passField.setText(password);
		passField.setSelection(passField.length());
	}

}
