/*
 * Turns a name into a CollationKey from one shared China-locale Collator, so keys from different
 * calls compare consistently.
 */
package com.lorvitec.Book2.utils;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Locale;

/**
 * 排序键：中文按拼音顺序比较
 */
public class SortKeyUtils {

	private static final Collator COLLATOR = Collator.getInstance(Locale.CHINA);

	public static CollationKey toSortKey(String name) {
		return COLLATOR.getCollationKey(name);
	}
}
