/*
 * Shows one category's books as a pull-to-refresh list filled from a Solr search service, 20 books
 * per page. onCreate sets up storage paths and a per-install UUID, then createView wires the list
 * and starts loadDataAsync for the first page; onRefresh and onLoadMore later fetch pages through
 * loadPage. Each load ends in a result code (2 loaded, 4 empty, 5 no network, 6 by default) that
 * goes to messageHandler, which shows a toast and rebinds the adapter. The static bookList is the
 * list the adapter shows and the page loads fill. A broadcast receiver, registered from onStart to
 * onStop, updates shared download state and redraws the rows.
 */
package com.lorvitec.Book2.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lib.concurrent.TaskExecutor;
import com.lorvitec.Book2.adapter.NovelListAdapter;
import com.lorvitec.Book2.b.DownloadDao;
import com.lorvitec.Book2.d.Label;
import com.lorvitec.Book2.utils.Common;
import com.lorvitec.Book2.utils.StorageUtils;
import com.lorvitec.ui.view.PullDownListView;
import com.lorvitec.ui.view.PullDownListView.OnRefreshListener;
import com.lorvitec.utils.AppConfig;
import com.lorvitec.utils.ResourceUtils;
import com.privaria.platform.domain.go.Novel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 首页类别的图书列表
 */
public class CategoryBookListActivity extends BaseActivity implements
		OnClickListener, OnItemClickListener, OnRefreshListener {

	/**
	 * 页结果
	 */
	private List<Novel> pageNovels;
	private DownloadDao bookDao;
	private Context context;
	private TextView titleView;
	private ImageView backButton;
	private ImageView bookshelfButton;
	private PullDownListView pullDownListView;
	private NovelListAdapter bookAdapter;
	private ListView listView;
	/**
	 * Zero-based page number. A request's start offset is pageIndex * 20, and onLoadMore steps it
	 * back after a failed page so that page is asked for again.
	 */
	private int pageIndex;
	/**
	 * Last status code from a loader, written by the loading code and read by the callbacks that
	 * forward it to messageHandler.
	 */
	private int resultCode;
	
	private Label category;

	/**
	 * Static, so every instance of this activity shares it. onCreate clears it, and the adapter is
	 * built over this same list object.
	 */
	public static List<Novel> bookList = new ArrayList<Novel>();

	public static boolean firstLoad = true;
	/**
	 * 加载进度
	 */
	private RelativeLayout loadingLayout;

	private SharedPreferences preferences;

	/**
	 * commit() writes synchronously, so the id is stored before onCreate builds the cache path
	 * from it.
	 */
	private void saveUuid(String uuid) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("uuid", uuid);
		editor.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		if (preferences == null) {
			preferences = getSharedPreferences("systemsetting", Context.MODE_PRIVATE);
		}
		// The id is created once and reused on later launches, so downloads land in one fixed
		// folder per install, "/sdcard/<dir>/download/<uuid>/".
		String uuid = preferences.getString("uuid", null);
		if (TextUtils.isEmpty(uuid)) {
			uuid = UUID.randomUUID().toString();
			saveUuid(uuid);
		}
		// Dots are removed from the package name, so "a.b.c" gives the directory "abc" and the
		// database "abc.db".
		AppConfig.appDirName = context.getPackageName().replace(".", "");
		AppConfig.databaseName = AppConfig.appDirName + ".db";
		AppConfig.novelCacheDir = "/sdcard/" + AppConfig.appDirName
				+ "/download/" + uuid + "/";
		AppConfig.imageCacheDir = "/sdcard/" + AppConfig.appDirName + "/"
				+ "images/";

		bookDao = DownloadDao.getInstance(context);
		// The "category" extra is required: without it category is null, and createView throws
		// when it reads the label for the title.
		category = (Label) getIntent().getSerializableExtra("category");
		// Cleared before createView so the new adapter starts from an empty list rather than
		// another instance's books.
		bookList.clear();
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		root.setBackgroundColor(getResources().getColor(context.getResources().getIdentifier("bookbrowser_mainbg", "color", context.getPackageName())));
		View view = createView();
		setContentView(view);
	}

	private View createView() {

		LayoutInflater inflater = LayoutInflater.from(context);
		Integer layoutId = ResourceUtils.getResourceId("layout",
				"bookbrowser_categorybooklist", context.getPackageName());
		View inROOT = inflater.inflate(layoutId, null);

		// Views are found by resource name at runtime, so the layout must define these ids under
		// the app's own package.
		int listId = context
				.getResources()
				.getIdentifier("bookbrowser_recommendedlist_list", "id",
						context.getPackageName());

		pullDownListView = (PullDownListView) inROOT
				.findViewById(listId);
		// Load-more stays off until a full page of 20 has arrived.
		pullDownListView.setLoadMoreEnabled(false);
		pullDownListView.setOnRefreshListener(this);

		pullDownListView
				.getListView()
				.setOnScrollListener(new OnScrollListener() {

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {

					}

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						// The adapter's edit mode is true only while the list is flinging, and
						// false when it is idle or dragged by touch.
						switch (scrollState) {
						case OnScrollListener.SCROLL_STATE_IDLE: {
							bookAdapter.setEditMode(false);
							break;
						}
						case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
							bookAdapter.setEditMode(false);
							break;
						}
						case OnScrollListener.SCROLL_STATE_FLING: {
							bookAdapter.setEditMode(true);
							break;
						}
						}
						bookAdapter.notifyDataSetChanged();
						// 滑到最后一条时加载更多：上一页满 20 条，且上一次加载更多已结束

						if (view.getLastVisiblePosition() == view.getCount() - 1) {
							pullDownListView.loadMoreAtBottom();
						}
					}
				});
		listView = (ListView) inROOT.findViewById(ResourceUtils.getResourceId("id",
				"bookbrowser_recommendedlist_listview", context.getPackageName()));
		// The adapter holds the static bookList itself, so adding to or clearing that list changes
		// what it shows after the next notify.
		bookAdapter = new NovelListAdapter(listView, context, listView,
				bookList, bookDao);

		listView.setAdapter(bookAdapter);
		listView.setOnItemClickListener(this);
		loadingLayout = (RelativeLayout) inROOT.findViewById(context
				.getResources().getIdentifier("loading", "id",
						context.getPackageName()));

		titleView = (TextView) inROOT.findViewById(context
				.getResources()
				.getIdentifier("tv_title", "id", context.getPackageName()));

		backButton = (ImageView) inROOT.findViewById( context
				.getResources()
				.getIdentifier("iv_back", "id", context.getPackageName()));

		bookshelfButton = (ImageView) inROOT
				.findViewById( context
						.getResources()
						.getIdentifier("iv_bookshelves", "id",
								context.getPackageName()));

		backButton.setOnClickListener(this);
		bookshelfButton.setOnClickListener(this);
		titleView.setText( category.getLabel());

		// Started only after loadingLayout is found, because onPreExecute animates it.
		loadDataAsync();
		return inROOT;
	}

	/**
	 * Fetches one page and appends it to bookList. The query keeps books whose mtype is
	 * Common.appName and whose types match the category label, with newest premiereDate first. For
	 * example, pageIndex 3 asks for start=60&rows=20, which is items 60 to 79.
	 */
	public int loadPage(int pageIndex) {
		int msg = 6;
		// Any exception from the request or the JSON parsing is caught here and leaves msg at 6.
		try {
			if (!isNetworkAvailable(context)) {
				msg = 5;
			} else {
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(
						"http://search.example:6060/solr/xiaoshuo4/select?q=mtype%3A"
								+ Common.appName + "%20AND%20types%3A"+category.getLabel()+"&start="
								+ pageIndex
								* 20
								+ "&rows=20"
								+ "&version=2.2&indent=on&fl=name,author,description,imgUrl,srcUrl,fileSize,mtype,types,premiereDate,cost,freePage,*_s&wt=json&sort=premiereDate%20desc");
				// 这里我们用到了HttpGet，使用get方法发送http请求
				HttpResponse response = httpClient.execute(httpGet);
				String json = EntityUtils.toString(response.getEntity(),
						HTTP.UTF_8);
				JSONObject jsonObj = new JSONObject(json);
				pageNovels = StorageUtils.parseNovelsFromObject(jsonObj);

				// The clear comes only after a response has been parsed, so a failed refresh keeps
				// the old list. An empty page 0 still empties it and returns 4.
				if (pageIndex == 0) {
					if (bookList != null && bookList.size() > 0) {
						bookList.clear();
					}

				}

				if (pageNovels != null && pageNovels.size() > 0) {

					// A short page means there is nothing after it. For example, 13 results turn
					// load-more off, while exactly 20 leave it on.
					if (pageNovels.size() < 20) {
						pullDownListView.setLoadMoreEnabled(false);
					} else {
						pullDownListView.setLoadMoreEnabled(true);
					}
					bookList.addAll(pageNovels);
					msg = 2;
				} else {
					msg = 4;
				}
			}
		} catch (Exception e) {
		}
		return msg;
	}
	
	
	/**
	 * Same query as loadPage with start fixed at 0, but it only fills pageNovels. It returns 2
	 * even for an empty page, and onPostExecute merges the results on the UI thread.
	 */
	public int loadFirstPage() {
		int msg = 6;
		try {
			if (!isNetworkAvailable(context)) {
				msg = 5;
			} else {
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(
						"http://search.example:6060/solr/xiaoshuo4/select?q=mtype%3A"
								+ Common.appName + "%20AND%20types%3A"+category.getLabel()+"&start="
								 +"0"
								+  "&rows=20"
								+ "&version=2.2&indent=on&fl=name,author,description,imgUrl,srcUrl,fileSize,mtype,types,premiereDate,cost,freePage,*_s&wt=json&sort=premiereDate%20desc");
				// 这里我们用到了HttpGet，使用get方法发送http请求
				HttpResponse response = httpClient.execute(httpGet);
				String json = EntityUtils.toString(response.getEntity(),
						HTTP.UTF_8);
				JSONObject jsonObj = new JSONObject(json);
				pageNovels = StorageUtils.parseNovelsFromObject(jsonObj);
				msg = 2;
			}
		} catch (Exception e) {
		}
		return msg;
	}

	/**
	 * 检测网络状态
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();

		boolean state = false;
		// Reports a connection only when an active network exists and is available.
		if (info != null && info.isAvailable()) {
			state = true;
		} else {
			Log.e("network state", "<<<<<<<<<<<< The Phone Net Is ERROR>>>>>>>>>>>>>>>>>>");
		}

		return state;
	}

	@Override
	public void onRefresh() {

		// pageIndex is set to 0 first, so loadPage clears the old list before adding to it, and
		// messageHandler shows the "updated" toast.
		TaskExecutor.runDelayed(new Runnable() {
			@Override
			public void run() {
				pageIndex = 0;
				resultCode = loadPage(pageIndex);
				bookAdapter.setNovels(bookList);
				pullDownListView.onRefreshComplete();
				messageHandler.sendEmptyMessage(resultCode);
			}

		}, 10L);
	}

	public void loadDataAsync() {
		new AsyncTask<Void, Void, Integer>() {
			
			@Override
			protected void onPreExecute() {
				// Scale and fade in from 0 to 1 over the system's medium animation time. The
				// fade-out in onPostExecute takes a fixed 1000 ms.
				ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1);
				scale.setDuration(getResources().getInteger(
						android.R.integer.config_mediumAnimTime));
				AlphaAnimation alpha = new AlphaAnimation(0, 1);
				alpha.setDuration(getResources().getInteger(
						android.R.integer.config_mediumAnimTime));
				AnimationSet animationSet = new AnimationSet(false);
				animationSet.addAnimation(scale);
				animationSet.addAnimation(alpha);
				loadingLayout.setAnimation(animationSet);
				loadingLayout.setVisibility(View.VISIBLE);
			}

			@Override
			protected Integer doInBackground(Void... params) {
				pageIndex = 0;
				// Runs on AsyncTask's worker thread. Only onPreExecute and onPostExecute run on
				// the UI thread.
				resultCode = loadFirstPage();
				return resultCode;
			}

			@Override
			protected void onPostExecute(Integer result) {
				ScaleAnimation scale = new ScaleAnimation(1, 0, 1, 0);
				scale.setDuration(1000);
				AlphaAnimation alpha = new AlphaAnimation(1, 0);
				alpha.setDuration(1000);
				AnimationSet animationSet = new AnimationSet(false);
				animationSet.addAnimation(scale);
				animationSet.addAnimation(alpha);
				loadingLayout.setAnimation(animationSet);
				loadingLayout.setVisibility(View.INVISIBLE);
				
				// Same page-size rule as in loadPage: load-more is enabled only for a full page of
				// 20.
				if (pageNovels != null && pageNovels.size() > 0) {
					if (pageNovels.size() < 20) {
						pullDownListView.setLoadMoreEnabled(false);
					} else {
						pullDownListView.setLoadMoreEnabled(true);
					}
				}
				
				// A success with no books is turned into code 4, so the user sees "no more data"
				// instead of "updated".
				if (resultCode == 2) {
					if (pageIndex == 0) {
						if (bookList != null && bookList.size() > 0) {
							bookList.clear();
						}

					}

					if (pageNovels != null && pageNovels.size() > 0) {

						bookList.addAll(pageNovels);
						messageHandler.sendEmptyMessage(resultCode);
					} else {
						messageHandler.sendEmptyMessage(4);
					}
				} else {
					messageHandler.sendEmptyMessage(resultCode);
				}
			}
		}.execute();
	}


	@Override
	public void onLoadMore() {
		TaskExecutor.runDelayed(new Runnable() {
			@Override
			public void run() {
				// 实现数据请求
				pageIndex++;
				resultCode = loadPage(pageIndex);
				// 没有加载到这一页时退回页码，下次还加载这一页
				if (resultCode != 2) {
					pageIndex--;
				}
				messageHandler.sendEmptyMessage(resultCode);
				// 请求结束通知
				pullDownListView.onLoadMoreComplete();
			}

		}, 10L);
	}

	/**
	 * Keeps the shared AppConfig download maps current for the rows the adapter draws.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String key = intent.getStringExtra("track_url");
			// Broadcasts for URLs that are not in nameToDownloadMap are ignored.
			if (AppConfig.nameToDownloadMap.containsKey(key)) {
				// Missing extras default to status 3, percent -1 and size 0. A percent of -1 is
				// still written to the entry but is kept out of nameToIdMap.
				int status = intent.getIntExtra("download_status", 3);
				int percent = intent
						.getIntExtra("download_percent", -1);
				long fileSize = intent.getLongExtra("download_file_size",
						0);
				if (status != 4) {
					AppConfig.nameToDownloadMap.get(key).setStatus(status);
					AppConfig.nameToDownloadMap.get(key).setFileSize(fileSize);

					AppConfig.nameToDownloadMap.get(key).setPercent(percent);
					if (percent >= 0 && percent <= 100) {
						AppConfig.nameToIdMap.put(key, percent);
					}
					AppConfig.nameToFlagMap.put(key, status);

					uiHandler.sendEmptyMessage(0);
				} else if (status == 4) {
					AppConfig.nameToFlagMap.put(key, 5);
					uiHandler.sendEmptyMessage(-1);
				}
			}

		}

	};
	/**
	 * Ignores msg.what, so both 0 and -1 simply redraw the list.
	 */
	Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			bookAdapter.notifyDataSetChanged();
		}
	};
	
	
	
	
	/**
	 * 消息handler
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Code 6, a failed request, shows the same message as code 5.
			switch (msg.what) {
			case 2: {// 成功

				// The "updated" toast shows only for page 0. Later pages refresh the list without
				// a toast.
				if (pageIndex == 0) {
					Toast.makeText(context, "已更新",
							Toast.LENGTH_SHORT).show();
				}
				bookAdapter.setNovels(bookList);
				bookAdapter.notifyDataSetChanged();
				break;
			}
			case 4: {// 已无更多数据
				Toast.makeText(context,
						"已无更多数据", Toast.LENGTH_SHORT).show();
				break;
			}
			case 6:
			case 5: {// 网络不给力
				Toast.makeText(context, "网络无法连接,请检查网络设置",
						Toast.LENGTH_SHORT).show();
				break;
			}
			}

		}

	};



	@Override
	protected void onStart() {
		super.onStart();
		// Registered here and unregistered in onStop, so the calls stay paired; unregistering a
		// receiver that was never registered throws.
		IntentFilter filter = new IntentFilter();
		// 监听下载状态变化的广播
		filter.addAction("status_change");
		registerReceiver(downloadReceiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(downloadReceiver);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();

		// The clicked view's id is compared with each button's id.
		if (id == backButton.getId()) {
			finish();
		} else if (id == bookshelfButton.getId()) {

			Intent intent = new Intent(context, BookListLayout.class);
			startActivity(intent);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The book comes from the adapter the AdapterView reports, at the clicked position.
		Novel novel =(Novel) (parent.getAdapter()).getItem(position);
		BookDetailActivity.start(context, novel, false);
	}

}
