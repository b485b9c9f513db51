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

	// signs the reversed timestamp together with user name and e-mail before storing them
	public static boolean verifySession(String userId, String email) {

		// Worked example: now = 12345 reverses to "54321", and "54321-user1-null" is hashed when
		// email is null, since concatenating a null gives "null". The same now is passed to verify
		// along with the sign.
		long now = System.currentTimeMillis();
		String sign = new StringBuffer(now + "").reverse().toString();
		sign = Md5Util.md5(sign + "-" + userId + "-" + email);
		return LoginSession.getInstance().verify(userId, email, now, sign);
	}

	public static void saveSession(String userId, String email) {
		verifySession(userId, email);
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
