/*
 * Binds bookmark rows from a cursor: SimpleCursorAdapter fills the mapped columns, then the
 * favicon blob is drawn at a fixed square size into the thumbnail, or a default icon is shown when
 * the blob is null.
 */
package com.lorvitec.browser.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.lorvitec.utils.ResourceUtils;

public class BookmarkCursorAdapter extends SimpleCursorAdapter {	 
    private int iconSize;
    private Context context;
 
	public BookmarkCursorAdapter(Context context, int layout, Cursor cursor,       
		String[] from, int[] to, int iconSize) {
	      super(context, layout, cursor, from, to);
	      this.iconSize = iconSize;      
	      this.context = context;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		String packageName = context.getPackageName();
		View v = super.getView(position, convertView, parent);
		ImageView iv = (ImageView)v.findViewById(ResourceUtils.getResourceId("id", "browser_BookmarkRow_Thumbnail", packageName));
		// super.getView has already moved the cursor to position, so this blob belongs to the row
		// just bound.
		byte[] img = getCursor().getBlob(getCursor().getColumnIndex("favicon"));

		if(img != null){
			Bitmap bm = BitmapFactory.decodeByteArray(img,0,img.length);
			BitmapDrawable drawable = new BitmapDrawable(bm);
			/* Scale the thumbnail so it is a bit mode visible */
			Bitmap srcBM = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_4444);
			Canvas bmpCanvas = new Canvas(srcBM);
			// These bounds stretch the decoded icon over the whole new bitmap, e.g. a 16x16
			// favicon fills 48x48 when iconSize is 48.
			drawable.setBounds(0,0,iconSize, iconSize);
			drawable.draw(bmpCanvas);
			iv.setImageBitmap(srcBM);			
		}
		else{
			// Set explicitly because a recycled row may still show an earlier row's favicon.
			iv.setImageResource(ResourceUtils.getResourceId("drawable", "browser_fav_icn_unknown", packageName));
		}
		return v;
		
	}
	
}
