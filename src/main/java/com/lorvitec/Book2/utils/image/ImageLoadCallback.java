/*
 * Receives a downloaded drawable on the main thread, with its view and URL.
 */
package com.lorvitec.Book2.utils.image;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public interface ImageLoadCallback {
	void onImageLoaded(ImageView view, Drawable bitmap, String url);
}
