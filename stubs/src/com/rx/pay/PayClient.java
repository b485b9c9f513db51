package com.rx.pay;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the mobile (SMS) billing SDK's client: nothing can be paid here, so every pay
 * answers the callback with result "fail".
 */
public class PayClient {

	public interface Callback {
		void onResult(Map<String, String> result);
	}

	public PayClient(Context context) {
	}

	public void setParams(Map<String, String> params) {
	}

	public void pay(String payCode, Callback callback) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("result", "fail");
		callback.onResult(result);
	}
}
