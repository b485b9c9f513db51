package com.lorvitec.utils;

public class StringUtils {

	/** Whether {@code s} holds anything but white space. */
	public static boolean isNotBlank(String s) {
		return s != null && s.trim().length() > 0;
	}
}
