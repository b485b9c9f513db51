/*
 * Reports a completed download to statsUrl as a form POST on a new background thread, so the
 * caller never blocks; any failure, including a non-200 status turned into ApiException, is
 * printed and dropped.
 */
package com.privaria.foxzone;

import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;

import com.privaria.foxzone.http.ApiClient;

public class StatsReporter {
	public static String statsUrl = "http://www.stats.example/index.php?m=tongji&a=downok";

	public static void reportDownloadComplete(final int appId,
			final String channelId, final String tn, final String position) {
		new Thread() {
			@Override
			public void run() {
				ApiClient client = new ApiClient();
				ArrayList<BasicNameValuePair> params = buildParams(appId,
						channelId, tn, position);
				try {
					client.post(statsUrl, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public static ArrayList<BasicNameValuePair> buildParams(int appId,
			String channelId, String tn, String position) {
		// A fresh random UUID per call, so every report gets its own id; null channel, tn or pos
		// values go into the pairs unchanged.
		String uuid = UUID.randomUUID().toString();
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("appid", appId + ""));
		params.add(new BasicNameValuePair("channelid", channelId));
		params.add(new BasicNameValuePair("uuid", uuid));
		params.add(new BasicNameValuePair("pos", position));
		params.add(new BasicNameValuePair("tn", tn));
		return params;
	}
}
