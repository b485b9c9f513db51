package com.lorvitec.browser.ui;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Rows of the address bar's suggestions: the title and address of each bookmark the filter
 * query returns.
 */
public class UrlSuggestionAdapter extends SimpleCursorAdapter {

	public UrlSuggestionAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to) {
		super(context, layout, cursor, from, to);
	}
}
