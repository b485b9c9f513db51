/*
 * Buys a book through the account module's exchange page. It first makes sure a user is logged in,
 * then builds a signed, URL-encoded order string and opens the exchange page with it. The outcome
 * reaches the caller only through PaySuccessCallBack. handleFail is called for a cancelled login,
 * for any exception while building the order, and for any result code other than 100.
 * handleSuccess is called for code 100.
 */
package com.lorvitec.Book2.pay;

import android.app.Activity;
import android.text.TextUtils;

import com.lorvitec.utils.AppConfig;
import com.privaria.usertraffic.app.ExchangeListener;
import com.privaria.usertraffic.app.ResultCallback;
import com.privaria.usertraffic.app.TrafficMainActivity;
import com.privaria.usertraffic.app.UserSession;
import com.privaria.usertraffic.app.util.SignUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用云豆购买一本书：在账户模块的兑换页上兑换一张签了名的订单。
 * 兑换成功后由兑换的服务端按订单的 notify_url 告诉书城服务器谁买了哪本书，
 * 这里不直接告诉书城服务器。
 */
public class PayUtils {

	/** 书城服务器接收购买通知的地址，参数 book 为书的 id（封面地址去掉 /xiaoshuo5 之前的部分） */
	public static final String NOTIFY_URL = "http://buylog.example:6635/platform-guide/buy";

	public interface PaySuccessCallBack {
		void handleSuccess();

		void handleFail();
	}

	/**
	 * @param priceFen 价格（分）
	 * @param bookName 书名
	 * @param imgUrl 封面地址，即书的 id
	 * @param scale 分成比例
	 * @param supplier 内容提供方
	 */
	public static void startPay(final Activity activity, final int priceFen, final String bookName,
			final String imgUrl, final String scale, final String supplier, final PaySuccessCallBack callBack) {
		if (TextUtils.isEmpty(UserSession.getUserId())) {
			// 兑换要先登录
			UserSession.login(activity, new ExchangeListener() {
				@Override
				public void success() {
					// After a successful login the whole call is repeated with the same arguments,
					// so the order is only built once a user id exists.
					startPay(activity, priceFen, bookName, imgUrl, scale, supplier, callBack);
				}

				@Override
				public void cancle() {
					callBack.handleFail();
				}
			});
			return;
		}
		String order;
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("game_id", AppConfig.currentUrl);
			params.put("game_key", activity.getPackageName());
			params.put("subject", bookName);
			params.put("total_fee", String.valueOf(priceFen));
			// The order id is the current time in milliseconds, written as a decimal string.
			params.put("order_id", String.valueOf(System.currentTimeMillis()));
			// The book id is the cover address with its http scheme, host and /xiaoshuo5 prefix
			// removed. For example, a cover path of /xiaoshuo5/a/b.jpg gives /a/b.jpg, which is
			// encoded as %2Fa%2Fb.jpg. String.valueOf turns a null scale or supplier into the text
			// null instead of failing.
			params.put("notify_url", NOTIFY_URL + "?book="
					+ URLEncoder.encode(imgUrl.replaceFirst("^http://[^/]+/xiaoshuo5", ""), "UTF-8")
					+ "&scale=" + URLEncoder.encode(String.valueOf(scale), "UTF-8")
					+ "&supplier=" + URLEncoder.encode(String.valueOf(supplier), "UTF-8"));
			// The signature covers the five raw, unencoded parameters put so far; the sign entry
			// itself is added only after it is computed.
			params.put("sign", SignUtil.sign(params));
			StringBuilder text = new StringBuilder();
			// HashMap iteration order is unspecified, so the pairs come out in no fixed order.
			// Each value is encoded here again, so the already-encoded parts of notify_url are
			// encoded twice.
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (text.length() > 0) {
					text.append('&');
				}
				text.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
			order = text.toString();
		} catch (Exception e) {
			e.printStackTrace();
			callBack.handleFail();
			return;
		}
		// 兑换页结束时回调一次：error_code 100 为兑换成功
		TrafficMainActivity.start(activity, 2, order, new ResultCallback() {
			@Override
			public void callBack(String jsonText) {
				int code;
				try {
					code = new JSONObject(jsonText).optInt("error_code");
				} catch (Exception e) {
					// Text that does not parse as a JSON object gives code 0, and so does a
					// missing error_code through optInt; both count as failure.
					code = 0;
				}
				if (code == 100) {
					callBack.handleSuccess();
				} else {
					callBack.handleFail();
				}
			}
		}, null);
	}
}
