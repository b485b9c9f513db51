package com.a;

import android.widget.ImageView;

import com.lib.ImageLoader;

/**
 * Stand-in for the outside image loader under the obfuscated name the book store calls:
 * com.lib.ImageLoader, with load named a.
 */
public class a_2 extends ImageLoader {

	public a_2(ImageView imageView) {
		super(imageView);
	}

	/** load */
	public void a(String url, boolean memoryCache, boolean diskCache, int size, int placeholderResId) {
		load(url, memoryCache, diskCache, size, placeholderResId);
	}
}
