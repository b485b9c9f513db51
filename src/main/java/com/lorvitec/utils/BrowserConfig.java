package com.lorvitec.utils;

import com.lorvitec.browser.DownloadEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The browser's link grid state and its folders of downloaded link icons and skins. */
public class BrowserConfig {

	/** Links picked in WebsiteActivity, waiting to be added to the grid. */
	public static ArrayList<DownloadEntry> bookmarkList = new ArrayList<DownloadEntry>();
	/** Links already on the grid, by URL. */
	public static Map<String, DownloadEntry> cachedItems = new HashMap<String, DownloadEntry>();
	/** Holds browser_bg_<icon>.png. */
	public static String linkIconsDir;
	/** Holds <skin>/browser_bg_cubes_<skin>.png and <skin>/browser_skin_preview_<skin>.jpg. */
	public static String skinsDir;
}
