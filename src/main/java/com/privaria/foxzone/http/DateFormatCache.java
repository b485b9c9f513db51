/*
 * Holds one class-wide static map from String keys to SimpleDateFormat objects, shared by
 * instances.
 */
package com.privaria.foxzone.http;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class DateFormatCache  implements Serializable {
	private static Map<String, SimpleDateFormat> formatCache = new HashMap<String, SimpleDateFormat>();
}
