package com.lorvitec.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.lorvitec.Book2.utils.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads the link icon browser_bg_<name>.png from the book server's upload folder into
 * BrowserConfig.linkIconsDir; the result is Boolean.TRUE once the file is there. Each name is
 * fetched once a run: a repeated request is cancelled, so the callers, which rebind their rows
 * after every download, do not ask for it again and again.
 */
public class BackgroundImageDownloader extends AsyncTask<String, Void, Object> {

	private static final Set<String> requested = Collections.synchronizedSet(new HashSet<String>());

	protected Context context;

	public BackgroundImageDownloader(Context context) {
		this.context = context;
	}

	@Override
	protected Object doInBackground(String... names) {
		String fileName = "browser_bg_" + names[0] + ".png";
		if (!requested.add(fileName)) {
			cancel(false);
			return Boolean.FALSE;
		}
		File file = new File(BrowserConfig.linkIconsDir, fileName);
		File part = new File(BrowserConfig.linkIconsDir, fileName + ".part");
		HttpURLConnection connection = null;
		try {
			file.getParentFile().mkdirs();
			connection = (HttpURLConnection) new URL(Common.uploadBaseUrl + fileName).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return Boolean.FALSE;
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			return Boolean.valueOf(part.renameTo(file));
		} catch (Exception e) {
			e.printStackTrace();
			part.delete();
			return Boolean.FALSE;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
