package com.lorvitec.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.lorvitec.Book2.utils.Common;

/**
 * A abstracted bookmarks content provider.
 * 
 */
public class ZircoBookmarksContentProvider extends ContentProvider {

	/**
	 * Only the collection URI bookmarks supports insert, update and delete. The single-row URI
	 * bookmarks/# works only for query and getType. Any other URI throws IllegalArgumentException.
	 */
	private static final UriMatcher uriMatcher;

	private BookmarksDbHelper dbHelper;
	private SQLiteDatabase database;
	private Context context;

	private static final int GOOGLE_MOBILE_BOOKMARKS = 1;
	private static final int GOOGLE_MOBILE_BOOKMARK = 2;

	/**
	 * Initialize UriMatcher for content provider URIs.
	 */
	static {
		// NO_MATCH sends unknown URIs to the default branches, which throw.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(Common.bookmarksAuthority, "bookmarks",
				GOOGLE_MOBILE_BOOKMARKS);
		uriMatcher.addURI(Common.bookmarksAuthority, "bookmarks/#",
				GOOGLE_MOBILE_BOOKMARK);
	}

	/**
	 * Provide an android database helper to manage the private
	 * bookmarks database.
	 */
	private static class BookmarksDbHelper extends SQLiteOpenHelper {

		public BookmarksDbHelper(Context context) {
			// Schema version 1. onUpgrade does nothing, so raising this number leaves existing
			// tables unchanged.
			super(context, "bookmarks.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// AUTOINCREMENT keeps ids from being reused after deletes. Ids start at 1.
			String sql = "CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, visits INTEGER, date LONG, created LONG, bookmark INTEGER, favicon BLOB DEFAULT NULL);";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}

	/**
	 * On create.
	 * 
	 * @return true
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		context = getContext();
		dbHelper = new BookmarksDbHelper(context);
		// This connection is opened once here and shared by every operation below.
		database = dbHelper.getWritableDatabase();
		return true;
	}

	/**
	 * Delete.
	 * 
	 * @param uri
	 *            the uri
	 * @param selection
	 *            the selection
	 * @param selectionArgs
	 *            the selection args
	 * @return the int
	 * @see
	 *      android.content.ContentProvider#delete(android.net.Uri,
	 *      java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int deleteCount = 0;
		switch (uriMatcher.match(uri)) {

		case GOOGLE_MOBILE_BOOKMARKS:
			deleteCount = database.delete("bookmarks", selection,
					selectionArgs);
			// Observers are notified only when at least one row was deleted.
			if (deleteCount > 0) {
				context.getContentResolver().notifyChange(uri, null);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return deleteCount;
	}

	/**
	 * Gets the type.
	 * 
	 * @param uri
	 *            the uri
	 * @return the type
	 * @see
	 *      android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
		String contentType = "";
		switch (uriMatcher.match(uri)) {
		case GOOGLE_MOBILE_BOOKMARKS:
			contentType = "vnd.android.cursor.dir/vnd.vee.weave";
			break;
		case GOOGLE_MOBILE_BOOKMARK:
			contentType = "vnd.android.cursor.item/vnd.vee.weave";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return contentType;
	}

	/**
	 * Insert.
	 * 
	 * @param uri
	 *            the uri
	 * @param values
	 *            the values
	 * @return the uri
	 * @see
	 *      android.content.ContentProvider#insert(android.net.Uri,
	 *      android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowID;
		Uri insertedRow = null;
		switch (uriMatcher.match(uri)) {

		case GOOGLE_MOBILE_BOOKMARKS:
			rowID = database.insert("bookmarks", null, values);
			// SQLiteDatabase.insert returns -1 on failure. Row ids are always 1 or more, so any
			// value of 0 or less is treated as a failure.
			if (rowID > 0) {
				insertedRow = ContentUris.withAppendedId(Bookmarks.CONTENT_URI,
						rowID);
				// The notification goes to the new row's URI, not to the request URI.
				context.getContentResolver()
						.notifyChange(insertedRow, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return insertedRow;
	}

	/**
	 * Query.
	 * 
	 * @param uri
	 *            the uri
	 * @param projection
	 *            the projection
	 * @param selection
	 *            the selection
	 * @param selectionArgs
	 *            the selection args
	 * @param sortOrder
	 *            the sort order
	 * @return the cursor
	 * @see
	 *      android.content.ContentProvider#query(android.net.Uri,
	 *      java.lang.String[], java.lang.String, java.lang.String[],
	 *      java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();

		// Apply the given URI.
		switch (uriMatcher.match(uri)) {

		case GOOGLE_MOBILE_BOOKMARKS:
			qBuilder.setTables("bookmarks");
			break;
		case GOOGLE_MOBILE_BOOKMARK:
			qBuilder.setTables("bookmarks");
			// Segment 1 is the numeric part matched by #. For bookmarks/42 the segments are
			// bookmarks and 42, which adds _id = 42 to the caller's selection.
			qBuilder.appendWhere("_id = " + uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		cursor = qBuilder.query(database, projection, selection, selectionArgs,
				null, null, sortOrder);
		// The cursor is registered on the request URI so changes announced there can trigger a
		// requery.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/**
	 * Update.
	 * 
	 * @param uri
	 *            the uri
	 * @param values
	 *            the values
	 * @param selection
	 *            the selection
	 * @param selectionArgs
	 *            the selection args
	 * @return the int
	 * @see
	 *      android.content.ContentProvider#update(android.net.Uri,
	 *      android.content.ContentValues, java.lang.String,
	 *      java.lang.String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int updateCount = 0;
		switch (uriMatcher.match(uri)) {

		case GOOGLE_MOBILE_BOOKMARKS:
			updateCount = database.update("bookmarks", values,
					selection, selectionArgs);
			// Observers are notified only when at least one row changed.
			if (updateCount > 0) {
				context.getContentResolver().notifyChange(uri, null);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return updateCount;
	}
}
