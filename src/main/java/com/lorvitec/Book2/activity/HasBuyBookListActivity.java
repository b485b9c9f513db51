/*
 * Shows the signed-in user's purchased books in a pull-down list, fetched twenty at a time from
 * the novel service on a background task. onCreate sets the AppConfig storage paths, wires views
 * and listeners, then loads page 0 behind the loading overlay, while pull-to-refresh and load-more
 * request pages without it. Each query yields a status code (2 found, 4 none, 5 no network, 6
 * error) that onResult turns into list changes, toasts and the empty tip on the main thread.
 * Results build up in the static boughtBooks list that the adapter reads. While the activity is
 * started, a broadcast receiver updates the download maps in AppConfig and posts to a handler that
 * redraws the rows.
 */
package com.lorvitec.Book2.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitec.Book2.adapter.BookListAdapter;
import com.lorvitec.Book2.b.DownloadDao;
import com.lorvitec.Book2.utils.Common;
import com.lorvitec.gamecenter.util.AccountValidator;
import com.lorvitec.ui.view.PullDownListView;
import com.lorvitec.utils.AppConfig;
import com.lorvitec.utils.ResourceUtils;
import com.privaria.platform.domain.go.Novel;
import com.privaria.platform.domain.go.ShareBook;
import com.privaria.usertraffic.app.UserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 已买书籍列表
 * 
 */
public class HasBuyBookListActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, PullDownListView.OnRefreshListener {

	/**
	 * 已购图书列表数据源，从第一页查询时清空
	 */
	public static List<ShareBook> boughtBooks = new ArrayList<ShareBook>();

	/**
	 * 当前页码
	 */
	private int pageIndex = 0;

	/**
	 * 上下文对象
	 */
	private Context context;
	/**
	 * 空提示
	 */
	private LinearLayout emptyTipLayout;
	/**
	 * 立即购买
	 */
	private TextView buyButton;
	/**
	 * 返回
	 */
	private ImageView backButton;
	/**
	 * 列表视图
	 */
	private ListView listView;

	/**
	 * 下拉视图
	 */
	private PullDownListView pullDownList;

	/**
	 * 当前页读取的图书列表
	 */
	private List<ShareBook> books;

	/**
	 * 保存uuid的SharedPreferences对象
	 */
	private SharedPreferences preferences;

	/**
	 * 适配器
	 */
	private BookListAdapter adapter;

	/**
	 * 加载动画
	 */
	private RelativeLayout loadingLayout;

	/**
	 * loadPreferences runs before initListeners so the AppConfig paths are already set when the
	 * adapter and its DownloadDao are created, and initViews must precede initListeners because
	 * the listeners attach to the views it looks up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(getResId("layout", "bookbrowser_buybooklist"));
		loadPreferences();
		initViews();
		initListeners();
		// The first load passes showDialog true and page 0, so the overlay is used instead of the
		// pull-down indicator and a successful result replaces the list.
		loadBooks(true, 0);
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		// 空提示
		emptyTipLayout = (LinearLayout) findViewById(getResId("id","ll_nobookTip"));
		// 去购买
		buyButton = (TextView) findViewById(getResId("id","btn_tobuy"));
		// 返回
		backButton = (ImageView) findViewById(getResId("id","iv_back"));
		loadingLayout = (RelativeLayout) findViewById(context
				.getResources().getIdentifier("loading", "id",
						context.getPackageName()));
		pullDownList = (PullDownListView) findViewById(context
				.getResources().getIdentifier("bookbrowser_recommendedlist_list", "id",
						context.getPackageName()));
	}

	/**
	 * 初始化监听器
	 */
	private void initListeners() {
		backButton.setOnClickListener(this);
		buyButton.setOnClickListener(this);
		// Load-more starts off and is switched on by onResult only after a page returns at least
		// 20 books.
		pullDownList.setLoadMoreEnabled(false);
		pullDownList.setOnRefreshListener(this);
		AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

			// Image work in the adapter is paused during a fling and resumed on idle or touch
			// scroll, and the list is redrawn after each state change so rows rebind with the new
			// setting.
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					adapter.setPaused(true);
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					adapter.setPaused(false);
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					adapter.setPaused(false);
					break;
				}

				adapter.notifyDataSetChanged();

				// 数据到底部，上一页满 20 条且没有正在加载时，加载更多
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					pullDownList.loadMoreAtBottom();
				}
			}
		};
		pullDownList.getListView().setOnScrollListener(scrollListener);
		// The adapter is given boughtBooks itself, so every clear or addAll in onResult is what
		// the list shows after notifyDataSetChanged.
		listView = (ListView)findViewById(ResourceUtils.getResourceId("id","bookbrowser_recommendedlist_listview", context.getPackageName()));
		adapter = new BookListAdapter(context, listView, boughtBooks,DownloadDao.getInstance(context));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * 返回 与 去购买的按钮事件处理
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == backButton.getId()) {
			finish();
		} else if (id == buyButton.getId()) {
			context.startActivity(new Intent(context,
					BookRecommendedListLayout.class));
		}
	}

	/**
	 * 加载数据
	 * @param page 页码
	 */
	private void loadBooks(final boolean showDialog, final int page) {
		// page is captured per task, so the rollback in onResult uses the page this task asked for
		// even if pageIndex moved meanwhile.
		new AsyncTask<Void, Void, Integer>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (showDialog) {
					showLoading();
				}
			}

			@Override
			protected void onPostExecute(Integer result) {
				onResult(result);
			}

			@Override
			protected Integer doInBackground(Void... params) {
				return queryBooks(params);
			}

			protected void onResult(Integer status) {
				super.onPostExecute(status);
				// 加载更多失败或没有数据时退回页码，下次还加载这一页
				if (status != 2 && page > 0) {
					// Example: load-more raises pageIndex to 2, the query returns 4, pageIndex
					// drops to 1, and the next onLoadMore asks for page 2 again.
					pageIndex = page - 1;
				}
				// Without the overlay the request came from the pull-down list, which needs
				// onRefreshComplete to end its refresh or load-more state.
				if (showDialog) {
					hideLoading();
				} else {
					pullDownList.onRefreshComplete();
				}
				switch (status) {
				case 2: // 查询完成
					// A full page hints that more may exist: 20 results enable load-more, 7
					// results disable it.
					if (books.size() < 20) {
						pullDownList.setLoadMoreEnabled(false);
					} else {
						pullDownList.setLoadMoreEnabled(true);
					}
					emptyTipLayout.setVisibility(View.GONE);
					// 如果是从第一页开始查询
					if(page == 0){
						// Only page 0 clears, so a refresh replaces the list while later pages
						// append; page 2 appends the rows fetched from offset 40.
						boughtBooks.clear();
						Toast.makeText(context, "已更新", Toast.LENGTH_SHORT).show();
					}
					// 向adapter添加数据
					boughtBooks.addAll(books);
					adapter.setBooks(boughtBooks);
					adapter.notifyDataSetChanged();
					break;
				case 4: // 无更多数据
					// Nothing on page 0 means the user has no purchases, so the list is emptied
					// and the empty tip shown; on later pages the rows already loaded stay.
					if (page == 0) {
						boughtBooks.clear();
						adapter.notifyDataSetChanged();
						emptyTipLayout.setVisibility(View.VISIBLE);
					}else{
						Toast.makeText(context, "已无更多数据", Toast.LENGTH_SHORT).show();
						emptyTipLayout.setVisibility(View.GONE);
					}
					break;
				case 6: // 加载结果出错
				case 5: // 网络无法链接
					Toast.makeText(context, "网络无法连接,请检查网络设置", Toast.LENGTH_SHORT).show();
					emptyTipLayout.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}

			protected Integer queryBooks(Void... args) {

				// 检查网络是否可用
				if (!AccountValidator.checkNetwork(context, true)) {
					return 5;
				}

				try {
					// 根据用户获取服务器书籍数据
					String userId = UserSession.getUserId();
					if (userId != null && !"".equals(userId.trim())) {
						books = Common.getNovelService()
								.getShareBooksByUser(
										userId,
										page * 20, // 默认page=0
										20,	// 20条每页
										"premiereDate", false);
					}
					// 判断服务器书籍数据是否为null；列表在 onResult 里（主线程）更改
					if (books != null && books.size() > 0) {
						return 2;// 查询完成
					} else {
						return 4;// 无更多数据
					}
				} catch (Exception e) {
					// 异常处理
					e.printStackTrace();
				}
				// onResult shows status 6 with the same message as status 5.
				return 6;// 加载结果出错
			}
		}.execute();
	}

	/**
	 * 显示加载图标
	 */
	private void showLoading() {

		// The overlay grows from nothing and fades in over the platform's medium animation time.
		ScaleAnimation sa = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f);

		sa.setDuration(getResources().getInteger(
				android.R.integer.config_mediumAnimTime));

		AlphaAnimation aa = new AlphaAnimation(0, 1.0f);

		aa.setDuration(getResources().getInteger(
				android.R.integer.config_mediumAnimTime));

		AnimationSet as = new AnimationSet(false);

		as.addAnimation(sa);

		as.addAnimation(aa);

		loadingLayout.setAnimation(as);

		loadingLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏加载图标
	 */
	private void hideLoading() {

		// The overlay shrinks and fades out over 1000 ms; INVISIBLE keeps its space in the layout.
		ScaleAnimation sa = new ScaleAnimation(1.0f, 0, 1.0f, 0);

		sa.setDuration(1000);

		AlphaAnimation aa = new AlphaAnimation(1.0f, 0);

		aa.setDuration(1000);

		AnimationSet as = new AnimationSet(false);

		as.addAnimation(sa);

		as.addAnimation(aa);

		loadingLayout.setAnimation(as);

		loadingLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * 加载SharedPreferences对象
	 */
	private void loadPreferences() {

		// The "systemsetting" preferences are opened once and reused by saveUuid.
		if (preferences == null) {
			preferences = getSharedPreferences("systemsetting",
					Context.MODE_PRIVATE);
		}

		String uuid = preferences.getString("uuid", null);

		// The id is generated only when none is stored, so the per-device download folder below
		// stays the same across launches.
		if (TextUtils.isEmpty(uuid)) {
			// 为这台设备生成一个随机ID并保存
			uuid = UUID.randomUUID().toString();
			saveUuid(uuid);
		}

		// Dots are stripped from the package name, so "com.lorvitec.Book2" gives the folder
		// "comlorvitecBook2" and the database "comlorvitecBook2.db"; downloads sit under a
		// per-uuid subfolder, images in one shared folder.
		AppConfig.appDirName = getPackageName().replace(".", "");
		AppConfig.databaseName = AppConfig.appDirName + ".db";
		AppConfig.novelCacheDir = "/sdcard/" + AppConfig.appDirName
				+ "/download/" + uuid + "/";
		AppConfig.imageCacheDir = "/sdcard/" + AppConfig.appDirName + "/images/";
	}

	/**
	 * 保存用户唯一标识符（uuid）
	 * 
	 * @param uuid
	 *            uuid
	 */
	private void saveUuid(String uuid) {
		// commit writes the value synchronously before returning.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("uuid", uuid);
		// 提交保存
		editor.commit();
	}

	/**
	 * 刷新列表数据
	 */
	@Override
	public void onRefresh() {
		// Resetting to 0 makes onResult clear the shared list before adding the fresh page.
		pageIndex = 0;
		loadBooks(false, pageIndex);
	}

	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMore() {
		// The counter is raised before the request; onResult lowers it again if the page brings no
		// books or fails.
		pageIndex++;
		loadBooks(false, pageIndex);
	}

	/**
	 * 注册状态改变观察者
	 */
	@Override
	protected void onStart() {
		// Registration here pairs with unregistration in onStop, so status broadcasts sent while
		// the activity is stopped are not received.
		super.onStart();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("status_change");
		registerReceiver(downloadReceiver, intentFilter);
	}

	/**
	 * 注销状态改变观察者
	 */
	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(downloadReceiver);
	}

	/**
	 * 下载状态改变广播接收器
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only broadcasts whose track_url is already in nameToDownloadMap are handled; missing
			// extras default to status 3, percent -1 and size 0.
			String trackUrl = intent.getStringExtra("track_url");
			if (AppConfig.nameToDownloadMap.containsKey(trackUrl)) {
				int status = intent.getIntExtra("download_status", 3);
				int percent = intent.getIntExtra("download_percent",-1);
				long filesize = intent.getLongExtra("download_file_size", 0);
				if (status != 4) {
					// 更改下载状态
					AppConfig.nameToDownloadMap.get(trackUrl)
							.setStatus(status);
					// 更改文件大小
					AppConfig.nameToDownloadMap.get(trackUrl).setFileSize(
							filesize);
					// 更改下载进度
					AppConfig.nameToDownloadMap.get(trackUrl).setPercent(percent);
					// The range check keeps the default -1 and any other out-of-range percent out
					// of nameToIdMap.
					if (percent >= 0 && percent <= 100){
						AppConfig.nameToIdMap.put(trackUrl, percent);
					}
					AppConfig.nameToFlagMap.put(trackUrl, status);
					handler.sendEmptyMessage(0);
				} else if (status == 4) {
					// For status 4 the download entry is left unchanged and only the flag map
					// records 5.
					AppConfig.nameToFlagMap.put(trackUrl, 5);
					handler.sendEmptyMessage(-1);
				}

			}
		}
	};

	/**
	 * 刷新列表
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both message codes sent by the receiver, 0 and -1, just redraw the rows; msg.what is
			// not read.
			super.handleMessage(msg);
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * 列表项点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition, long resId) {
		// The row's ShareBook comes from the adapter at the clicked position, and only its Novel
		// is passed on to BookDetailActivity.
		ShareBook shareBook = (ShareBook) adapterView.getAdapter().getItem(
				itemPosition);
		Novel novel = shareBook.getNovel();
		BookDetailActivity.start(context, novel, true);
	}
}
