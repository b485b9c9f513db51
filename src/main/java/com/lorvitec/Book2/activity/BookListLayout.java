/*
 * Shows the user's shelf as a grid that mixes built-in books, copied from raw resources, with
 * downloaded .cfe/.cod files, and lets the user open, delete or control the download of each
 * entry. On creation, initPaths sets storage paths and server settings. LoadBooksTask then copies
 * built-in books off the main thread and indexes every .cfe/.cod file into the localbook table as
 * type 1 (built-in) or type 2 (downloaded). reloadBooks turns those rows into the bookItems maps
 * the grid adapter draws. Download progress arrives as status_change broadcasts, is written into
 * the shared AppConfig maps, and reaches the grid through updateHandler.
 */
package com.lorvitec.Book2.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitec.Book2.adapter.LocalBookAdapter;
import com.lorvitec.Book2.b.DownloadDao;
import com.lorvitec.Book2.db.LocalBookDbHelper;
import com.lorvitec.Book2.utils.ClickGuard;
import com.lorvitec.Book2.utils.Common;
import com.lorvitec.Book2.utils.ComByComparator;
import com.lorvitec.Book2.utils.NovelDownloader;
import com.lorvitec.Book2.utils.ResourceUtils;
import com.lorvitec.Book2.utils.UpdateCheckTask;
import com.lorvitec.download.DownloadItem;
import com.lorvitec.download.DownloadService;
import com.lorvitec.download.DownloadServiceManager;
import com.lorvitec.utils.ApkInstaller;
import com.lorvitec.utils.AppConfig;
import com.lorvitec.utils.LogUtils;
import com.lorvitec.utils.ShellUtils;
import com.lorvitec.utils.StorageUtils;
import com.privaria.platform.domain.go.Novel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class BookListLayout extends BaseActivity {
	private Context context;
	/**
	 * One map per shown book, with keys ItemImage, BookName, ItemTitle, ItemTitle1, LastImage,
	 * path, com and, for downloaded books, bookCostDetail; the click handlers use the grid
	 * position directly as an index into this list.
	 */
	private ArrayList<HashMap<String, Object>> bookItems = null;
	/**
	 * The systemsetting prefs, loaded lazily by initPaths, which keeps the per-install uuid here;
	 * the click handler also passes them to NovelDownloader.checkAndDownload.
	 */
	private SharedPreferences systemPrefs;
	private SimpleAdapter listAdapter = null;
	private GridView gridView;
	private LocalBookAdapter gridAdapter;
	/**
	 * Number of entries in bookbrowser_bookid, the built-in book codes; it is handed to
	 * LocalBookAdapter.
	 */
	private int bookCount;
	private LocalBookDbHelper bookDbHelper;
	private HashMap<String, Object> currentItem = null;
	private SharedPreferences markPrefs;
	protected ProgressDialog loadingDialog = null;
	private ProgressDialog progressDialog;
	private Intent readIntent;
	/**
	 * Searched by NovelDownloader.findNovelBySrcUrl when a tapped downloaded book has no tracked
	 * download.
	 */
	public static List<Novel> novels = null;
	private int[] iconIds = new int[3];
	/**
	 * Consulted by getBookStatus: a .txt URL present as a key here gives status 3.
	 */
	private Map<String, Novel> novelMap = new HashMap<String, Novel>();
	/**
	 * Store of download records, used to look up a book's download state and to remove its record
	 * when the book is deleted.
	 */
	private DownloadDao bookStore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		bookStore=DownloadDao.getInstance(context);
		// Counted from the same resource array that LoadBooksTask and reloadBooks read book codes
		// from.
		bookCount=getResources().getStringArray(ResourceUtils.getResourceId("array", "bookbrowser_bookid", context.getPackageName())).length;
		setContentView(buildContentView());
	
	}

	private View buildContentView() {
		String packageName = context.getPackageName();
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(com.lorvitec.utils.ResourceUtils.getResourceId("layout",
				"bookbrowser_bookcollection", packageName), null);

		ImageView ivBack = (ImageView) v.findViewById(context.getResources()
				.getIdentifier("iv_back", "id", packageName));
		ivBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				
			}
		});

		for (int i = 0; i < iconIds.length; i++) {
			iconIds[0] = ResourceUtils.getResourceId("drawable",
					"bookbrowser_reading", packageName);
			iconIds[1] = ResourceUtils.getResourceId("drawable",
					"bookbrowser_local", packageName);
			iconIds[2] = ResourceUtils.getResourceId("drawable",
					"bookbrowser_favourite", packageName);
		}
		// Must run before LoadBooksTask starts, because the copy and scan read
		// AppConfig.novelCacheDir, which initPaths sets.
		initPaths();
		String token = "";
		markPrefs = context.getSharedPreferences("mark", Context.MODE_PRIVATE);
		// Created before the task is started, since the task writes localbook rows through this
		// helper.
		bookDbHelper = new LocalBookDbHelper(context, "localbook");
		// onPostExecute runs on the main thread, which is busy with this method until onCreate
		// returns, so gridView below is already set when reloadBooks uses it.
		new LoadBooksTask().execute(token);// 复制小说
		
		new UpdateCheckTask(context, true).execute(new Context[]{context});
		gridView = (GridView) v.findViewById(ResourceUtils.getResourceId("id",
				"bookbrowser_GridView", packageName));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				ClickGuard.guard(context, view, new ClickGuard.ClickAction() {
					@Override
					public void performAction() {
						NovelDownloader.removeRecommend(context, "/upload/AAAGBQIAAwAAAQcAAAAEAAAFAAgJAQAABQAHAQAAAwYACQgA.jpg");
						// Built-in entries have a path containing localbook and open directly. For
						// other entries, ItemImage is a URL whose extension is swapped for .txt to
						// form the key used by the download maps; for example, .../p.jpg becomes
						// .../p.txt.
						if(((String) bookItems.get(position)
								.get("path")).contains("localbook")){
							readBook(position);
						}else{
							String imageResName=(String) bookItems.get(position).get("ItemImage");
							String cfeUrl=new StringBuilder(imageResName.substring(0, imageResName.lastIndexOf("."))).append(".txt").toString();
							// A tracked download is driven by its status, but only when
							// checkNetwork reports a connection; an untracked one is looked up
							// among novels by that URL and passed to NovelDownloader.
							if(AppConfig.nameToDownloadMap.containsKey(cfeUrl)){
								if(com.lorvitec.utils.ResourceUtils.checkNetwork(context, true)){
									handleDownloadAction(cfeUrl, position);
								}
							}else{
								Novel novel=NovelDownloader.findNovelBySrcUrl(novels, cfeUrl);
								if(novel!=null){
									NovelDownloader.checkAndDownload(context, systemPrefs, novel);
								}
							}
						}
					}

				});

			}

		});
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent,
					final View view, final int position, long id) {
				// Asks for confirmation before deleting; returning true consumes the long press,
				// so the item click listener does not also fire.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				TextView title = new TextView(context);
				title.setText("\t您确定删除“ "
						+ bookItems.get(position).get("ItemTitle") + " ”吗 ?");
				title.setTextSize(16);
				title.setTextColor(Color.WHITE);
				builder.setTitle("提示");
				builder.setView(title);
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Downloaded books also lose their stored download record and
								// their entries in the three AppConfig maps keyed by the .txt URL,
								// before the file itself is removed.
								if(!((String) bookItems
										.get(position)
										.get("path")).contains("localbook")){
									Adapter listAdapter = parent.getAdapter();
									String imageResName = (String) ((HashMap<String, Object>) listAdapter
											.getItem(position)).get("ItemImage");
									if(imageResName!=null&&imageResName.contains(".")){
										String cfeUrl=new StringBuilder(imageResName.substring(0, imageResName.lastIndexOf("."))).append(".txt").toString();
										bookStore.deleteByUrl(cfeUrl);
										if(AppConfig.nameToDownloadMap.containsKey(cfeUrl)){
											AppConfig.nameToDownloadMap.remove(cfeUrl);
										}
										if(AppConfig.nameToIdMap.containsKey(cfeUrl)){
											AppConfig.nameToIdMap.remove(cfeUrl);
										}
										if(AppConfig.nameToFlagMap.containsKey(cfeUrl)){
											AppConfig.nameToFlagMap.remove(cfeUrl);
										}
									}
									NovelDownloader.removeRecommend(context, imageResName);
								}
								// deleteBook reads bookItems.get(position), so it has to run
								// before the item is removed from the list.
								deleteBook(position);
								bookItems.remove(position);
								gridAdapter.notifyDataSetChanged();

							}
						});
				builder.setNegativeButton("取消", null);
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				
				return true;
			}

		});
		gridView.setCacheColorHint(Color.TRANSPARENT);
		gridView.setAlwaysDrawnWithCacheEnabled(true);
		return v;
	}

	/**
	 * Deletes the file on disk behind the item at position, choosing the folder by storage type
	 * the same way LoadBooksTask does. For type 0, a toast warns when external storage is
	 * unavailable, but the scan still goes on.
	 */
	private void deleteBook(int position) {
		String filePath = null;
		switch (StorageUtils.getStorageType(context)) {
		case 0:
			filePath = AppConfig.novelCacheDir;
			if (!DownloadServiceManager.isExternalStorageAvailable()) {
				Toast.makeText(
						context,
						context.getResources()
								.getString(
										com.lorvitec.utils.ResourceUtils
												.getResourceId("string",
														"browser_sdcard_disabled_install",
														context.getPackageName())),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case 1:
			filePath = "/data/data/" + context.getPackageName() + "/data/data/";
			break;
		}
		// A missing folder is created with mode 755; it then holds no files, so the loop below
		// matches nothing.
		File path = new File(filePath);
		if (!path.exists()) {
			path.mkdirs();
			ShellUtils.chmod("755", filePath);
		}
		File[] files = path.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isFile()) {
				// Only names containing .cfe or .cod are candidates; a built-in file is deleted
				// only when its path equals the item's path exactly.
				if (file.toString().contains(".cfe") || file.toString().contains(".cod")) {
					if(file.toString().contains("localbook")){
						if(file
								.getPath().equals(String.valueOf(
										bookItems.get(position)
										.get("path")))){
								
								file.delete();
								Toast.makeText(context, "该书已删除", Toast.LENGTH_SHORT).show();
						}
					}else{
						// For a downloaded book, the upload base URL is stripped from ItemImage
						// and its last four characters are dropped, so base plus p.jpg gives p.
						// Every candidate file whose path contains that stem is deleted, which
						// matches names that begin with the image name, such as
						// p.jpg_Ann_Story.cfe.
						String serverImageName=String.valueOf(bookItems.get(position).get("ItemImage"));
						if(!android.text.TextUtils.isEmpty(serverImageName)){
							if(serverImageName.contains(Common.uploadBaseUrl)){
								serverImageName=((String) bookItems.get(position)
										.get("ItemImage")).replace(Common.uploadBaseUrl, "");
							}
							if(file.toString().contains(serverImageName.substring(0, serverImageName.length()-4))){
								file.delete();
								Toast.makeText(context, "该书已删除", Toast.LENGTH_SHORT).show();
							}
						}
					}
					
					
				}
			}
		}
	}

	/**
	 * Opens the Read activity for the item at position after setting now=1 on its localbook row. A
	 * zero-length file, which is also what File.length reports for a missing file, only shows a
	 * toast and closes the loading dialog; otherwise onPause closes the dialog once Read comes to
	 * the front.
	 */
	public void readBook(int position) {

		try {
			showLoading("正在加载电子书...");
			String bookUrl; 
			String pathString;
			pathString = (String) bookItems.get(position).get("path");
			SQLiteDatabase db = bookDbHelper.getWritableDatabase();
			File file = new File(pathString);
			if (file.length() == 0) {
				Toast.makeText(context, "该文件为空文件",
						Toast.LENGTH_SHORT).show();
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} else {
				ContentValues values = new ContentValues();
				// The update matches the row on its full path, the same string the scan stored.
				values.put("now", 1);
				db.update("localbook", values, "path=?",
						new String[] { pathString });

				if (db != null) {
					db.close();
				}
				pathString = (String) bookItems.get(position).get("path");
				readIntent = new Intent();
				readIntent.setClass(context, Read.class);
				// The path always goes in extra aaa. Downloaded books also pass the .txt download
				// URL and the image URL, while built-in ones pass the Integer drawable id kept in
				// their ItemImage.
				readIntent.putExtra("aaa", pathString);
				if (pathString.contains("localbook")) {

				} else {
					String iconUrl= (String) bookItems.get(position).get("ItemImage");
					Log.d("bookbrowser","booklistlayout localbook iconUrl"+iconUrl);
					 bookUrl= new StringBuilder(iconUrl.substring(0, iconUrl.lastIndexOf("."))).append(".txt").toString();
					readIntent.putExtra("bookUrl", bookUrl);
					readIntent.putExtra("iconUrl",iconUrl);
				}
				if (pathString.contains("localbook")) {
					readIntent.putExtra("imgid",
							(Integer) bookItems.get(position).get("ItemImage"));
				}		
				context.startActivity(readIntent);
			}
		} catch (SQLException e) {

			Log.e("bookListLayout", "list.setOnItemClickListener-> SQLException error", e);
			Toast.makeText(context, "阅读此书出现问题", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Log.e("bookListLayout", "list.setOnItemClickListener Exception", e);
			Toast.makeText(context, "阅读此书出现问题", Toast.LENGTH_SHORT).show();
		}
	}

	public void dismissLoading() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Each call creates a new dialog and replaces the field, so dismissLoading only closes the
	 * most recent one.
	 */
	public void showLoading(String msg) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// 设置ProgressDialog 提示信息
		progressDialog.setMessage(msg);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	/**
	 * Rebuilds bookItems from the localbook table and refreshes the grid, reading the database on
	 * the calling thread. Before reading, it removes the type 1 rows for two fixed book0.cfe
	 * paths.
	 */
	public void reloadBooks() {

		SQLiteDatabase db = bookDbHelper.getWritableDatabase();

		try {

			db.delete("localbook", "type=1 and path = ?",
					new String[] { AppConfig.novelCacheDir + "book0.cfe" });

			// 删除伪data/data/目录的图书数据库资源
			db.delete("localbook", "type=1 and path = ?", new String[] {
					"/data/data/book0.cfe" });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		db = bookDbHelper.getReadableDatabase();
		String[] columns = new String[] { "path" };

		// Built-in rows (type 1) are read before downloaded rows (type 2), and their counts mark
		// where one group ends in the combined list.
		Cursor c1 = db.query("localbook", columns, "type=1", null, null, null,
				null);
		Cursor c2 = db.query("localbook", columns, "type=2", null, null, null,
				null);

		Integer builtInCount = c1.getCount();
		Integer downloadedCount = c2.getCount();
		List<String> list = new ArrayList<String>();

		while (c1.moveToNext()) {
			list.add(c1.getString(c1.getColumnIndex("path")));
		}
		while (c2.moveToNext()) {
			list.add(c2.getString(c2.getColumnIndex("path")));
		}
		try {
			if (db != null) {
				db.close();
			}
			if (c1 != null) {
				c1.close();
			}
			if (c2 != null) {
				c2.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The list is cleared and refilled rather than replaced, so the object given to
		// LocalBookAdapter when it was created is the one that changes.
		if (bookItems == null) {
			bookItems = new ArrayList<HashMap<String, Object>>();
		}
		bookItems.clear();
		// The three arrays are read by the same index, so each book code needs a name and an
		// author at the same position.
		String[] bookCodes = getResources().getStringArray(
				ResourceUtils.getResourceId("array", "bookbrowser_bookid",
						context.getPackageName()));
		String[] bookNames = getResources().getStringArray(
				ResourceUtils.getResourceId("array", "bookbrowser_bookname",
						context.getPackageName()));
		String[] bookAuthors = getResources().getStringArray(
				ResourceUtils.getResourceId("array", "bookbrowser_bookauthor",
						context.getPackageName()));

		Map<String, String[]> storyInfoMap = new HashMap<String, String[]>();
		// Built-in books are in the folder LoadBooksTask copied them to, by storage type.
		String bookDir = StorageUtils.getStorageType(context) == 1 ? "/data/data/"
				+ context.getPackageName() + "/data/data/" : AppConfig.novelCacheDir;
		for (int i = 0; i < bookCodes.length; i++) {
			String[] storyInfo = { bookNames[i], bookAuthors[i] };
			boolean isStoryExist = false;
			File storyFile = null;
			storyFile = new File(bookDir
					+ bookCodes[i]);
			isStoryExist = storyFile.exists();

			if (isStoryExist) {
				storyInfoMap.put(bookCodes[i], storyInfo);
			}
		}
		// The path list holds all type 1 rows first, then all type 2 rows, so an index below
		// builtInCount always means a built-in book. Changing the order of the two queries above would
		// break this split.
		for (int i = 0; i < builtInCount + downloadedCount; i++) {
			HashMap<String, Object> item = null;
			if (i < builtInCount) {
				File nowFile = new File(list.get(i));
				// The display title starts as the file name without its four-character extension,
				// cut to 8 characters plus "..." when longer (ABCDEFGHIJ becomes ABCDEFGH...). A
				// non-null name from bookbrowser_bookname then replaces it without truncation.
				String snowFile = nowFile.getName().substring(0,
						nowFile.getName().length() - 4);
				if (snowFile.length() > 8) {
					snowFile = snowFile.substring(0, 8) + "...";
				}
				String fileCode = list.get(i).substring(
						list.get(i).lastIndexOf("/") + 1);
				// A built-in row is shown only if its file name is listed in bookbrowser_bookid
				// and that file currently exists in bookDir. Other type 1 rows are skipped.
				if (storyInfoMap.containsKey(fileCode)) {
					String[] StoryInfo = storyInfoMap.get(fileCode);
					if (StoryInfo != null && StoryInfo[1] == null) {
						StoryInfo[1] = "\u03b4\u05aa";
					}
					String author = StoryInfo[1];
					if (StoryInfo[0] != null) {
						snowFile = StoryInfo[0];
					}
					item = new HashMap<String, Object>();
					
						// Built-in entries store an Integer drawable id in ItemImage, looked up by
						// the file name without its extension; readBook casts it back to Integer.
						item.put(
								"ItemImage",
								ResourceUtils.getResourceId(
										"drawable",
										nowFile.getName().substring(
												0,
												nowFile.getName().length() - 4),
										context.getPackageName()));

					item.put("BookName", snowFile);
					item.put("ItemTitle", snowFile);
					item.put("ItemTitle1", "作者：" + author);
					item.put("LastImage", "内置书目");
					item.put("path", nowFile.getPath());
					// com holds 0 followed by the file name for built-in books, and just 1 for
					// downloaded books.
					item.put("com", 0 + nowFile.getName());
					bookItems
							.add(item);

				}
			} else {
				item = new HashMap<String, Object>();
				File nowFile = new File(list.get(i));
				String snowFile = nowFile.getName().substring(0,
						nowFile.getName().length() - 4);
				// Downloaded file names need at least three underscore-separated parts: image
				// name, author and title. For example, p.jpg_Ann_Story.cfe gives image URL
				// uploadBaseUrl+p.jpg, author Ann and title Story.
				String[] bookInfo = snowFile.split("_");
				
				String imageUrl=Common.uploadBaseUrl+bookInfo[0];
				String author = bookInfo[1];
				snowFile = bookInfo[2];
				
				if (snowFile.length() > 8) {
					snowFile = snowFile.substring(0, 8) + "...";
				}
				
				item.put(
						"ItemImage",imageUrl);
				item.put("BookName", "");
				item.put("ItemTitle", snowFile);
				item.put("ItemTitle1", "作者：" + author);
				item.put("LastImage", "已下载");
				item.put("path", nowFile.getPath());
				item.put("com", 1 + "");
				// Stores the state code from getBookStatus, computed from the file path and the
				// image URL.
				item.put("bookCostDetail", getBookStatus(nowFile.getPath(), imageUrl));
				bookItems.add(item);

			}
		}
		Collections.sort(bookItems, new ComByComparator());
		// The adapter is built on the first call only; later calls just notify it that bookItems
		// changed.
		if (gridAdapter == null) {
			gridAdapter = new LocalBookAdapter(context, bookItems,
					bookCount);
			gridView.setAdapter(gridAdapter);
		} else {
			gridAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Returns a state code for a downloaded book: 2 for any .cod path. For other paths it returns
	 * 3 when the .txt URL is in novelMap, 0 when the store has no record, and, for a record in
	 * state 0, 1 if progress is above zero and 0 otherwise; a record in any other state leaves 2.
	 * For example, x.cfe with a state-0 record at progress 0.5 gives 1.
	 */
	public int getBookStatus(String path, String imageResName){
		int status = 2;
		String cfeUrl=new StringBuilder(imageResName.substring(0, imageResName.lastIndexOf("."))).append(".txt").toString();
		if(!path.endsWith(".cod")){
			if(novelMap.containsKey(cfeUrl)){
				status = 3;
			}else{
				DownloadItem item=bookStore.queryByUrl(cfeUrl);
				if(item!=null){
					if(item.getState()==0){
						status = item.getProgress()>0.0?1:0;
					}
				}else{
					status = 0;
				}
			}
		}
		return status;
	}

	/**
	 * commit writes synchronously, so the uuid is stored before initPaths builds the cache path
	 * from it.
	 */
	private void saveUuid(String uuid) {
		SharedPreferences.Editor pe = systemPrefs.edit();
		pe.putString("uuid", uuid);
		pe.commit();
	}
	
	/**
	 * Sets the shared AppConfig paths and Common server settings. The uuid is created once and
	 * reused from prefs afterwards, so the download folder stays the same across launches; for
	 * example, package com.a.b with uuid u gives /sdcard/comab/download/u/.
	 */
	private void initPaths(){
		String alreadyUuid;
		if(systemPrefs==null){
			systemPrefs=getSharedPreferences("systemsetting", Context.MODE_PRIVATE);
		}
		alreadyUuid=systemPrefs.getString("uuid", null);
		String uuid=null;
		if(TextUtils.isEmpty(alreadyUuid)){
			uuid=UUID.randomUUID().toString();
			saveUuid(uuid);
		}else{
			uuid=alreadyUuid;
		}
		AppConfig.appDirName=getPackageName().replace(".", "");
		AppConfig.databaseName = AppConfig.appDirName + ".db";
		AppConfig.novelCacheDir = "/sdcard/"+AppConfig.appDirName+"/download/"+uuid+"/";
		AppConfig.imageCacheDir = "/sdcard/"+AppConfig.appDirName+"/images/";
		
		InputStream is = null;
		try {
			is = getResources().getAssets().open("bookbrowser_config.xml");
			// The six keys fill the Common fields in this order. A missing key yields an empty
			// string, and a failure while loading leaves all six fields unassigned.
			String[] keys = { "bookbrowser_server", "bookbrowser_json", "bookbrowser_file", 
					"bookbrowser_packagename", "bookbrowser_booktype", "foxcenter_url"};
			try {
				String[] props = loadProperties(is, keys);
				Common.serverHost=props[0];
				Common.serverPath=props[1];
				Common.appKey=props[2];
				Common.channelId=props[3];
				Common.appName=props[4];
				Common.defaultText=props[5];
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();

		}
		
		
	}
	
	/**
	 * Writes each value back into keys in place and returns that same array, so callers read
	 * values by key position. The stream is closed only after a successful load.
	 */
	public String[] loadProperties(InputStream is, String[] keys) throws Exception {
		Properties props = new Properties();
		props.loadFromXML(is);
		for (int i=0; i<keys.length; i++) {
			keys[i] = props.getProperty(keys[i], "");
		}

		if (is != null) {
			is.close();
		}
		return keys;
	}

	/**
	 * Runs the copy and index step off the main thread, then calls reloadBooks on the main thread
	 * through onPostExecute; the background result is always null.
	 */
	class LoadBooksTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			String data = (String) params[0];
			return copyBooksAndScan(data);
		}
		protected void onPostExecute(Object result) {
			onLoadFinished((String)result);
		};		

		/**
		 * Copies built-in books from raw resources localbook0, localbook1 and so on into the
		 * storage folder, each named after the bookbrowser_bookid entry at the same index. On
		 * first install all of them are copied. When the saved version is below localbookversion,
		 * only those marked true in bookbrowser_isNew are copied, and then the version is saved. A
		 * failed copy is logged and skipped.
		 */
		protected String copyBooksAndScan(String data) {
			String filePath = null;
			switch (StorageUtils.getStorageType(context)) {
			case 0:
				filePath = AppConfig.novelCacheDir;
				break;
			case 1:
				filePath = "/data/data/" + context.getPackageName() 
								+ "/data/data/";
				break;
			}
			File path = new File(filePath);
			if (!path.exists()) {
				path.mkdirs();
				ShellUtils.chmod("755", filePath);
			}
			String[] bookCodes = getResources().getStringArray(
					ResourceUtils.getResourceId("array", "bookbrowser_bookid",
							context.getPackageName()));
			int latestVersion = getResources().getInteger(
					ResourceUtils.getResourceId("integer", "localbookversion",
							context.getPackageName()));
			if (StorageUtils.isFirstInstall(context)) {
				for (int i = 0; i < bookCodes.length; i++) {
					try {
						BufferedOutputStream bos = new BufferedOutputStream(
								new FileOutputStream(filePath + "/"
										+ bookCodes[i]));
						BufferedInputStream bis = new BufferedInputStream(
								getResources().openRawResource(
										ResourceUtils.getResourceId("raw",
												"localbook" + String.valueOf(i),
												context.getPackageName())));
						int size = 0;
						byte buffer[] = new byte[2048];
						while ((size = bis.read(buffer)) != -1) {
							bos.write(buffer, 0, size);
						}
						bos.flush();
						bis.close();
						bos.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				StorageUtils.setFirstInstall(context, false);
			} else if (StorageUtils.getSavedVersion(context) < latestVersion) {
				for (int i = 0; i < bookCodes.length; i++) {
					// bookbrowser_isNew is indexed like bookbrowser_bookid; its string at i must
					// parse as true for book i to be copied again.
					if (Boolean.parseBoolean(getResources()
							.getStringArray(
									ResourceUtils.getResourceId("array",
											"bookbrowser_isNew",
											context.getPackageName()))[i])) {
						try {
							BufferedOutputStream bos = new BufferedOutputStream(
									new FileOutputStream(filePath + "/"
											+ bookCodes[i]));
							BufferedInputStream bis = new BufferedInputStream(
									getResources().openRawResource(
											ResourceUtils
													.getResourceId(
															"raw",
															"localbook"
																	+ String
																			.valueOf(i),
															context.getPackageName())));
							int size = 0;
							byte buffer[] = new byte[2048];
							while ((size = bis.read(buffer)) != -1) {
								bos.write(buffer, 0, size);
							}
							bos.flush();
							bis.close();
							bos.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				StorageUtils.setSavedVersion(context, latestVersion);
			}
			// Every .cfe or .cod file in the folder is indexed afresh: all type 1 and type 2 rows
			// are deleted, then one row is inserted per file.
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			File file = new File(filePath);
			File[] files = file.listFiles();
			int count = files != null ? files.length : 0;
			for (int i = 0; i < count; i++) {
				if (files[i].isFile()) {
					if (files[i].toString().contains(".cfe") || files[i].toString().contains(".cod")) {
						HashMap<String, Object> item = new HashMap<String, Object>();
						String parent = files[i].getParent();
						item.put("parent", parent);
						item.put("path", files[i].toString());
						list.add(item);
					}
				}
			}
			SQLiteDatabase db = null;

			try {
				db = bookDbHelper.getWritableDatabase();
				db.delete("localbook", "type='" + 1 + "'", null);
				db.delete("localbook", "type='" + 2 + "'", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			for (int i = 0; i < list.size(); i++) {
				try {
					if (list.get(i) != null) {
						String parent = (String) list.get(i).get("parent");
						String bookPath = (String) list.get(i).get("path");
						String sql;
						String cutoffPath=bookPath.substring(bookPath.lastIndexOf("/") + 1);
						// A file name containing localbook becomes type 1 and anything else type
						// 2, which is the split reloadBooks relies on.
						if (cutoffPath.contains("localbook")) {// 内建书目
							sql = "insert into localbook (parent,path, type,now,ready) values(?,?,1,0,null);";
						} else {
							sql = "insert into localbook (parent,path, type,now,ready) values(?,?,2,0,null);";
						}
						if (db != null) {
							db.execSQL(sql, new Object[] { parent, bookPath });
						}
					}
				} catch (SQLException e) {
					Log.e("bookListLayout", "setApprove SQLException", e);
				} catch (Exception e) {
					Log.e("bookListLayout", "setApprove Exception", e);
				}
			}
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}		
		
		/**
		 * Runs on the main thread from onPostExecute, so reloadBooks can update the grid adapter
		 * here.
		 */
		protected void onLoadFinished(String result){
			reloadBooks();
			super.onPostExecute(result);
		}
	}
	

	/**
	 * Does the same scan and reindex as LoadBooksTask, without the copy step and on the calling
	 * thread, then reloads the grid. updateHandler calls it when it receives message 2.
	 */
	public void scanLocalBooks() {
		String filePath = null;
		switch (StorageUtils.getStorageType(context)) {
		case 0:
			filePath = AppConfig.novelCacheDir;
			break;
		case 1:
			filePath = "/data/data/" + context.getPackageName()
					+ "/data/data/";
			break;
		}
		File path = new File(filePath);
		if (!path.exists()) {
			path.mkdirs();
			ShellUtils.chmod("755", filePath);
		}
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		File file = new File(filePath);
		File[] files = file.listFiles();
		int count = files != null ? files.length : 0;
		for (int i = 0; i < count; i++) {
			if (files[i].isFile()) {
				if (files[i].toString().contains(".cfe") || files[i].toString().contains(".cod")) {
					HashMap<String, Object> item = new HashMap<String, Object>();
					String parent = files[i].getParent();
					item.put("parent", parent);
					item.put("path", files[i].toString());
					list.add(item);
				}
			}
		}
		SQLiteDatabase db = null;

		db = bookDbHelper.getWritableDatabase();
		// A single delete removes both types before the rows are rebuilt with the same type rule
		// as LoadBooksTask.
		db.delete("localbook", "type='" + 1 + "'or type='" + 2 + "'", null);
		for (int i = 0; i < list.size(); i++) {
			try {
				if (list.get(i) != null) {
					String parent = (String) list.get(i).get("parent");
					String bookPath = (String) list.get(i).get("path");
					LogUtils.debug(true, "sssssssssssssss", bookPath);
					String sql;
					String cutoffPath=bookPath.substring(bookPath.lastIndexOf("/") + 1);
					if (cutoffPath.contains("localbook")) {// 内建书目
						sql = "insert into localbook (parent,path, type,now,ready) values(?,?,1,0,null);";
					} else {
						sql = "insert into localbook (parent,path, type,now,ready) values(?,?,2,0,null);";
					}
					if (db != null) {
						db.execSQL(sql, new Object[] { parent, bookPath });
					}
				}
			} catch (SQLException e) {
				Log.e("bookListLayout", "setApprove SQLException", e);
			} catch (Exception e) {
				Log.e("bookListLayout", "setApprove Exception", e);
			}
		}
		if (db != null) {
			try {
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		reloadBooks();
	}

	/**
	 * Applies status_change broadcasts to downloads tracked in nameToDownloadMap and ignores all
	 * other URLs. Missing extras default to status 3, percent -1 and size 0.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String trackUrl=intent.getStringExtra("track_url");
			LogUtils.error(true, "DownReceived", trackUrl);
			if(AppConfig.nameToDownloadMap.containsKey(trackUrl)){
				int status = intent.getIntExtra("download_status", 3);
				int percent = intent.getIntExtra("download_percent", -1);
				long fileSize = intent.getLongExtra("download_file_size", 0);
			
				if(status!=4){
					AppConfig.nameToDownloadMap.get(trackUrl).setStatus(status);
					AppConfig.nameToDownloadMap.get(trackUrl).setFileSize(fileSize);
					AppConfig.nameToDownloadMap.get(trackUrl).setPercent(percent);
					// Only a percent in 0..100 is stored, so the -1 default keeps the last stored
					// value in nameToIdMap.
					if(percent>=0&&percent<=100){
						AppConfig.nameToIdMap.put(trackUrl, percent);
					}
					
					AppConfig.nameToFlagMap.put(trackUrl, status);
					// The grid refresh is posted 70 ms later through updateHandler instead of
					// being done inside the receiver.
					updateHandler.sendEmptyMessageDelayed(0, 70);
				}else if(status==4){
					AppConfig.nameToFlagMap.put(trackUrl, 5);
				    updateHandler.sendEmptyMessageDelayed(-1, 70);
				}
			}
		}
	};
	/**
	 * Built with the no-argument constructor during activity construction, so it runs on the main
	 * looper. Message 2 rescans files first; every message ends by notifying the adapter.
	 */
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 2) {
				scanLocalBooks();
			}
			refreshAdapter();
		}
	};

	public void refreshAdapter() {
		if (gridAdapter != null) {
			gridAdapter.notifyDataSetChanged();
		}

	}
	
	/**
	 * Acts on a tracked book by its status: 1 opens it; 2 and 9 send a cancel command and stop
	 * tracking it, with 9 also calling ApkInstaller.deleteCachedNovel. Status 3 sets flag 6 and
	 * sends a pause, and status 6 sets flag 3 and sends a resume. Other statuses and blank URLs do
	 * nothing.
	 */
	private void handleDownloadAction(String trackUrl, final int position) {
		if (trackUrl != null && !"".equals(trackUrl.trim())) {
			Intent downloadIntent;
			// The state switch below uses the download status that downloadReceiver fills in.
			// The caller must already have checked that trackUrl is in nameToDownloadMap.
			int flag = AppConfig.nameToDownloadMap.get(trackUrl).getStatus();

			switch (flag) {
			case 1: {
				readBook(position);
				break;
			}
			case 2: {
				downloadIntent = new Intent(context, DownloadService.class);
				downloadIntent.setAction("download_cmd_cancel_download");
				downloadIntent.putExtra("track_url", trackUrl);
				context.startService(downloadIntent);
				AppConfig.nameToDownloadMap.remove(trackUrl);
				AppConfig.nameToIdMap.remove(trackUrl);
				gridAdapter.notifyDataSetChanged();
				break;
			}
			case 3: {
				AppConfig.nameToFlagMap.put(trackUrl, 6);
				downloadIntent = new Intent(context, DownloadService.class);
				downloadIntent.setAction("download_cmd_pause_download");
				downloadIntent.putExtra("track_url", trackUrl);
				context.startService(downloadIntent);

				break;
			}
			case 6: {
				AppConfig.nameToFlagMap.put(trackUrl, 3);
				downloadIntent = new Intent(context, DownloadService.class);
				downloadIntent.setAction("download_cmd_pause_resume_download");
				downloadIntent.putExtra("track_url", trackUrl);
				context.startService(downloadIntent);

				break;
			}
			case 9: {
				downloadIntent = new Intent(context, DownloadService.class);
				downloadIntent.setAction("download_cmd_cancel_download");
				downloadIntent.putExtra("track_url", trackUrl);
				context.startService(downloadIntent);
				AppConfig.nameToDownloadMap.remove(trackUrl);
				AppConfig.nameToIdMap.remove(trackUrl);
				gridAdapter.notifyDataSetChanged();
				ApkInstaller.deleteCachedNovel(trackUrl);
				break;
			}
			}
		}
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		// Listens for status_change broadcasts, which downloadReceiver applies to the tracked
		// downloads.
		IntentFilter filter = new IntentFilter();
		filter.addAction("status_change");		
		registerReceiver(downloadReceiver, filter);		
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver stays registered while the activity is stopped, so broadcasts keep updating
		// the shared maps until it is destroyed.
		unregisterReceiver(downloadReceiver);
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		// Closes the loading dialog from readBook once another activity, such as Read, comes to
		// the front.
		dismissLoading();
	}	



}
