/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 uppercase hex characters, or null if
 * anything throws, including a null input.
 */
package com.lorvitec.Book2.utils;

import java.security.MessageDigest;

public class Md5Util {
	public static String md5(String m) {
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };
		try {
			byte[] btInput = m.getBytes("utf-8");
			// 获得MD5摘要算法的 MessageDigest 对象
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			// 使用指定的字节更新摘要
			mdInst.update(btInput);
			// 获得摘要
			byte[] md = mdInst.digest();
			// 把摘要转换成十六进制的字符串形式
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				// >>> binds tighter than &, so the sign-extended byte is shifted and then masked
				// to its high nibble: byte 0xAB gives 'A' here and 'B' below.
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];

			}
			return new String(str);
		} catch (Exception e) {
			return null;
		}

	}
}
