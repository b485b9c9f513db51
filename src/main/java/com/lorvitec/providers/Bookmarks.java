package com.lorvitec.providers;

import android.net.Uri;

import com.lorvitec.Book2.utils.Common;

/**
 * URI of the bookmarks and history rows that ZircoBookmarksContentProvider serves.
 */
public class Bookmarks {

	public static final Uri CONTENT_URI = Uri.parse("content://" + Common.bookmarksAuthority + "/bookmarks");
}
