/*
 * Uses BrowserProvider through the app's ContentResolver at Bookmarks.CONTENT_URI. The insert
 * helper writes a row with a bookmark flag, and title reads one row back by its URI. One test
 * covers insert, query, update and delete. The other checks queryBookmarks, which returns only
 * bookmarked rows whose title or URL matches, first with the internal database type and then with
 * the stock type.
 */
package com.lorvitec.providers;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

@RunWith(RobolectricTestRunner.class)
public class BookmarksProviderTest {
	private ContentResolver resolver;

	@Before
	public void setUp() {
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	@After
	public void tearDown() {
		// A test may switch the database type; restoring INTERNAL keeps the next test on the
		// internal store.
		BrowserProvider.setDatabaseType(BrowserProvider.DatabaseType.INTERNAL);
	}

	private Uri insert(String title, String url, int visits, int bookmark) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("url", url);
		values.put("visits", visits);
		values.put("bookmark", bookmark);
		return resolver.insert(Bookmarks.CONTENT_URI, values);
	}

	private String title(Uri uri) {
		Cursor c = resolver.query(uri, new String[] { "title" }, null, null, null);
		// A missing row gives null, which is how a deleted row is detected.
		String title = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return title;
	}

	@Test
	public void insertQueryUpdateDelete() {
		Uri first = insert("Books", "http://books.example/", 1, 1);
		Uri second = insert("News", "http://news.example/", 2, 0);
		// Stripping the trailing numeric id from an inserted row's URI must give back the
		// collection URI.
		assertEquals(Bookmarks.CONTENT_URI, Uri.parse(first.toString().replaceAll("/\\d+$", "")));
		assertEquals("News", title(second));

		ContentValues values = new ContentValues();
		values.put("title", "Library");
		// Updating by url through the collection URI changes one row and leaves the other row's
		// title alone.
		assertEquals(1, resolver.update(Bookmarks.CONTENT_URI, values, "url = ?",
				new String[] { "http://books.example/" }));
		assertEquals("Library", title(first));
		assertEquals("News", title(second));

		assertEquals(1, resolver.delete(Bookmarks.CONTENT_URI, "_id = ?",
				new String[] { String.valueOf(ContentUris.parseId(second)) }));
		assertNull(title(second));
		Cursor all = resolver.query(Bookmarks.CONTENT_URI, null, null, null, null);
		assertEquals(1, all.getCount());
		all.close();
		// Deleting through a single row's URI throws IllegalArgumentException, while the
		// collection URI with a selection deletes.
		try {
			resolver.delete(first, null, null);
			fail("a single row is not deleted through its own URI");
		} catch (IllegalArgumentException expected) {
		}
	}

	private String urls(Cursor c) {
		StringBuilder urls = new StringBuilder();
		while (c.moveToNext()) {
			// Each suggestion row must carry a positive _id and is rendered as title=url, joined
			// by spaces.
			assertTrue(c.getLong(c.getColumnIndexOrThrow("_id")) > 0);
			urls.append(c.getString(c.getColumnIndexOrThrow("URL_SUGGESTION_TITLE"))).append('=')
					.append(c.getString(c.getColumnIndexOrThrow("URL_SUGGESTION_URL"))).append(' ');
		}
		c.close();
		return urls.toString().trim();
	}

	@Test
	public void queryBookmarksMatchesTitleOrUrlOfBookmarksOnly() {
		insert("Books", "http://books.example/", 1, 1);
		insert("Store", "http://store.example/books", 5, 1);
		insert("Music", "http://music.example/", 3, 1);
		insert("Books history", "http://books.example/old", 9, 0);

		// Store, Music, Books follows their visits of 5, 3 and 1. The history row is left out even
		// though its title matches, because its bookmark flag is 0.
		assertEquals("Store=http://store.example/books Music=http://music.example/ Books=http://books.example/",
				urls(BrowserProvider.queryBookmarks(resolver, null, false)));
		assertEquals("Store=http://store.example/books Books=http://books.example/",
				urls(BrowserProvider.queryBookmarks(resolver, "books", false)));
		// No system browser provider here: the stock type reads the app's own store.
		BrowserProvider.setDatabaseType(BrowserProvider.DatabaseType.STOCK);
		assertEquals("Music=http://music.example/", urls(BrowserProvider.queryBookmarks(resolver, "mus", false)));
	}
}
