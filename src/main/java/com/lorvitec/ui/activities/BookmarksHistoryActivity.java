/*
 * Tab screen with a bookmarks tab and a history tab, each running its own list activity inside the
 * TabHost. Tab labels are resource ids looked up by name at runtime.
 */
package com.lorvitec.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.lorvitec.ui.activities.base.BaseTabActivity;
import com.lorvitec.utils.ResourceUtils;

/**
 * Two tabs: the bookmarks and the history. The address picked in either is this screen's result.
 */
public class BookmarksHistoryActivity extends BaseTabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String packageName = getPackageName();
		TabHost tabHost = getTabHost();
		// BookmarksListActivity.returnUrl sets its result on this parent when it runs inside it,
		// so the picked address leaves through this screen.
		tabHost.addTab(tabHost.newTabSpec("bookmarks")
				.setIndicator(getString(ResourceUtils.getResourceId("string", "browser_screen_TabBookmarks", packageName)))
				.setContent(new Intent(this, BookmarksListActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("history")
				.setIndicator(getString(ResourceUtils.getResourceId("string", "browser_screen_TabHistory", packageName)))
				.setContent(new Intent(this, HistoryListActivity.class)));
	}
}
