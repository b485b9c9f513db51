package com.lorvitec.ui.tasks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvitec.providers.Bookmarks;

/**
 * Records a visit: the row of the page's address (or of the address first asked for) gets one
 * more visit and the visit's date; a page not yet seen gets a new row. A bookmark keeps the title
 * it was given.
 */
public class HistoryRecorder implements Runnable {

	private Context context;
	private String title;
	private String url;
	private String originalUrl;

	public HistoryRecorder(Context context, String title, String url, String originalUrl) {
		this.context = context;
		this.title = title;
		this.url = url;
		this.originalUrl = originalUrl != null ? originalUrl : url;
	}

	@Override
	public void run() {
		ContentResolver resolver = context.getContentResolver();
		long now = System.currentTimeMillis();
		Cursor cursor = resolver.query(Bookmarks.CONTENT_URI, new String[] { "_id", "visits", "bookmark" },
				"url = ? OR url = ?", new String[] { url, originalUrl }, null);
		try {
			ContentValues values = new ContentValues();
			values.put("date", now);
			if (cursor != null && cursor.moveToFirst()) {
				values.put("visits", cursor.getInt(1) + 1);
				if (cursor.getInt(2) != 1) {
					values.put("title", title);
				}
				resolver.update(Bookmarks.CONTENT_URI, values, "_id = ?",
						new String[] { Long.toString(cursor.getLong(0)) });
			} else {
				values.put("title", title);
				values.put("url", url);
				values.put("visits", 1);
				values.put("created", now);
				values.put("bookmark", 0);
				resolver.insert(Bookmarks.CONTENT_URI, values);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
