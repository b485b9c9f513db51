package com.privaria.usertraffic.app.f;

import com.privaria.usertraffic.app.net.UserApiClient;

/**
 * Registration under the name the wizard calls: the account server's register.
 */
public class RegisterService {

	private static RegisterService instance;

	public static RegisterService getInstance() {
		if (instance == null) {
			instance = new RegisterService();
		}
		return instance;
	}

	public int register(String username, String password, String channel) {
		return UserApiClient.getInstance().register(username, password, channel);
	}
}
