/*
 * Form for a bookmark's title and address, filled from the intent's extras when editing. OK saves
 * through saveBookmark and closes with RESULT_OK only if saving succeeded; Cancel closes with
 * RESULT_CANCELED. Saving writes to the bookmarks provider in one of three ways: update the row
 * with the given id, update rows with the same address, or insert a new row.
 */
package com.lorvitec.ui.activities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorvitec.providers.Bookmarks;
import com.lorvitec.ui.activities.base.BaseActivity;
import com.lorvitec.utils.ResourceUtils;

/**
 * Adds a bookmark (EXTRA_ID_BOOKMARK_ID -1) or edits the bookmark with that id. A page already
 * in the history becomes a bookmark in its own row.
 */
public class EditBookmarkActivity extends BaseActivity {

	private EditText titleText;
	private EditText urlText;
	/**
	 * -1 means a new bookmark; it stays -1 when the intent has no extras or no id extra.
	 */
	private long bookmarkId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String packageName = getPackageName();
		setContentView(ResourceUtils.getResourceId("layout", "browser_screen_edit_bookmark", packageName));
		titleText = (EditText) findViewById(ResourceUtils.getResourceId("id", "browser_EditBookmark_Title", packageName));
		urlText = (EditText) findViewById(ResourceUtils.getResourceId("id", "browser_EditBookmark_Url", packageName));

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			bookmarkId = extras.getLong("EXTRA_ID_BOOKMARK_ID", -1);
			titleText.setText(extras.getString("EXTRA_ID_BOOKMARK_TITLE"));
			urlText.setText(extras.getString("EXTRA_ID_BOOKMARK_URL"));
		}

		Button okButton = (Button) findViewById(ResourceUtils.getResourceId("id", "browser_EditBookmark_Ok", packageName));
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (saveBookmark()) {
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		Button cancelButton = (Button) findViewById(ResourceUtils.getResourceId("id", "browser_EditBookmark_Cancel", packageName));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Refuses an empty title or address with a message; otherwise saves and returns true.
	 */
	private boolean saveBookmark() {
		// Both fields are trimmed before the check and saved trimmed, so input of only whitespace
		// counts as empty.
		String title = titleText.getText().toString().trim();
		String url = urlText.getText().toString().trim();
		if (title.length() == 0 || url.length() == 0) {
			Toast.makeText(this, ResourceUtils.getResourceId("string", "browser_screen_BookmarkEmpty", getPackageName()), Toast.LENGTH_SHORT).show();
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("url", url);
		// bookmark 1 marks the row as a bookmark, which is the flag the list and suggestion
		// queries filter on.
		values.put("bookmark", 1);
		ContentResolver resolver = getContentResolver();
		// Editing updates the title, url and flag of the row with this id; if no row matches,
		// nothing is written and true is still returned.
		if (bookmarkId != -1) {
			resolver.update(Bookmarks.CONTENT_URI, values, "_id = ?", new String[] { Long.toString(bookmarkId) });
		} else if (resolver.update(Bookmarks.CONTENT_URI, values, "url = ?", new String[] { url }) == 0) {
			// Reached only when adding and no row had this address. Any row with the same address,
			// such as a history entry, has already been turned into a bookmark above. A new row
			// starts with 0 visits and the current time as created, the value the list sorts on.
			values.put("visits", 0);
			values.put("created", System.currentTimeMillis());
			resolver.insert(Bookmarks.CONTENT_URI, values);
		}
		return true;
	}
}
