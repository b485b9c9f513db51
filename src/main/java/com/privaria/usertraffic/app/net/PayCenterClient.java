package com.privaria.usertraffic.app.net;

import com.privaria.usertraffic.app.f.ApiException;

/**
 * Client of the pay center that makes Tenpay orders.
 */
public class PayCenterClient {

	private static PayCenterClient instance;

	public static PayCenterClient getInstance() {
		if (instance == null) {
			instance = new PayCenterClient();
		}
		return instance;
	}

	/**
	 * JSON text {PayFlag (111 made), success: "<root><token_id>...</token_id></root>"}.
	 */
	public String createPayOrder(String subject, double amount, String orderNo, String appId) throws ApiException {
		return ApiClient.call("payorder", "name", subject, "amount", amount, "merchant", orderNo, "appid", appId)
				.toString();
	}
}
