/*
 * Lists bookmark rows from the app's bookmarks provider, newest first, and turns a tap or a
 * context-menu choice into an action. Open and open-in-new-tab go through returnUrl. Edit starts
 * EditBookmarkActivity with the row's id, title and url. Delete removes the row or clears its
 * bookmark flag. Every handler reads the row from the adapter's cursor at the clicked position,
 * using column indexes that follow the projection: 0 is _id, 1 is title, 2 is url.
 */
package com.lorvitec.ui.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorvitec.browser.ui.BookmarkCursorAdapter;
import com.lorvitec.providers.Bookmarks;
import com.lorvitec.ui.activities.base.BaseListActivity;
import com.lorvitec.utils.ResourceUtils;

/**
 * The bookmarks, newest first. A tap opens one; a long press offers open, open in a new tab, edit
 * and delete.
 */
public class BookmarksListActivity extends BaseListActivity {

	/**
	 * Item ids for the context menu, matched in onContextItemSelected.
	 */
	private static final int MENU_OPEN = 1;
	private static final int MENU_OPEN_NEW_TAB = 2;
	private static final int MENU_EDIT = 3;
	private static final int MENU_DELETE = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String packageName = getPackageName();
		Cursor cursor = getContentResolver().query(Bookmarks.CONTENT_URI,
				new String[] { "_id", "title", "url", "favicon" }, "bookmark = 1", null, "created DESC");
		// The activity ties the cursor's life to its own, so the cursor is not closed here.
		startManagingCursor(cursor);
		// The last argument is 16 dp converted to pixels, for example 32 on a screen with density
		// 2.0.
		setListAdapter(new BookmarkCursorAdapter(this,
				ResourceUtils.getResourceId("layout", "browser_screen_bookmark_row", packageName), cursor,
				new String[] { "title", "url" },
				new int[] { ResourceUtils.getResourceId("id", "browser_BookmarkRow_Title", packageName),
						ResourceUtils.getResourceId("id", "browser_BookmarkRow_Url", packageName) },
				(int) (16 * getResources().getDisplayMetrics().density)));
		registerForContextMenu(getListView());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Column 2 is url, following the projection in onCreate.
		returnUrl(this, getBookmark(position).getString(2), false);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		String packageName = getPackageName();
		// The menu header is the bookmark's title, column 1.
		menu.setHeaderTitle(getBookmark(((AdapterView.AdapterContextMenuInfo) menuInfo).position).getString(1));
		menu.add(0, MENU_OPEN, 0, ResourceUtils.getResourceId("string", "browser_Main_MenuOpen", packageName));
		menu.add(0, MENU_OPEN_NEW_TAB, 0, ResourceUtils.getResourceId("string", "browser_Main_MenuOpenNewTab", packageName));
		menu.add(0, MENU_EDIT, 0, ResourceUtils.getResourceId("string", "browser_screen_MenuEdit", packageName));
		menu.add(0, MENU_DELETE, 0, ResourceUtils.getResourceId("string", "browser_screen_MenuDelete", packageName));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Cursor bookmark = getBookmark(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		// The row id is the single selection argument for both the delete and the update below.
		String[] id = new String[] { Long.toString(bookmark.getLong(0)) };
		switch (item.getItemId()) {
		case MENU_OPEN:
			returnUrl(this, bookmark.getString(2), false);
			return true;
		case MENU_OPEN_NEW_TAB:
			returnUrl(this, bookmark.getString(2), true);
			return true;
		case MENU_EDIT:
			Intent intent = new Intent(this, EditBookmarkActivity.class);
			intent.putExtra("EXTRA_ID_BOOKMARK_ID", bookmark.getLong(0));
			intent.putExtra("EXTRA_ID_BOOKMARK_TITLE", bookmark.getString(1));
			intent.putExtra("EXTRA_ID_BOOKMARK_URL", bookmark.getString(2));
			startActivity(intent);
			return true;
		case MENU_DELETE:
			// A visited page stays in the history, no longer as a bookmark.
			getContentResolver().delete(Bookmarks.CONTENT_URI, "_id = ? AND (visits IS NULL OR visits = 0)", id);
			ContentValues values = new ContentValues();
			values.put("bookmark", 0);
			// This runs after the delete: a deleted row matches nothing here, so only a visited
			// row that remained gets its bookmark flag cleared.
			getContentResolver().update(Bookmarks.CONTENT_URI, values, "_id = ?", id);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	private Cursor getBookmark(int position) {
		// CursorAdapter.getItem moves the shared cursor to this position, so the values must be
		// read before anything moves it again.
		return (Cursor) getListAdapter().getItem(position);
	}

	/**
	 * Hands the address to MainActivity (through the tab screen when shown in one) and closes.
	 */
	static void returnUrl(Activity activity, String url, boolean newTab) {
		// The caller reads the address from EXTRA_ID_URL and the new-tab choice from
		// EXTRA_ID_NEW_TAB.
		Intent result = new Intent();
		result.putExtra("EXTRA_ID_URL", url);
		result.putExtra("EXTRA_ID_NEW_TAB", newTab);
		(activity.getParent() != null ? activity.getParent() : activity).setResult(RESULT_OK, result);
		activity.finish();
	}
}
