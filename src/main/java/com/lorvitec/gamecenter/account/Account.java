/*
 * Calls the user service to register, log in and bind a mobile number, and posts a form to the
 * user center to change a password. Each outcome becomes an int code, with 0 for any exception. An
 * Account instance only carries form fields; the static methods read its userId, password and, for
 * binding, mobile. The login flag is the boolean isOnLine, stored in the SharedPreferences the
 * caller passes in.
 */
package com.lorvitec.gamecenter.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.lorvitec.Book2.utils.Common;
import com.lorvitec.gamecenter.util.AccountValidator;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * 用户中心账号：注册、登录、改密码、绑定手机，登录状态记在 personalCenter 里
 */
public class Account {

	public String userId;
	public String nickname;
	public String email;
	public String password;
	public String passwordAgain;
	public int type;
	public String channel;
	public String mobile;

	public Account() {
	}

	public Account(String userId, String password) {
		this.userId = userId;
		this.password = password;
	}

	public Account(String userId, String nickname, String email, String password, String passwordAgain,
			int type, String channel) {
		this(userId, password);
		this.nickname = nickname;
		this.email = email;
		this.passwordAgain = passwordAgain;
		this.type = type;
		this.channel = channel;
	}

	/**
	 * 注册：8 成功，1 用户已存在，103 密钥错误，7 用户信息错误，5 基本信息错误，0 失败
	 */
	public static int register(Account account, Context context) {
		try {
			// Sends the device's ANDROID_ID along with the credentials and returns the service's
			// code unchanged.
			return Common.getUserService().register(account.userId, account.password, deviceId(context));
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * 登录：3 成功
	 */
	public static int login(Account account, Context context) {
		try {
			// userLogin answers with text, which is parsed here; a non-numeric reply throws and so
			// becomes 0.
			return Integer.parseInt(Common.getUserService().userLogin(account.userId, account.password,
					deviceId(context)));
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * 修改密码：旧密码登录通过后向用户中心提交新密码（choose=4），5 成功
	 */
	public static int changePassword(Account account, String newPassword, Context context) {
		// The old password is checked by a full login first. Any result other than 3 returns 0
		// here, so no change request is sent.
		if (login(account, context) != 3) {
			return 0;
		}
		ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("choose", "4"));
		list.add(new BasicNameValuePair("info", newPassword));
		list.add(new BasicNameValuePair("userid", account.userId));
		// Only a response body of exactly 200.1 counts as success. postRequest returns an empty
		// string on any failure, which maps to 0.
		return "200.1".equals(AccountValidator.postRequest(AccountValidator.userCenterUrl, context, list)) ? 5 : 0;
	}

	/**
	 * 绑定手机号 account.mobile：1 成功
	 */
	public static int bindMobile(Account account, String appName, Context context) {
		try {
			return Common.getUserService().userbindPhone(account.userId, account.mobile);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	public static void setLoginState(Context context, boolean online, SharedPreferences prefs) {
		// commit writes synchronously, so the flag is stored before this method returns.
		prefs.edit().putBoolean("isOnLine", online).commit();
	}

	public static boolean isOnline(Context context, SharedPreferences prefs) {
		// A missing key reads as offline.
		return prefs.getBoolean("isOnLine", false);
	}

	private static String deviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
