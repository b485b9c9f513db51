package com.image;

import android.widget.ImageView;

/** Stand-in for the outside image loader under the name NovelAdapter calls: com.lib.ImageLoader. */
public class ImageLoader extends com.lib.ImageLoader {

	public ImageLoader(ImageView imageView) {
		super(imageView);
	}
}
