package com.privaria.usertraffic.app.f;

import java.security.SecureRandom;

/**
 * Makes an account name for the quick registration: a new one on each call, so a taken name can
 * be replaced.
 */
public class DeviceIdentifier {

	public static String getDeviceId() {
		return "fox" + (10000000 + new SecureRandom().nextInt(90000000));
	}
}
