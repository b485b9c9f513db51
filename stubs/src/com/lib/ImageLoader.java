package com.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside image loader that the book store calls as com.lib.ImageLoader: loads
 * an image URL into its ImageView off the main thread. The two cache flags and the size argument are taken and not
 * used: each call fetches the image.
 */
public class ImageLoader {

	private static final ExecutorService pool = Executors.newFixedThreadPool(3);
	/** The URL each view last asked for, so a recycled row keeps only its latest image. */
	private static final Map<ImageView, String> requests = new WeakHashMap<ImageView, String>();

	private final ImageView imageView;

	public ImageLoader(ImageView imageView) {
		this.imageView = imageView;
	}

	public void load(String url, boolean memoryCache, boolean diskCache) {
		load(url, memoryCache, diskCache, 0, 0);
	}

	/** Shows {@code placeholderResId} (if not 0) until the image has come. */
	public void load(final String url, boolean memoryCache, boolean diskCache, int size,
			int placeholderResId) {
		if (placeholderResId != 0) {
			imageView.setImageResource(placeholderResId);
		}
		synchronized (requests) {
			requests.put(imageView, url);
		}
		if (url == null || url.length() == 0) {
			return;
		}
		pool.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = fetch(url);
				if (bitmap == null) {
					return;
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						synchronized (requests) {
							if (!url.equals(requests.get(imageView))) {
								return;
							}
						}
						imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	private static Bitmap fetch(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
