package com.lorvitec.utils;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.lorvitec.download.DownloadProgress;
import com.privaria.platform.domain.go.Novel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State the whole app shares. The paths are set at start-up from the package name; the download
 * maps are keyed by the download URL (a book's srcUrl).
 */
public class AppConfig {

	/** Night mode overlay, kept across activities. */
	public static boolean nightMode;
	public static View floatView;
	public static WindowManager windowManager;
	public static WindowManager.LayoutParams windowLayoutParams;

	/** Package name without dots. */
	public static String appDirName;
	/** Database file name. */
	public static String databaseName;
	/** Folder the books are downloaded to. */
	public static String novelCacheDir;
	/** Folder of the cached images. */
	public static String imageCacheDir;
	/** The appid from app_config.xml. */
	public static String currentUrl;

	/** The download service's intent. */
	public static Intent downloadServiceIntent;

	/** Browser tabs: the current one, its full-screen and opened-from-outside flags, its page. */
	public static int currentTab = 0;
	public static boolean[] fullScreenTabs = new boolean[10];
	public static boolean[] openedFromOutside = new boolean[10];
	public static List<Integer> tabHomePages = new ArrayList<Integer>();
	/** Home page index + 1 of the tab's home flipper. */
	public static int defaultHomePage = 1;
	public static Map<Integer, String> urlBarTexts = new HashMap<Integer, String>();
	public static List<Object> windowList = new ArrayList<Object>();
	/** Shows the home button. */
	public static boolean showHomeButton = true;

	/** Download state per URL: the progress record, the percent and the status flag. */
	public static Map<String, DownloadProgress> nameToDownloadMap = new HashMap<String, DownloadProgress>();
	public static Map<String, Integer> nameToIdMap = new HashMap<String, Integer>();
	public static Map<String, Integer> nameToFlagMap = new HashMap<String, Integer>();

	/** The books last listed by the recommended list and by the shake view. */
	public static List<Novel> novelList = new ArrayList<Novel>();
	public static List<Novel> novelListCopy = new ArrayList<Novel>();
}
