package com.lorvitec.ui.activities;

import android.os.Bundle;

import com.lorvitec.browser.ui.DownloadsAdapter;
import com.lorvitec.cache.CacheManager2;
import com.lorvitec.ui.activities.base.BaseListActivity;

/** The browser's own downloads, as CacheManager2 keeps them. */
public class DownloadsListActivity extends BaseListActivity {

	private DownloadsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new DownloadsAdapter(this, CacheManager2.getInstance().getTasks());
		setListAdapter(adapter);
	}

	public void removeDownload(int position) {
		CacheManager2.getInstance().removeTask(position);
		adapter.notifyDataSetChanged();
	}
}
