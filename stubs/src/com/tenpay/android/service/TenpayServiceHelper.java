package com.tenpay.android.service;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import java.util.Map;

/**
 * Stand-in for the Tenpay payment SDK's service helper: nothing can be paid here, so every pay
 * answers unpaid (SDK status 66200003, payment not made) to the caller's handler.
 */
public class TenpayServiceHelper {

	public TenpayServiceHelper(Context context) {
	}

	public void setLogEnabled(boolean enabled) {
	}

	public boolean isTenpayServiceInstalled(int versionCode) {
		return true;
	}

	public void installTenpayService(DialogInterface.OnCancelListener cancelListener, String cacheDir) {
	}

	public void pay(Map<String, String> params, Handler handler, int what) {
		handler.obtainMessage(what, "{\"statusCode\":66200003,\"info\":\"unpaid\",\"result\":\"\"}").sendToTarget();
	}
}
