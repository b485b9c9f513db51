package com.lorvitec.browser.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** One history row: the page, whether it is bookmarked, and its favicon (PNG bytes or null). */
public class HistoryItem {
	private long id;
	private String title;
	private String url;
	private boolean bookmark;
	private byte[] favicon;

	public HistoryItem(long id, String title, String url, boolean bookmark, byte[] favicon) {
		this.id = id;
		this.title = title;
		this.url = url;
		this.bookmark = bookmark;
		this.favicon = favicon;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public boolean isBookmark() {
		return bookmark;
	}

	public Bitmap getFavicon() {
		return favicon == null ? null : BitmapFactory.decodeByteArray(favicon, 0, favicon.length);
	}
}
