package com.lorvitec.gamecenter.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lorvitec.gamecenter.account.Account;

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
	public static boolean checkNetwork(final Context context, boolean showToast) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		boolean available = info != null && info.isConnected();
		if (!available && showToast) {
			new Handler(Looper.getMainLooper()).post(
					() -> Toast.makeText(context, "网络错误！", Toast.LENGTH_SHORT).show());
		}
		return available;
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
		if (!account.password.equals(account.passwordAgain)) {
			return "两次输入的密码不一致";
		}
		return null;
	}

	/**
	 * 检查密码，合格返回 null，否则返回提示
	 */
	public static String validatePassword(String password) {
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
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(intent, title));
	}
}
