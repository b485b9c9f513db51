/*
 * Holds process-wide static settings and lazily builds the remote service proxies and the font
 * used elsewhere. Each service getter creates a Hessian proxy on its first call and returns the
 * same cached instance afterwards. The two getters differ in how they report a failure while
 * creating the proxy.
 */
package com.lorvitec.Book2.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.caucho.hessian.client.HessianProxyFactory;
import com.privaria.platform.service.NovelService;
import com.privaria.platform.service.UserService;

public class Common {

	public static String appName = "书院";

	public static String uploadBaseUrl = "http://books.example:6060/xiaoshuo5/upload/";
	public static String bookUrlTag = "xiaoshuo5";
	public static String bookmarksAuthority = "com.lorvitec.book2.providers.zircobookmarkscontentprovider";
	public static String defaultText = "";
	public static String appKey;
	public static String channelId;
	public static String serverHost;
	public static String serverPath;

	public static NovelService novelService;
	public static UserService userService;

	/**
	 * Rethrows any failure from proxy creation and leaves novelService null, so the next call
	 * tries again.
	 */
	public static NovelService getNovelService() throws Exception {
		if (novelService == null) {
			try {
				// Hessian 远程服务代理
				HessianProxyFactory factory = new HessianProxyFactory();
				factory.setOverloadEnabled(true);
				String url = "http://buylog.example:6635/platform-guide/hessian/novelService";
				novelService = (NovelService) factory.create(NovelService.class, url);
			} catch (Exception e) {
				throw e;
			}

		}
		return novelService;
	}
	/**
	 * Unlike getNovelService, a failure is only printed, so callers can receive null and must
	 * check for it.
	 */
	public static UserService getUserService() throws Exception {
		try {
			if (userService == null) {
				// Hessian 远程服务代理
				HessianProxyFactory factory = new HessianProxyFactory();
				factory.setOverloadEnabled(true);
				String url = "http://buylog.example:6635/platform-guide/hessian/userService";
				userService = (UserService) factory
						.create(UserService.class, url);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userService;
	}

	public static Typeface typeface;
	
	/**
	 * While the typeface field is null, this loads a new Typeface from the bundled font asset on
	 * every call; this method never assigns the field.
	 */
	public static Typeface getTypeface(Context context) {
		if (Common.typeface == null) {
			return Typeface.createFromAsset(context.getAssets(),
					"font/hanyi.ttf");
		} else {
			return Common.typeface;
		}
	}
}
