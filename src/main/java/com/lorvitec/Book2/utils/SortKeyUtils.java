package com.lorvitec.Book2.utils;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Locale;

/**
 * 排序键：中文按拼音顺序比较
 */
public class SortKeyUtils {

	public static CollationKey toSortKey(String name) {
		return Collator.getInstance(Locale.CHINA).getCollationKey(name);
	}
}
