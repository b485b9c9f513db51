package com.privaria.usertraffic.app.net;

import android.content.Context;
import android.os.Handler;

import com.privaria.usertraffic.app.f.ApiException;
import com.privaria.usertraffic.app.f.ErrorResponses;
import com.privaria.usertraffic.app.model.Account;
import com.privaria.usertraffic.app.model.UserRecord;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the account and yundou server: each call posts a form to SERVER + action and reads a
 * JSON object back.
 */
public class ApiClient {

	public static final String SERVER = "http://buylog.example:6635/usertraffic/";

	/**
	 * keyValues alternate names and values; null values are left out.
	 */
	static JSONObject call(String action, Object... keyValues) throws ApiException {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			if (keyValues[i + 1] != null) {
				params.add(new BasicNameValuePair((String) keyValues[i], String.valueOf(keyValues[i + 1])));
			}
		}
		try {
			return new JSONObject(new com.privaria.foxzone.http.ApiClient().post(SERVER + action, params).readBody());
		} catch (Exception e) {
			throw new ApiException("网络错误", -1);
		}
	}

	/**
	 * Spends yundou on a game order; the reply holds errno (100 done) and the server's sign.
	 */
	public static JSONObject exchange(String token, String gameId, int fee, String gameKey, String gameChannel,
			String channel, String server, String notifyUrl, String orderId) throws ApiException {
		return call("exchange", "name", token, "game_id", gameId, "total_fee", fee, "game_key", gameKey,
				"game_channel", gameChannel, "channel", channel, "server", server, "notify_url", notifyUrl,
				"order_id", orderId);
	}

	/**
	 * Exchange records as Account rows: name = order, password = yundou spent, token = status.
	 */
	public static ArrayList<Account> getExchangeRecords(Context context, String name, String appId, String appKey)
			throws ApiException {
		ArrayList<Account> records = new ArrayList<Account>();
		try {
			JSONArray rows = call("exrecords", "name", name, "appid", appId, "appkey", appKey).getJSONArray("records");
			for (int i = 0; i < rows.length(); i++) {
				Account record = new Account();
				record.name = rows.getJSONObject(i).getString("order");
				record.password = rows.getJSONObject(i).getString("money");
				record.token = rows.getJSONObject(i).getString("status");
				records.add(record);
			}
		} catch (JSONException e) {
			throw new ApiException("服务器返回结果异常", -2);
		}
		return records;
	}

	/**
	 * Recharge records as UserRecord rows: sessionId = amount, userName = order, email = time,
	 * regFrom = status.
	 */
	public static ArrayList<UserRecord> getRecords(Context context, String name, String appId) throws ApiException {
		ArrayList<UserRecord> records = new ArrayList<UserRecord>();
		try {
			JSONArray rows = call("records", "name", name, "appid", appId).getJSONArray("records");
			for (int i = 0; i < rows.length(); i++) {
				UserRecord record = new UserRecord();
				record.sessionId = rows.getJSONObject(i).getString("money");
				record.userName = rows.getJSONObject(i).getString("order");
				record.email = rows.getJSONObject(i).getString("time");
				record.regFrom = rows.getJSONObject(i).getString("status");
				records.add(record);
			}
		} catch (JSONException e) {
			throw new ApiException("服务器返回结果异常", -2);
		}
		return records;
	}

	/**
	 * A mobile recharge order; the reply holds PayFlag (111 made), orderId and notify_url.
	 */
	public static JSONObject createOrder(String merchantNo, String accountNo, String token, double amount)
			throws ApiException {
		return call("order", "merchant", merchantNo, "account", accountNo, "name", token, "amount", amount);
	}

	/**
	 * Asks the pay channel for a recharge off the UI thread and posts its answer to handler as JSON
	 * text {error_code (9000 paid), error_message, total_fee}.
	 */
	public static void pay(final Handler handler, final double amount, final Object... keyValues) {
		new Thread() {
			@Override
			public void run() {
				JSONObject result;
				try {
					result = call("pay", keyValues);
				} catch (ApiException e) {
					result = ErrorResponses.create(e.code, e.getMessage());
				}
				try {
					result.put("total_fee", amount);
				} catch (JSONException e) {
				}
				handler.obtainMessage(0, result.toString()).sendToTarget();
			}
		}.start();
	}
}
