package com.lorvitec.ui.view;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.GridView;

/**
 * Grid of home-page link tiles; refresh() shows them again after their list changed.
 */
public class BookmarkGrid extends GridView {

	public BookmarkGrid(Context context) {
		super(context);
	}

	public void refresh() {
		if (getAdapter() instanceof BaseAdapter) {
			((BaseAdapter) getAdapter()).notifyDataSetChanged();
		}
	}
}
