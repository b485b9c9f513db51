package com.privaria.usertraffic.app.util;

import com.lorvitec.Book2.utils.Md5Util;

import java.util.Map;
import java.util.TreeMap;

/**
 * Signs an order: the MD5 (upper-case hex) of its "key=value" pairs sorted by key and joined by
 * "&", e.g. md5("game_id=7&game_key=k&order_id=o1&subject=s&total_fee=150").
 */
public class SignUtil {

	public static String sign(Map<String, String> params) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			if (text.length() > 0) {
				text.append('&');
			}
			text.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return Md5Util.md5(text.toString());
	}
}
