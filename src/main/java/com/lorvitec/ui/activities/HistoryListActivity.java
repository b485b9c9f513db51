/*
 * Lists every visited page (visits above zero), newest first, in an expandable list whose groups
 * all start expanded. One activity-managed cursor is shared by the adapter and by the star
 * listener. Checking or unchecking a star writes the row's bookmark flag and requeries that
 * cursor. A tap on a row hands its URL to BookmarksListActivity.returnUrl.
 */
package com.lorvitec.ui.activities;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;

import com.lorvitec.browser.model.HistoryItem;
import com.lorvitec.browser.ui.HistoryAdapter;
import com.lorvitec.providers.Bookmarks;
import com.lorvitec.ui.activities.base.BaseExpandableListActivity;

/**
 * The visited pages, newest first, grouped by day. A tap opens a page; its star makes it a
 * bookmark or no longer one.
 */
public class HistoryListActivity extends BaseExpandableListActivity {

	private Cursor cursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only rows with visits > 0 count as history, so bookmarks never visited stay out; date
		// DESC puts the newest first, and the adapter gets the date column's index.
		cursor = getContentResolver().query(Bookmarks.CONTENT_URI,
				new String[] { "_id", "title", "url", "bookmark", "favicon", "date" }, "visits > 0", null, "date DESC");
		startManagingCursor(cursor);
		// The last argument converts 16 dp to pixels, so at density 2.0 it is 32.
		HistoryAdapter adapter = new HistoryAdapter(this, new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				ContentValues values = new ContentValues();
				values.put("bookmark", isChecked ? 1 : 0);
				// The update needs the star's tag to hold the row's _id, since that tag is the
				// only key it uses.
				getContentResolver().update(Bookmarks.CONTENT_URI, values, "_id = ?", new String[] { button.getTag().toString() });
				// Requerying reloads the shared cursor, so the list shows the new star state.
				cursor.requery();
			}
		}, cursor, cursor.getColumnIndex("date"), (int) (16 * getResources().getDisplayMetrics().density));
		setListAdapter(adapter);
		// Runs after setListAdapter so that getGroupCount reflects the loaded cursor, and opens
		// each group.
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			getExpandableListView().expandGroup(i);
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		HistoryItem item = (HistoryItem) getExpandableListAdapter().getChild(groupPosition, childPosition);
		BookmarksListActivity.returnUrl(this, item.getUrl(), false);
		return true;
	}
}
