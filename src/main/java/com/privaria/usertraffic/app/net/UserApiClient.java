package com.privaria.usertraffic.app.net;

import com.privaria.usertraffic.app.UserSession;
import com.privaria.usertraffic.app.f.ApiException;

import org.json.JSONObject;

/**
 * Client of the account server. Each call answers the server's result code, or -1 when there is
 * no answer.
 */
public class UserApiClient {

	private static UserApiClient instance;

	public static UserApiClient getInstance() {
		if (instance == null) {
			instance = new UserApiClient();
		}
		return instance;
	}

	private int code(String action, Object... keyValues) {
		try {
			return ApiClient.call(action, keyValues).getInt("code");
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * 3 logged in (the session is stored), 1 failed, 2 banned.
	 */
	public int loginUser(String username, String password, String deviceCode) throws ApiException {
		JSONObject reply = ApiClient.call("login", "name", username, "password", password, "device", deviceCode);
		int code = reply.optInt("code", -1);
		if (code == 3) {
			UserSession.saveSession(username, reply.optString("email", null));
		}
		return code;
	}

	/**
	 * 1 taken, 2 free.
	 */
	public int checkUsername(String username) {
		return code("check", "name", username);
	}

	/**
	 * 8 registered, 1 name taken, 0 bad length.
	 */
	public int register(String username, String password, String channel) {
		return code("register", "name", username, "password", password, "channel", channel);
	}

	/**
	 * 3 bound, 5 the address belongs to another account.
	 */
	public int bindEmail(String username, String email) {
		return code("bindmail", "name", username, "email", email);
	}

	/**
	 * 111 mail sent, 107 no such user, 108 incomplete, 109 name and address differ, 110 none bound.
	 */
	public int forgetPassword(String username, String email) {
		return code("forget", "name", username, "email", email);
	}

	/**
	 * The user's yundou, or -1 when unknown.
	 */
	public double getExchangeMoney(String username, String merchantNo) {
		try {
			return ApiClient.call("balance", "name", username, "merchant", merchantNo).getDouble("balance");
		} catch (Exception e) {
			return -1;
		}
	}
}
