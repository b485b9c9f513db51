/*
 * Shows the normal registration form with a passid field, a password field and a confirmation
 * field, and submits it to Account.register. The caller may pass a "passid" extra to prefill the
 * id, and an "isQuickReg" extra that makes onCreate press the register button itself. On a click
 * the screen checks the network, builds an Account, and runs AccountValidator.validate, which
 * returns null when the input passes or a message to show otherwise. Registration then runs in an
 * AsyncTask; result 8 stores the login state and credentials in the "personalCenter" preferences,
 * opens PersonalInfoEditActivity and closes this screen.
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
import android.widget.Toast;

import com.lorvitec.gamecenter.account.Account;
import com.lorvitec.gamecenter.util.AccountValidator;
import com.lorvitec.ui.activities.base.BaseActivity;
import com.lorvitec.utils.ResourceUtils;

/**
 * 普通注册
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

	private EditText passIdField;
	private Button registerButton;
	private EditText passwordField;
	private EditText passwordAgainField;
	private Context context;
	private ProgressDialog progressDialog = null;
	/**
	 * The same "personalCenter" store that LoginActivity reads, so credentials saved here appear
	 * in its fields.
	 */
	private SharedPreferences prefs;
	/**
	 * When true, the form is submitted automatically as soon as it is created.
	 */
	private boolean isQuickReg = false; // 是否是从快速注册跳转过来的

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isQuickReg = getIntent().getBooleanExtra("isQuickReg", false);
		prefs = getSharedPreferences("personalCenter",
				Context.MODE_PRIVATE);
		context = this;
		setContentView(ResourceUtils.getResourceId("layout",
				"browser_usercenter_register", getPackageName()));
		// Null when the extra is absent, in which case setText leaves the field empty.
		String passid = getIntent().getStringExtra("passid");
		passIdField = (EditText) findViewById(ResourceUtils.getResourceId("id",
				"browser_register_passid", getPackageName()));
		registerButton = (Button) findViewById(ResourceUtils.getResourceId("id",
				"browser_register_button", getPackageName()));
		passwordField = (EditText) findViewById(ResourceUtils.getResourceId("id",
				"browser_register_password", getPackageName()));
		passwordAgainField = (EditText) findViewById(ResourceUtils.getResourceId(
				"id", "browser_register_passwordAgain", getPackageName()));
		passIdField.setText(passid);
		registerButton.setOnClickListener(this);
		
		// This must come after setOnClickListener, or performClick would have no listener to reach
		// onClick.
		if(isQuickReg){
			registerButton.performClick();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == ResourceUtils.getResourceId("id",
				"browser_register_button", getPackageName())) {
			if (AccountValidator.checkNetwork(context, true)) {
				// Built from the current field text with type 3 and channel "50", the same values
				// LoginActivity uses for quick registration.
				final Account account = new Account(passIdField.getText()
						.toString(), "", null,
						passwordField.getText().toString(), passwordAgainField
								.getText().toString(), 3, "50");

				AsyncTask asyncTask;
				// A null message means the account passed validation; any other value is shown as
				// a long toast.
				String message = AccountValidator.validate(account);
				if (message == null) {

					asyncTask = new AsyncTask() {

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
							// A new dialog is created for each submission and stored in the field
							// that onRegisterResult dismisses.
							progressDialog = new ProgressDialog(context);
							progressDialog.setMessage(context
									.getString(ResourceUtils.getResourceId(
											"string", "browser_reging",
											context.getPackageName())));
							progressDialog.show();
						}

						protected Integer doRegister(Context... params) {
							// Uses the final account captured from onClick, so the values sent are
							// the ones that passed validation.
							return Account.register(account, context);

						}

						protected void onRegisterResult(Integer resultCode) {
							progressDialog.dismiss();
							// Only code 8 changes state; a code not listed here just dismisses the
							// dialog without any message.
							switch (resultCode) {

							case 1:
								Toast.makeText(
										context,
										ResourceUtils.getResourceId("string",
												"browser_userisExist", context
														.getPackageName()),
										Toast.LENGTH_SHORT).show();

								break;

							case 8:
								Toast.makeText(
										context,
										ResourceUtils.getResourceId("string",
												"browser_regSuccess", context
														.getPackageName()),
										Toast.LENGTH_SHORT).show();

								SharedPreferences.Editor editor = prefs.edit();
								// Login state is set before the editor's userid and pass writes
								// are committed.
								Account.setLoginState(context, true, prefs);

								editor.putString("userid",
										account.userId);
								editor.putString("pass",
										account.password);
								editor.commit();
								startActivity(new Intent(context,
										PersonalInfoEditActivity.class));
								// Closing after starting the editor removes the form from the back
								// stack.
								finish();

								break;
							case 103:
								Toast.makeText(
										context,
										ResourceUtils.getResourceId("string",
												"browser_user_keyerror",
												context.getPackageName()),
										Toast.LENGTH_SHORT).show();
								break;
							case 7:
								Toast.makeText(
										context,
										ResourceUtils.getResourceId("string",
												"browser_userinfoWerror",
												context.getPackageName()),
										Toast.LENGTH_SHORT).show();
								break;
							case 0:
								Toast.makeText(
										context,
										ResourceUtils.getResourceId("string",
												"browser_regFail", context
														.getPackageName()),
										Toast.LENGTH_SHORT).show();
								break;

							case 5:
								Toast.makeText(
										context,
										ResourceUtils.getResourceId("string",
												"browser_userbaseInfoWerr",
												context.getPackageName()),
										Toast.LENGTH_SHORT).show();
								break;
							}
						}

					};
					asyncTask.execute(new Context[] { context });
				} else {
					// validate is run a second time to get the message text for the toast.
					Toast.makeText(context, AccountValidator.validate(account),
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
						context,
						ResourceUtils.getResourceId("string", "browser_netError",
								getPackageName()), Toast.LENGTH_SHORT).show();
			}
		}
	}

}
