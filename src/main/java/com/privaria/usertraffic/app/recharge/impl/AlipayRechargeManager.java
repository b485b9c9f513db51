/*
 * Passes an Alipay recharge to ApiClient.pay through a lazily made shared instance; the request
 * goes as alternating key and value arguments.
 */
package com.privaria.usertraffic.app.recharge.impl;

import android.app.Activity;
import android.os.Handler;

import com.privaria.usertraffic.app.net.ApiClient;

/**
 * Recharge through the Alipay channel; the answer reaches handler as ApiClient.pay describes.
 */
public class AlipayRechargeManager {

	private static AlipayRechargeManager instance;

	public static AlipayRechargeManager getInstance() {
		if (instance == null) {
			instance = new AlipayRechargeManager();
		}
		return instance;
	}

	public void pay(Activity activity, String merchantNo, String username, String token, double money,
			Handler handler) {
		// The amount goes twice: as pay's own argument and again as the "amount" pair of the
		// request.
		ApiClient.pay(handler, money, "channel", "alipay", "merchant", merchantNo, "name", token, "amount", money);
	}
}
