/*
 * Makes quick-registration user names: u followed by a base-36 millisecond time, raised above the
 * last value so names never repeat within the process.
 */
package com.lorvitec.gamecenter.util;

/**
 * 快速注册的用户名
 */
public class IdGenerator {

	private static long last;

	/**
	 * 每次调用返回一个新的用户名，取自当前时间
	 */
	public static synchronized String generate() {
		last = Math.max(last + 1, System.currentTimeMillis());
		return "u" + Long.toString(last, 36);
	}
}
