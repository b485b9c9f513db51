/*
 * Grid or list adapter that draws each DownloadEntry as a tile. The icon comes from the entry's
 * path, the background from the skin saved in default SharedPreferences, and the title from
 * getMimeType. Row views are reused through a view holder kept in the view tag. If no drawable
 * matches the path, the fox drawable is shown, then replaced by a cached PNG if one exists.
 * Otherwise a background download starts, and its completion calls notifyDataSetChanged so getView
 * runs again and picks up the file.
 */
package com.lorvitec.skin;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvitec.browser.DownloadEntry;
import com.lorvitec.utils.BackgroundImageDownloader;
import com.lorvitec.utils.BrowserConfig;
import com.lorvitec.utils.ResourceUtils;

import java.io.File;
import java.util.ArrayList;

public class BookItemAdapter extends BaseAdapter 
{
	private ArrayList<DownloadEntry> items;
	private Context context;
	
	public BookItemAdapter(Context context, ArrayList<DownloadEntry> items)
	{
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() 
	{
		return items.size();
	}

	@Override
	public Object getItem(int arg) 
	{
		return items.get(arg);
	}

	@Override
	public long getItemId(int arg) 
	{
		return arg;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		String packageName = context.getPackageName();
		// get skin about info from preferences
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		// Preferences are read again on every getView call, so a skin change shows on the next
		// redraw without rebuilding the adapter.
		String skin = p.getString("SkinName", "default");
		String type = p.getString("SkinType", "internal");
		
		if(convertView == null)
		{
			holder = new BookViewHolder();
			
			// inflate the item layout
			convertView = LayoutInflater.from(context).inflate(ResourceUtils.getResourceId("layout", "browser_item_new", packageName), null);
			
			// findView
			holder.backgroundLayout = (RelativeLayout)convertView.findViewById(ResourceUtils.getResourceId("id", "browser_rlBack", packageName));
			holder.titleView = (TextView)convertView.findViewById(ResourceUtils.getResourceId("id", "browser_tvTitle", packageName));
			holder.iconView = (ImageView)convertView.findViewById(ResourceUtils.getResourceId("id", "browser_ivIcon", packageName));
		}
		else
		{
			holder = (BookViewHolder)convertView.getTag();
		}
		if (items.get(position).getPath().equals("miui")) {
			System.out.println("hahahahahahaha");
		}
		
		// a missing drawable resource surfaces as a NullPointerException when unboxed
		try {
			holder.iconView.setImageResource(ResourceUtils.getResourceId("drawable", "browser_bg_" + items.get(position).getPath(), packageName));
		} catch (NullPointerException e) {
			e.printStackTrace();
			// The fox drawable is set first so the tile has an icon even when neither a cached
			// file nor a download succeeds.
			holder.iconView.setImageResource(ResourceUtils.getResourceId("drawable", "browser_bg_fox", packageName));
			// For path "news" this looks for linkIconsDir/browser_bg_news.png, the same name the
			// drawable lookup used with a ".png" suffix.
			File file = new File(BrowserConfig.linkIconsDir + File.separator + "browser_bg" + "_" + items.get(position).getPath() + ".png");
			if (file.exists()) {
				holder.iconView.setImageBitmap(BitmapFactory.decodeFile(BrowserConfig.linkIconsDir + File.separator + "browser_bg" + "_" + items.get(position).getPath() + ".png"));
			} else {
				ImageDownloadTask task = new ImageDownloadTask(context);
				// A task starts on each bind that finds no file, so scrolling a missing icon back
				// into view starts another download.
				task.execute(new String[]{items.get(position).getPath()});
			}
		}
		
		// set information
		if(type.equals("internal"))
		{
			holder.backgroundLayout.setBackgroundResource(ResourceUtils.getResourceId("drawable", "browser_bg_cubes_" + skin, packageName));
		}
		else
		{
			holder.backgroundLayout.setBackgroundDrawable(Drawable.createFromPath(BrowserConfig.skinsDir + File.separator + skin + File.separator + "browser_bg_cubes" + "_" + skin + ".png"));
		}
		holder.titleView.setTextColor(Color.BLACK);
		holder.titleView.setText(items.get(position).getMimeType());
		
		convertView.setTag(holder);
		
		return convertView;
	}
	
	/**
	 * One holder field is reassigned on every getView call, so it is valid only within the call
	 * that set it.
	 */
	private BookViewHolder holder;
	private class BookViewHolder
	{
		RelativeLayout backgroundLayout;
		TextView titleView;
		ImageView iconView;
	}
	class ImageDownloadTask extends BackgroundImageDownloader {
		public ImageDownloadTask(Context context) {
			super(context);
		}
		@Override
		protected void onPostExecute(Object result){
			// The Boolean result is not checked; the list refreshes whether or not the download
			// succeeded.
			onImageDownloaded((Boolean)result);
		}
		protected void onImageDownloaded(Boolean result) {
			BookItemAdapter.this.notifyDataSetChanged();
		}
	}
}
