package com.privaria.usertraffic.app.f;

import android.content.Context;

/**
 * Looks up a resource id by name and type in the app's package; the four names are one lookup.
 */
public class ResourceUtil {

	public static int getResourceId(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getResId(Context context, String name, String type) {
		return getResourceId(context, name, type);
	}

	public static int getId(Context context, String name, String type) {
		return getResourceId(context, name, type);
	}

	public static int getIdentifier(Context context, String name, String type) {
		return getResourceId(context, name, type);
	}
}
