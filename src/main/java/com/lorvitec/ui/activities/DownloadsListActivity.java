/*
 * Shows CacheManager's download list and removes entries from it by position, refreshing the
 * adapter after each removal.
 */
package com.lorvitec.ui.activities;

import android.os.Bundle;

import com.lorvitec.browser.ui.DownloadsAdapter;
import com.lorvitec.cache.CacheManager;
import com.lorvitec.ui.activities.base.BaseListActivity;

/**
 * The browser's own downloads (CacheManager's tasks), shown by DownloadsAdapter.
 */
public class DownloadsListActivity extends BaseListActivity {

	private DownloadsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new DownloadsAdapter(this, CacheManager.getInstance().getTasks());
		setListAdapter(adapter);
	}

	public void removeDownload(int position) {
		// position indexes CacheManager's current task list; an index outside it throws there.
		CacheManager.getInstance().removeTask(position);
		adapter.notifyDataSetChanged();
	}
}
