package com.lorvitec.ui.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;

import com.lorvitec.providers.Bookmarks;

import java.io.ByteArrayOutputStream;

/**
 * Stores a page's favicon, as PNG, in the bookmark and history rows of the page's address or of
 * the address first asked for.
 */
public class FaviconSaver implements Runnable {

	private Context context;
	private String url;
	private String originalUrl;
	private Bitmap favicon;

	public FaviconSaver(Context context, String url, String originalUrl, Bitmap favicon) {
		this.context = context;
		this.url = url != null ? url : originalUrl;
		this.originalUrl = originalUrl != null ? originalUrl : url;
		this.favicon = favicon;
	}

	@Override
	public void run() {
		if (url == null || favicon == null) {
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		favicon.compress(Bitmap.CompressFormat.PNG, 100, out);
		ContentValues values = new ContentValues();
		values.put("favicon", out.toByteArray());
		context.getContentResolver().update(Bookmarks.CONTENT_URI, values, "url = ? OR url = ?",
				new String[] { url, originalUrl });
	}
}
