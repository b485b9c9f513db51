/*
 * Looks up a generated resource id by name through reflection on the package's R inner class, e.g.
 * ("layout", "bookbrowser_mymark", pkg) reads pkg.R$layout.bookbrowser_mymark.
 */
package com.lorvitec.Book2.utils;

import java.lang.reflect.Field;

public class ResourceUtils {

	public static Integer getResourceId(String resourceType, String resourceName, String packageName) {
		Object resourceId = null;
		try {
			Class<?> rClass = Class.forName(packageName + ".R" + "$" + resourceType);
			Object instance = rClass.newInstance();
			Field field = rClass.getField(resourceName);
			resourceId = field.get(instance);  
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Integer.parseInt(resourceId.toString());
	}
}
