package com.lorvitec.utils;

import android.content.Context;

import com.lorvitec.cache.CacheManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/** Turns what the user typed in the URL bar into the URL to load. */
public class UrlUtils {

	private static final String SEARCH_URL = "http://www.google.com/search?q=%s";

	/** A scheme: "http:", "about:", "mailto:"..., but not a host followed by its port. */
	private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:(?!\\d)");

	/** A scheme, or a host name with a dot, an IPv4 address or localhost, then port and path. */
	private static final Pattern URL_PATTERN = Pattern.compile(SCHEME.pattern() + "\\S+|"
			+ "([^\\s/:?#]+\\.[a-zA-Z]{2,}|\\d{1,3}(\\.\\d{1,3}){3}|localhost)(:\\d+)?([/?#]\\S*)?");

	public static boolean isValidUrl(String url) {
		return URL_PATTERN.matcher(url.trim()).matches();
	}

	/** Adds http:// when no scheme is given. */
	public static String fixUrl(String url) {
		url = url.trim();
		if (!SCHEME.matcher(url).find()) {
			url = "http://" + url;
		}
		return url;
	}

	/** The URL itself if it is one, else a web search for the words. */
	public static String toSearchOrUrl(Context context, String text) {
		if (isValidUrl(text)) {
			return fixUrl(text);
		}
		try {
			return String.format(SEARCH_URL, URLEncoder.encode(text.trim(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return String.format(SEARCH_URL, text.trim());
		}
	}

	/** Whether the page is opened through the mobilizer proxy: its host is in the other-names list. */
	public static boolean needsGoogleProxy(Context context, String url) {
		for (String name : CacheManager.getInstance().getOtherNames(context)) {
			if (url.contains(name)) {
				return true;
			}
		}
		return false;
	}
}
