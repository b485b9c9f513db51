/*
 * Orders HashMap rows by the String stored under key "com", comparing the keys
 * SortKeyUtils.toSortKey derives from each value.
 */
package com.lorvitec.Book2.utils;

import java.util.Comparator;
import java.util.HashMap;

public class ComByComparator implements Comparator{

	@Override
	public int compare(Object object1, Object object2) {
		// Raw Comparator, so an element that is not a HashMap fails this cast with
		// ClassCastException.
		return compareByCom((HashMap<String, Object>)object1,(HashMap<String, Object>)object2);
	}
	public int compareByCom(HashMap<String, Object> hashMap1, HashMap<String, Object> hashMap2) {
		String name1 = (String) hashMap1.get("com");
		String name2 = (String) hashMap2.get("com");
		return SortKeyUtils.toSortKey(name1).compareTo(SortKeyUtils.toSortKey(name2));
	}

}
