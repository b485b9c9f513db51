package com.lorvitec.Book2.utils;

import java.lang.reflect.Field;

public class ResourceUtils {

	public static Integer getResourceId(String resourceType, String resourceName, String packageName) {
		Object resourceId = null;
		try {
			Class<?> class1 = Class.forName(packageName + ".R" + "$" + resourceType);
			Object instance = class1.newInstance();
			Field field = class1.getField(resourceName);
			resourceId = field.get(instance);  
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Integer.parseInt(resourceId.toString());
	}
}
