/*
 * Checks a JSON list of versions served over HTTP for a version code above the running one.
 * needUpdate builds the URL from Common.serverHost and Common.serverPath, which must be set
 * beforehand. It loads the list into versions and scans it only when the load succeeded.
 * getInstance hands out one shared checker, created lazily.
 */
package com.lorvitec.Book2.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;

import com.lorvitec.net.HttpResponseReader;
import com.lorvitec.net.ResponseException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本检测
 * 
 */
public final class VersionChecker {

	private static VersionChecker instance = null;

	private JSONArray versions;
	private String versionInfo;
	/**
	 * Once set to true it is never cleared in this class, so later checks on the same instance
	 * stay true whenever the list parses.
	 */
	private boolean hasUpdate;
	/* 是否检测过？ */
	private boolean checked;

	/**
	 * 得到实例
	 * 
	 * @return
	 */
	public static VersionChecker getInstance() {
		if (instance == null)
			instance = new VersionChecker();
		return instance;
	}

	public VersionChecker() {
		versions = null;
		versionInfo = "";
		hasUpdate = false;
		checked = false;
	}

	/**
	 * 抓取服务器上所有的版本信息
	 * 
	 * @param serverUrl
	 * @return
	 */
	private boolean loadServerVersions(String serverUrl) {
		System.out.println("getServerVer");
		// A non-200 status or a network error gives null here, and the check then reports no
		// update.
		HttpResponseReader response = fetchResponse(serverUrl);
		if (response == null) {
			System.out.println("getServerVer response == null");
		} else {
			try {
				versions = response.toJsonArray();
				return versions == null ? false : true;
			} catch (ResponseException re) {
			}
		}
		return false;
	}

	/**
	 * 检查是否有最新的版本信息
	 * 
	 * @param context
	 * @param currentVersionCode
	 * @return
	 */
	private boolean hasNewerVersion(Context context, int currentVersionCode) {
		System.out.println("currentVerCode  = " + currentVersionCode);
		// A negative current code never counts as outdated. Each element's verCode is compared,
		// e.g. current 5 with codes 3 and 7 gives true. A null element or a missing verCode
		// returns false at once, even after a newer code was already seen.
		if (currentVersionCode >= 0) {
			int count = versions.length();
			for (int idx = 0; idx < count; ++idx) {
				try {
					JSONObject jsonObj = versions.getJSONObject(idx);
					if (jsonObj == null)
						return false;
					int newVerCode = jsonObj.getInt("verCode");

					System.out.println("newVerCode = " + newVerCode);

					// 对信息关键域进行检查
					if (newVerCode > currentVersionCode && !hasUpdate) {
						hasUpdate = true;
					}
				} catch (JSONException je) {
					return false;
				}
			}
			return hasUpdate;
		}
		return false;
	}

	/**
	 * 判断是否需要更新
	 * 
	 * @param context
	 * @param currentVersionCode
	 * @return
	 */
	public boolean needUpdate(Context context, int currentVersionCode) {
		String url = Common.serverHost
				+ Common.serverPath;
		// && short-circuits, so versions is scanned only after a successful load.
		return loadServerVersions(url)
				&& hasNewerVersion(context, currentVersionCode);
	}

	/**
	 * 抓取请求结果
	 * 
	 * @param url
	 * @return
	 */
	static public HttpResponseReader fetchResponse(String url) {
		// Creates a new client for each request; only a status of 200 is wrapped in a reader.
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			System.out.println("status = "
					+ httpResponse.getStatusLine().getStatusCode());
			return (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) ? new HttpResponseReader(
					httpResponse) : null;
		} catch (ClientProtocolException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * 返回程序的版本号
	 * 
	 * @param context
	 * @return
	 */
	public static int getVersionCode(Context context) {
		// Falls back to 1 if the package info cannot be found.
		int versionCode = 1;
		try {
			versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionCode;
	}

}
