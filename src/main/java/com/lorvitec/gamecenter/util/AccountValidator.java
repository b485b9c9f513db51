/*
 * Checks registration input and sends form posts to the user center; network checks and sharing
 * are handed to ResourceUtils. The validators return null for valid input, or a user-facing
 * message for the first problem found. They check the user name, then the password, then the
 * repeated password. postRequest turns every failure into an empty string, so callers can only
 * recognise success by the exact body they expect.
 */
package com.lorvitec.gamecenter.util;

import android.content.Context;

import com.lorvitec.gamecenter.account.Account;
import com.lorvitec.utils.ResourceUtils;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 用户中心的检查与请求：网络、注册信息、表单提交、分享
 */
public class AccountValidator {

	/** 用户中心修改资料的地址，可用系统属性 gamecenter.userCenterUrl 指向别处 */
	public static String userCenterUrl = System.getProperty("gamecenter.userCenterUrl",
			"http://203.0.113.10/UserCenter/changeInfo.php");

	/**
	 * 网络是否可用，showToast 为 true 时无网络会提示（可在后台线程调用）
	 */
	public static boolean checkNetwork(Context context, boolean showToast) {
		return ResourceUtils.checkNetwork(context, showToast);
	}

	/**
	 * 检查注册信息，合格返回 null，否则返回提示
	 */
	public static String validate(Account account) {
		if (account.userId == null || "".equals(account.userId.trim())) {
			return "用户名不能为空";
		}
		String message = validatePassword(account.password);
		if (message != null) {
			return message;
		}
		// This is reached only with a non-blank password, so equals cannot throw here; a null
		// passwordAgain gives the mismatch message.
		if (!account.password.equals(account.passwordAgain)) {
			return "两次输入的密码不一致";
		}
		return null;
	}

	/**
	 * 检查密码，合格返回 null，否则返回提示
	 */
	public static String validatePassword(String password) {
		// A password of only whitespace counts as empty, but a password that passes is kept
		// untrimmed.
		if (password == null || "".equals(password.trim())) {
			return "密码不能为空";
		}
		return null;
	}

	/**
	 * 以 UTF-8 表单 POST，返回响应内容，失败时返回 ""
	 */
	public static String postRequest(String url, Context context, ArrayList<BasicNameValuePair> params) {
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse response = new DefaultHttpClient().execute(post);
			// A status other than 200 falls through to the empty result, and so does any
			// exception, for example when there is no network.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 分享文字
	 */
	public static void shareContent(Context context, String text, String title) {
		// The argument order changes here: title is passed before text.
		ResourceUtils.shareUrl(context, title, text);
	}
}
