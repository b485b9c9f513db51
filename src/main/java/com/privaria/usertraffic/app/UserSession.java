package com.privaria.usertraffic.app;

import android.content.Context;
import android.content.Intent;

import com.lorvitec.Book2.utils.Md5Util;
import com.privaria.usertraffic.app.f.LoginSession;
import com.privaria.usertraffic.ui.LoginActivity;

/**
 * The logged-in user as the rest of the app sees it. The user's name is the user id, session id
 * and session key; it is kept in LoginSession with the bound e-mail.
 */
public class UserSession {

	/**
	 * Opens the login screen; listener hears of a login or a quick registration, or of Back.
	 */
	public static void login(Context context, ExchangeListener listener) {
		ExchangeListenerHolder.setListener(listener);
		context.startActivity(new Intent(context, LoginActivity.class));
	}

	public static void saveSession(String userId, String email) {
		long now = System.currentTimeMillis();
		String sign = Md5Util.md5(new StringBuffer(now + "").reverse() + "-" + userId + "-" + email);
		LoginSession.getInstance().verify(userId, email, now, sign);
		LoginSession.getInstance().setUsername(userId);
	}

	/**
	 * Restores a session saved earlier, e.g. from the stored user id at start.
	 */
	public static void syncSession(String userId, String email) {
		saveSession(userId, email);
	}

	public static String getUserId() {
		return LoginSession.getInstance().getToken();
	}

	public static String getSessionId() {
		return getUserId();
	}

	public static String getSessionKey() {
		return getUserId();
	}

	public static String getUsername() {
		return getUserId();
	}
}
