package com.privaria.usertraffic.app.f;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Input checks, the login state of LoginSession, and the parsing of exchange orders.
 */
public class LoginChecker {

	public static boolean isEmail(String text) {
		return text != null && text.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	public static boolean isValidEmail(String text) {
		return isEmail(text);
	}

	/**
	 * Letters, digits, underscores and Chinese characters only.
	 */
	public static boolean isValidUsername(String name) {
		return name != null && name.matches("[\\w\\u4e00-\\u9fa5]+");
	}

	public static boolean isLoggedIn(Context context) {
		return !TextUtils.isEmpty(LoginSession.getInstance().getToken());
	}

	/**
	 * Like isLoggedIn, and asks the user to log in when not.
	 */
	public static boolean checkLogin(Context context) {
		boolean loggedIn = isLoggedIn(context);
		if (!loggedIn) {
			Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
		}
		return loggedIn;
	}

	/**
	 * An order is "key=value" pairs joined by "&", values URL-encoded in UTF-8, e.g.
	 * "game_id=7&subject=%E4%B9%A6&total_fee=150&...&sign=...". A pair without "=" throws.
	 */
	public static Map<String, String> parseParams(String order) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : order.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 1) {
				throw new IllegalArgumentException("bad order pair: " + pair);
			}
			params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}
}
