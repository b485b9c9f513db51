package com.lorvitec.providers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;

/**
 * Reads bookmarks from the chosen store: the system browser's (STOCK) or the app's own
 * ZircoBookmarksContentProvider (INTERNAL), which also holds the weave bookmarks. Both stores
 * have the columns _id, title, url, visits, date, created, bookmark and favicon.
 */
public class BrowserProvider {

	public enum DatabaseType {
		STOCK, INTERNAL
	}

	/** The system browser's bookmarks; newer systems have no such provider. */
	private static final Uri STOCK_BOOKMARKS_URI = Uri.parse("content://browser/bookmarks");

	private static final String[] SUGGESTION_PROJECTION = new String[] { "_id",
			"title AS URL_SUGGESTION_TITLE", "url AS URL_SUGGESTION_URL" };

	private static DatabaseType databaseType = DatabaseType.INTERNAL;

	public static void setDatabaseType(DatabaseType type) {
		databaseType = type;
	}

	/**
	 * Bookmarks whose title or url contains the pattern (all bookmarks when it is null), with the
	 * columns _id, URL_SUGGESTION_TITLE and URL_SUGGESTION_URL, most visited first. The app's
	 * store is read when it is chosen, when weave bookmarks are wanted too, and when the system
	 * browser has no bookmarks provider.
	 */
	public static Cursor queryBookmarks(ContentResolver resolver, String pattern, boolean alsoWeave) {
		Cursor stock = databaseType == DatabaseType.STOCK ? query(resolver, STOCK_BOOKMARKS_URI, pattern) : null;
		if (stock != null && !alsoWeave) {
			return stock;
		}
		Cursor internal = query(resolver, Bookmarks.CONTENT_URI, pattern);
		return stock == null ? internal : new MergeCursor(new Cursor[] { stock, internal });
	}

	private static Cursor query(ContentResolver resolver, Uri uri, String pattern) {
		if (pattern == null) {
			return resolver.query(uri, SUGGESTION_PROJECTION, "bookmark = 1", null, "visits DESC");
		}
		String like = "%" + pattern + "%";
		return resolver.query(uri, SUGGESTION_PROJECTION, "bookmark = 1 AND (title LIKE ? OR url LIKE ?)",
				new String[] { like, like }, "visits DESC");
	}
}
