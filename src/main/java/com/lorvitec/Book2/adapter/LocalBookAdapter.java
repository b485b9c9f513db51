/*
 * Binds a list of book maps to rows, showing either a bundled cover with a fixed downloaded label,
 * or a remotely loaded cover plus download progress read from the shared
 * AppConfig.nameToDownloadMap. The constructor calls loadItems, which clears that shared map and
 * refills it from every DownloadDao record, so rows reflect the database as it was at
 * construction. getView stores the current row's holder in the public holder field before calling
 * updateProgress, which writes through that field, so updateProgress only targets the intended row
 * when called from inside getView.
 */
package com.lorvitec.Book2.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lib.ImageLoader;
import com.lorvitec.Book2.b.DownloadDao;
import com.lorvitec.Book2.utils.ResourceUtils;
import com.lorvitec.download.DownloadItem;
import com.lorvitec.download.DownloadProgress;
import com.lorvitec.utils.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// asset 本地小说列表适配器
public class LocalBookAdapter extends BaseAdapter {

	public LocalBookViewHolder holder;
	/**
	 * Each map needs a "path" String and an "ItemImage" value: an Integer drawable id when the
	 * path contains "localbook", a URL String otherwise. Non-local rows also need an Integer
	 * "bookCostDetail".
	 */
	private ArrayList<HashMap<String, Object>> itemData = null;
	private Context context;
	private int itemLayout;
	private DownloadDao bookDatabase;
	private List<DownloadItem> downloadTasks;
	
	static class LocalBookViewHolder {
		public ImageView cover;
		public TextView progress;
		public TextView tag;
	}

	public LocalBookAdapter(Context ctx, ArrayList<HashMap<String, Object>> items, int itemLayout) {
		this.context = ctx;
		this.itemData = items;
		this.itemLayout = itemLayout;
		loadItems();
	}

	@Override
	public int getCount() {
		return itemData.size();
	}

	@Override
	public Object getItem(int position) {
		return itemData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * View ids are looked up by name at runtime, so the inflated layout must define all three ids
	 * or the matching field ends up null.
	 */
	public LocalBookViewHolder createHolder(View convertView) {
		LocalBookViewHolder holder = new LocalBookViewHolder();

		holder.cover = (ImageView) convertView.findViewById(
				ResourceUtils.getResourceId("id", "bookbrowser_ItemImage", context.getPackageName()).intValue());
		holder.tag = (TextView) convertView
				.findViewById(ResourceUtils.getResourceId("id", "bookbrowser_tag", context.getPackageName()).intValue());
		holder.progress = (TextView) convertView.findViewById(
				ResourceUtils.getResourceId("id", "bookbrowser_process", context.getPackageName()).intValue());
		return holder;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 自定义视图
		LayoutInflater inflater = LayoutInflater.from(context);
		// A new row view is inflated and given a fresh holder; a recycled one reuses the holder
		// stored by setTag at the end of this method.
		if (convertView == null) {
			convertView = inflater.inflate(
					ResourceUtils.getResourceId("layout", "bookbrowser_booklist_item", context.getPackageName())
							.intValue(),
					null);

			holder = createHolder(convertView);
		} else {
			holder = (LocalBookViewHolder) convertView.getTag();
		}

		String bookCoverPath = (String) itemData.get(position).get("path");
		// Paths containing "localbook" are bundled books: the cover comes from a drawable id and
		// the badge always shows 已下载, whatever the download map holds.
		if (bookCoverPath.contains("localbook")) {
			holder.progress.setVisibility(View.GONE);
			holder.tag.setText("");
			// 添加图像资源的ID
			holder.cover.setImageResource((Integer) itemData.get(position).get("ItemImage"));
			holder.tag.setVisibility(View.GONE);
			holder.progress.setVisibility(View.VISIBLE);
			holder.progress.setText("已下载");
			holder.progress.setBackgroundResource(context.getResources()
					.getIdentifier("bookbrowser_downover", "drawable", context.getPackageName()));
		} else {
			ImageLoader imageLoader = new ImageLoader(holder.cover);
			// The same URL string used for the cover later becomes the source of the download key
			// in updateProgress.
			holder.cover.setTag(itemData.get(position).get("ItemImage"));
			Log.d("bookbrowser", String.valueOf(itemData.get(position).get("ItemImage")));
			imageLoader.load((String) itemData.get(position).get("ItemImage"), true, true, 0,
					com.lorvitec.utils.ResourceUtils.getResourceId("drawable", "browser_pic_bg", context.getPackageName()).intValue());

			// Only bookCostDetail 3 shows the tag view and 0 to 2 hide it; any other value leaves
			// the tag's visibility as the recycled view had it.
			switch (((Integer) itemData.get(position).get("bookCostDetail")).intValue()) {
			case 0:
				holder.tag.setVisibility(View.GONE);
				break;
			case 1:
				holder.tag.setVisibility(View.GONE);
				break;
			case 2:
				holder.tag.setVisibility(View.GONE);
				break;
			case 3:
				holder.tag.setVisibility(View.VISIBLE);
				break;

			}
			holder.progress.setVisibility(View.VISIBLE);
			updateProgress((String) itemData.get(position).get("ItemImage"));
		}
		// The tag is set on both paths, so a recycled view always carries its holder.
		convertView.setTag(holder);
		return convertView;

	}

	/**
	 * Builds the key by swapping the URL's extension for ".txt", e.g. .../b12.jpg becomes
	 * .../b12.txt; a URL without a dot makes substring throw. No entry hides the badge, a percent
	 * outside 0 to 100 returns leaving it as it was, and only statuses 1, 3, 4 and 6 change its
	 * text and background.
	 */
	public void updateProgress(String downloadUrl) {
		// 去掉后缀
		String nameHash = downloadUrl.substring(0, downloadUrl.lastIndexOf("."));
		downloadUrl = nameHash + ".txt";
		if (AppConfig.nameToDownloadMap.containsKey(downloadUrl)) {
			DownloadProgress dp = AppConfig.nameToDownloadMap.get(downloadUrl);
			if (dp.getPercent() < 0 || dp.getPercent() > 100) {
				return;
			}
			switch (dp.status) {
			case 1:
				holder.progress.setVisibility(View.VISIBLE);
				holder.progress.setText("已下载");
				holder.progress.setBackgroundResource(context.getResources()
						.getIdentifier("bookbrowser_downover", "drawable", context.getPackageName()));
				break;
			case 3:
				holder.progress.setVisibility(View.VISIBLE);
				holder.progress.setBackgroundResource(context.getResources()
						.getIdentifier("browser_ongoing", "drawable", context.getPackageName()));
				holder.progress.setText(dp.getPercent() + "%");
				break;
			case 4:
				holder.progress.setVisibility(View.VISIBLE);
				holder.progress.setBackgroundResource(context.getResources()
						.getIdentifier("browser_onpause", "drawable", context.getPackageName()));
				holder.progress.setText(dp.getPercent() + "%");
				break;
			case 6:
				holder.progress.setVisibility(View.VISIBLE);
				holder.progress.setBackgroundResource(context.getResources()
						.getIdentifier("browser_onpause", "drawable", context.getPackageName()));
				holder.progress.setText(dp.getPercent() + "%");
				break;
			}
		} else {
			holder.progress.setVisibility(View.GONE);
		}
	}

	/**
	 * Clearing first drops every entry other code put in the shared map, including those
	 * NovelListAdapter adds; a null or empty query result leaves the map empty.
	 */
	public void loadItems() {
		AppConfig.nameToDownloadMap.clear();
		bookDatabase = DownloadDao.getInstance(context);
		downloadTasks = bookDatabase.queryAll();
		if (downloadTasks == null || downloadTasks.size() <= 0) {
			return;
		}
		for (DownloadItem downloadItem : downloadTasks) {
			putDownloadState(downloadItem);
		}
	}

	/**
	 * The percent uses integer arithmetic, e.g. 250 downloaded of 1000 gives 25; a size of 0 skips
	 * setPercent to avoid dividing by zero. Entries are keyed by URL, so a later record with the
	 * same URL replaces an earlier one.
	 */
	public void putDownloadState(DownloadItem downloadItem) {
		DownloadProgress downloadProgress = new DownloadProgress();
		downloadProgress.setStatus(downloadItem.getStatus());
		downloadProgress.setDownloadedBytes(downloadItem.getSize());
		downloadProgress.setErrorCode(downloadItem.getDownloadedSize());
		if (downloadItem.getSize() != 0) {
			downloadProgress.setPercent(downloadItem.getDownloadedSize() * 100 / downloadItem.getSize());
		}
		downloadProgress.setFileSize(downloadItem.getSize());
		downloadProgress.setUrl(downloadItem.getUrl());
		AppConfig.nameToDownloadMap.put(downloadItem.getUrl(), downloadProgress);
	}

}
