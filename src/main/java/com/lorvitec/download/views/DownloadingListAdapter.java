/*
 * Adapter for active downloads. Each bind records the item URL's row position in positions, draws
 * the item from its stored sizes and then, if statusMap holds a DownloadProgress for that URL,
 * draws over it with the live progress. Both maps are public and keyed by URL; this class only
 * writes positions and only reads statusMap.
 */
package com.lorvitec.download.views;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.lorvitec.download.CachedListAdapter;
import com.lorvitec.download.DownloadItem;
import com.lorvitec.download.DownloadProgress;
import com.lorvitec.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadingListAdapter extends CachedListAdapter<DownloadItem> {
	private Context activityContext;

	public DownloadingListAdapter(Context context, ArrayList<DownloadItem> items) {
		super(context, items);
		this.activityContext = context;
		positions = new HashMap<String, Integer>();
		statusMap = new HashMap<String, DownloadProgress>();
	}

	@Override
	public void bindView(View view, Context context, int position, DownloadItem item, boolean isSelected) {
		if (item != null) {
			DownloadingItemView itemView = (DownloadingItemView) view;
			// Entries are only added or overwritten, never removed, so a URL keeps the last
			// position it was bound at.
			positions.put(item.getUrl(), position);
			Log.d("hhhhhhhhhhhhhhh", item.getUrl());
			itemView.updateTask(item);
			// updateStatus runs after updateTask, so a stored live progress overrides the percent
			// computed from the item's sizes.
			if (statusMap.get(item.getUrl()) != null) {
				itemView.updateStatus(statusMap.get(item.getUrl()));
			} 
			LogUtils.debug(true, "DownloadingListAdapter", "bindView");
		}
	}

	@Override
	public View newView(final View view, final DownloadItem item) {
		return new DownloadingItemView(activityContext);
	}

	public HashMap<String, Integer> positions;
	public HashMap<String, DownloadProgress> statusMap;
}
