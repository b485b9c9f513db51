/*
 * Passes a prepaid phone card recharge to ApiClient.pay through a lazily made shared instance,
 * sending the merchant, operator, card number and card password as alternating key and value
 * arguments.
 */
package com.privaria.usertraffic.app.recharge.impl;

import android.app.Activity;
import android.os.Handler;

import com.privaria.usertraffic.app.net.ApiClient;

/**
 * Recharge with a prepaid phone card; the answer reaches handler as ApiClient.pay describes.
 */
public class PaymentManager {

	private static PaymentManager instance;

	public static PaymentManager getInstance() {
		if (instance == null) {
			instance = new PaymentManager();
		}
		return instance;
	}

	public void submitPayment(Activity activity, String merchantNo, String token, String username,
			String operatorType, String amountText, String cardNum, String cardPwd, int amount, Handler handler) {
		// The int amount is pay's own argument, while the request's "amount" pair carries
		// amountText.
		ApiClient.pay(handler, amount, "channel", "card", "merchant", merchantNo, "name", token, "operator",
				operatorType, "amount", amountText, "card", cardNum, "card_pwd", cardPwd);
	}
}
