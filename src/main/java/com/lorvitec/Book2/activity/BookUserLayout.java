/*
 * Shows who is logged in, offers login when no one is, and opens the bought-books and collection
 * screens. showUser refreshes the name and the login button both on every resume and after a
 * successful login.
 */
package com.lorvitec.Book2.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitec.Book2.utils.PersonalPrefs;
import com.privaria.usertraffic.app.ExchangeListener;
import com.privaria.usertraffic.app.UserSession;

/**
 * 用户中心：当前登录的用户（没有时可登录），已购书籍和我的收藏的入口
 */
public class BookUserLayout extends BaseActivity implements View.OnClickListener {

	private Context context;
	private TextView userNameView;
	private View loginButton;
	private View boughtButton;
	private View collectButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(getResId("layout", "bookbrowser_user"));
		userNameView = (TextView) findViewById(getResId("id", "bookbrowser_user_name"));
		loginButton = findViewById(getResId("id", "bookbrowser_user_login"));
		boughtButton = findViewById(getResId("id", "bookbrowser_user_bought"));
		collectButton = findViewById(getResId("id", "bookbrowser_user_collect"));
		loginButton.setOnClickListener(this);
		boughtButton.setOnClickListener(this);
		collectButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only on create, so a login made on another screen shows on
		// return.
		showUser();
	}

	private void showUser() {
		// A non-empty user id counts as logged in; the username is shown only then.
		boolean loggedIn = !TextUtils.isEmpty(UserSession.getUserId());
		userNameView.setText(loggedIn ? "当前用户：" + UserSession.getUsername() : "未登录");
		// Hiding the button once logged in means the login branch of onClick runs only for a
		// logged-out user.
		loginButton.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View view) {
		if (view == loginButton) {
			try {
				UserSession.login(context, new ExchangeListener() {
					@Override
					public void success() {
						// The new id and the online flag are stored in PersonalPrefs before the
						// view is refreshed.
						PersonalPrefs.setUserId(context, UserSession.getUserId());
						PersonalPrefs.setOnline(context, true);
						Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show();
						showUser();
					}

					@Override
					public void cancle() {
						Toast.makeText(context, "登录取消", Toast.LENGTH_SHORT).show();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (view == boughtButton) {
			startActivity(new Intent(context, HasBuyBookListActivity.class));
		} else if (view == collectButton) {
			BookCollectListActivity.launch(context);
		}
	}
}
