/*
 * Shows one novel's details, works out whether it is bought, collected and downloaded, and handles
 * the pay, read, collect and share buttons. onCreate copies the Novel and purchase flag from the
 * launching intent into currentBook and bought, fills the views, seeds downloadProgress from any
 * stored download record, and starts a background query for purchase and collection state.
 * Download broadcasts, the pay-success handler, onResume and the end of that query all call
 * updateButtons, which derives the read and collect buttons from bought, collected, downloadTask
 * and downloadProgress. Pay and collect first run a login when no user id is known, then repeat
 * the action after a successful login.
 */
package com.lorvitec.Book2.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lib.ImageLoader;
import com.lorvitec.Book2.b.DownloadDao;
import com.lorvitec.Book2.pay.PayUtils;
import com.lorvitec.Book2.utils.Common;
import com.lorvitec.Book2.utils.NovelDownloader;
import com.lorvitec.Book2.utils.PersonalPrefs;
import com.lorvitec.download.DownloadItem;
import com.lorvitec.download.DownloadProgress;
import com.lorvitec.gamecenter.util.AccountValidator;
import com.lorvitec.utils.AppConfig;
import com.lorvitec.utils.ResourceUtils;
import com.lorvitec.utils.StringUtils;
import com.privaria.platform.domain.go.Novel;
import com.privaria.usertraffic.app.ExchangeListener;
import com.privaria.usertraffic.app.UserSession;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BookDetailActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Static so the download receiver can read it through the class name; each onCreate overwrites
	 * it, so it holds the book of the most recently created detail screen.
	 */
	public static Novel currentBook;
	
	private Context context;
	private ImageView backButton;
	private ImageView shareButton;
	private ImageView coverImage;
	private TextView titleView;
	private TextView authorView;
	private TextView sizeView;
	private TextView dateView;
	private Button payButton;
	private Button tryReadButton;
	private TextView collectView;
	private TextView descriptionView;

	private ProgressDialog progressDialog;
	/**
	 * Starts from the "isBuy" extra, then is overwritten by the loadUserState result and by
	 * payHandler; it picks the pay button text and the read button label.
	 */
	private boolean bought = false;
	/**
	 * Written on background threads in loadUserState and collect, and read on the UI thread in
	 * updateButtons and collect's onPostExecute.
	 */
	private boolean collected = false;
	private String userId;
	/**
	 * Stored download record for the book's source URL, or null when none was found; read()
	 * enqueues a new download only while this is null.
	 */
	private DownloadItem downloadTask;
	/**
	 * Latest known download status and percent, seeded by loadDownloadState and then updated by
	 * downloadReceiver.
	 */
	private DownloadProgress downloadProgress = new DownloadProgress();
	
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		IntentFilter filter = new IntentFilter();
		filter.addAction("status_change");
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(downloadReceiver, filter);
		
		if (preferences == null) {
			preferences = getSharedPreferences("systemsetting",
					Context.MODE_PRIVATE);
		}
		userId = UserSession.getUserId();
		currentBook = (Novel) getIntent().getSerializableExtra("book");
		bought = getIntent().getBooleanExtra("isBuy", false);
		// The layout, like every view id below, is looked up by name at runtime rather than
		// through generated R constants.
		setContentView(getResources().getIdentifier("bookbrowser_bookdetail_view", "layout", context.getPackageName()));
		initViews();
		bindListeners();
		fillBookInfo();
		loadDownloadState();
		// initViews must run before fillBookInfo and the state loaders because they all write to
		// the views; loadDownloadState fills downloadProgress before the async query's
		// updateButtons reads it.
		loadUserState();
	}

	private void initViews() {
		backButton = (ImageView) findViewById(getResId("id", "bookbrowser_back"));
		shareButton = (ImageView) findViewById(getResId("id", "bookbrowser_share"));
		coverImage = (ImageView) findViewById(getResId("id", "bookbrowser_img"));
		titleView = (TextView) findViewById(getResId("id", "bookbrowser_booktitle"));
		authorView = (TextView) findViewById(getResId("id", "bookbrowser_author"));
		sizeView = (TextView) findViewById(getResId("id", "bookbrowser_size"));
		dateView = (TextView) findViewById(getResId("id", "bookbrowser_date"));
		payButton = (Button) findViewById(getResId("id", "bookbrowser_pay"));
		tryReadButton = (Button) findViewById(getResId("id", "bookbrowser_tryread"));
		collectView = (TextView) findViewById(getResId("id", "bookbrowser_btn_collect"));
		descriptionView = (TextView) findViewById(getResId("id", "bookbrowser_description"));
		// The custom typeface is applied only on API level 9 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			payButton.setTypeface(Common.getTypeface(context));
			tryReadButton.setTypeface(Common.getTypeface(context));
			collectView.setTypeface(Common.getTypeface(context));
		}
	}

	private void bindListeners() {
		backButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		payButton.setOnClickListener(this);
		tryReadButton.setOnClickListener(this);
		collectView.setOnClickListener(this);
	}

	private void fillBookInfo() {
		ImageLoader loader = new ImageLoader(coverImage);
		loader.load(currentBook.getImgUrl(), true, true, 0, getResId("drawable", "bookbrowser_book0"));
		titleView.setText(currentBook.getName());
		authorView.setText("作者：" + currentBook.getAuthor());
		sizeView.setText("大小：" + currentBook.getFileSize().toUpperCase());
		// premiereDate is treated as epoch milliseconds and formatted with a year-month-day
		// pattern.
		dateView.setText("上传日期："
				+ new SimpleDateFormat("yyyy年MM月dd日").format(new Date(currentBook.getPremiereDate())));
		// 适配试读和购买操作按钮
		if (currentBook.getCost() > 0) {
			// Paid book: the price goes on the pay button and try-read is enabled only when free
			// pages exist, e.g. freePage 0 disables it. Free book: pay is disabled at 0.00 and
			// try-read keeps its layout default.
			payButton.setText("￥" + currentBook.getCost());
			payButton.setEnabled(true);
			if (currentBook.getFreePage() <= 0) {
				tryReadButton.setEnabled(false);
			} else {
				tryReadButton.setEnabled(true);
			}
		} else {
			payButton.setText("￥0.00");
			payButton.setEnabled(false);
		}
		descriptionView.setText(currentBook.getDescription());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		// Runs before super.onResume so returning from the reader or the payment screen redraws
		// the buttons from current state.
		updateButtons();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(downloadReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == getResId("id", "bookbrowser_pay")) {
			// A blank user id routes to login(), whose success callback continues into pay().
			if (!StringUtils.isNotBlank(userId)) {
				login();
			} else {
				pay();
			}
		} else if (id == getResId("id", "bookbrowser_tryread")) {
			read();
		} else if (id == backButton.getId()) {
			finish();
		} else if (id == collectView.getId()) {
			collect();
		} else if (id == shareButton.getId()) {
			ResourceUtils.shareUrl(context, currentBook.getName(), currentBook.getSrcUrl());
		}
	}

	/**
	 * On success the new user id is saved to PersonalPrefs and to userId, the user is marked
	 * online, and pay() runs; a cancel only shows a toast. An exception thrown while starting the
	 * login is printed and dropped.
	 */
	private void login() {
		try {
			UserSession.login(context, new ExchangeListener() {

				@Override
				public void success() {
					PersonalPrefs.setUserId(context, UserSession.getUserId());
					PersonalPrefs.setOnline(context, true);
					Log.d("LOGIN_TAG", ">>>>>>>>>>>>> Login success <<<<<<<<<<<<<");

					Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show();
					userId = UserSession.getUserId();
					pay();
				}

				@Override
				public void cancle() {
					Toast.makeText(context, "登录取消", Toast.LENGTH_SHORT).show();
					Log.d("LOGIN_TAG", ">>>>>>>>>>>>> Login cancle <<<<<<<<<<<<<");
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void read() {
		String srcurl = currentBook.getSrcUrl();
		// When the source URL is empty no lookup happens and downloadTask keeps whatever value it
		// already had.
		if (!TextUtils.isEmpty(srcurl)) {
			downloadTask = DownloadDao.getInstance(context).findByUrl(srcurl);
		}
		if (downloadTask == null) {
			// With no stored record the book is queued for download along with the bought flag;
			// later status broadcasts drive the button through updateButtons.
			NovelDownloader.addToDownloadList(context, currentBook, bought);
			tryReadButton.setText("正在下载");
		} else {
			// 下载完成
			if (downloadTask.getStatus() == 1) {
				// Status 1 counts as finished. The file name joins the last segment of the image
				// URL, the author and the name, e.g. ".../abc.jpg", author "A", name "N" gives
				// "abc.jpg_A_N".
				String imgUrl = currentBook.getImgUrl();
				String fileNFlag = imgUrl.substring(imgUrl.lastIndexOf("/") + 1);
				String filename = fileNFlag + "_" + currentBook.getAuthor()
						+ "_" + currentBook.getName();
				String path;
				// A paid book with free pages uses the ".cod" extension whether bought or not;
				// every other book uses ".cfe"; both live under AppConfig.novelCacheDir.
				if ((currentBook.getCost() > 0) && (currentBook.getFreePage() > 0)) {
					if (bought) {
						path = AppConfig.novelCacheDir + "/" + filename + ".cod";
					} else {
						path = AppConfig.novelCacheDir + "/" + filename + ".cod";
					}
				} else {
					path = AppConfig.novelCacheDir + "/" + filename + ".cfe";
				}
				File file = new File(path);
				// File.length() also returns 0 for a missing file, so a missing file shows the
				// same empty-file toast.
				if (file.length() == 0) {
					Toast.makeText(context, "该文件为空文件", Toast.LENGTH_SHORT).show();
				} else {
					// The reader receives the file path under the key "aaa" along with the source
					// and icon URLs.
					Intent bookintent = new Intent(context, Read.class);
					bookintent.putExtra("aaa", path);
					bookintent.putExtra("bookUrl", currentBook.getSrcUrl());
					bookintent.putExtra("iconUrl", currentBook.getImgUrl());
					context.startActivity(bookintent);
				}
			} else {
				Toast.makeText(context, "书目正在下载中", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public void loadDownloadState() {
		String url = currentBook.getSrcUrl();
		if (!TextUtils.isEmpty(url)) {
			downloadTask = DownloadDao.getInstance(context).findByUrl(url);
		}
		if (downloadTask != null) {
			// Percent uses whole-number division, e.g. 512 of 2048 bytes gives 25; a size of 0
			// gives 0 instead of dividing by zero.
			downloadProgress.setPercent(downloadTask.getSize() == 0 ? 0 : downloadTask.getDownloadedSize() * 100 / downloadTask.getSize());
			downloadProgress.setStatus(downloadTask.getStatus());
			downloadProgress.setFileSize(downloadTask.getSize());
			downloadProgress.setUrl(downloadTask.getUrl());
		}
	}
	
	private void loadUserState() {
		// Result codes: 3 bought, 2 not bought, and 0 when the service call throws, since i keeps
		// its initial 0. An already bought book skips the network queries.
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				Integer i = 0;
				if (bought) {
					// 已购买
					i = 3;
				} else {
					try {
						String id = preferences.getString("uuid", null);
						// The book key is its image URL with the fixed host prefix removed;
						// collect() sends the same key to addCollection.
						Boolean b = Common.getNovelService().userIsBuy(id, userId,
								currentBook.getImgUrl().replace("http://books.example:6060/xiaoshuo5", ""));
						collected = Common.getUserService().isCollect(userId,
								currentBook.getImgUrl().replace("http://books.example:6060/xiaoshuo5", ""));
						if (!b) {
							// 未购买
							i = 2;
						} else {
							// 已购买
							i = 3;
						}
					} catch (Exception e) {
						e.printStackTrace();

					}
				}
				return i;
			}
			
			@Override
			protected void onPreExecute() {
				// One dialog is shared with collect(): it is created once, made non-cancelable and
				// reused with a new message.
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(context);
					progressDialog.setCancelable(false);
					progressDialog.setMessage("加载数据...");
				} else {
					progressDialog.setMessage("加载数据...");
				}
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				if ((progressDialog != null) && (progressDialog.isShowing())) {
					progressDialog.dismiss();
				}
				switch (result) {
				// Code 0 shows the network toast and then falls through into the not-bought
				// branch, so a failed lookup leaves pay enabled with the price.
				case 0: // 网络错误
					Toast.makeText(context, getResId("string", "browser_netError"), Toast.LENGTH_LONG).show();
				case 1:
				case 2:
					bought = false;
					payButton.setEnabled(true);
					payButton.setText("￥" + currentBook.getCost());
					break;
				case 3:
					bought = true;
					payButton.setEnabled(false);
					payButton.setText("已购");
					break;
				}
				// Also shows the collected value set by the background query.
				updateButtons();
			}
		}.execute();
	}
	
	/**
	 * Rules apply in order and later ones win: the base enable rule, then a 1-99 percent disables
	 * the button with a downloading label, then status 1 enables it as read or try-read. Otherwise
	 * a bought book with no record shows download. E.g. percent 50, status 0, not bought gives a
	 * disabled downloading label.
	 */
	private void updateButtons() {
		tryReadButton.setEnabled(bought || currentBook.getCost() <= 0 || currentBook.getFreePage() > 0);
		int percent = downloadProgress.getPercent();
		if ((percent > 0) && (percent < 100)) {
			tryReadButton.setText("正在下载");
			tryReadButton.setEnabled(false);
		}
		// 下载完成
		if (downloadProgress.getStatus() == 1) {
			tryReadButton.setText(bought ? "开始阅读" : "免费试读");
			tryReadButton.setEnabled(true);
		} else {
			if (bought) {
				if (downloadTask == null) {
					tryReadButton.setText("下载");
					tryReadButton.setEnabled(true);
				}
			}
		}
		collectView.setEnabled(!collected);
		collectView.setText(collected ? "已收藏" : "收藏");
	}

	/**
	 * 接口
	 * @param srcContext 上下文context
	 * @param mNovel 书的基本信息
	 * @param isPay 是否购买
	 */
	public static void start(Context srcContext, Novel mNovel, boolean isPay) {
		// The extra keys "book" and "isBuy" match what onCreate reads back.
		srcContext.startActivity(new Intent(srcContext, BookDetailActivity.class)
				.putExtra("book", mNovel)
				.putExtra("isBuy", isPay));
	}

	public void collect() {
		// Re-read on every call because a login may have happened since onCreate.
		userId = UserSession.getUserId();
		if (StringUtils.isNotBlank(userId)) {
			new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected void onPreExecute() {
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(context);
						progressDialog.setCancelable(false);
						progressDialog.setMessage("正在收藏...");
					} else {
						progressDialog.setMessage("正在收藏...");
					}
					if (!progressDialog.isShowing()) {
						progressDialog.show();
					}
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					Boolean b = true;
					// With no network the service is never called; a thrown service error also
					// returns false, and collected becomes true only after addCollection returns.
					if (!AccountValidator.checkNetwork(context, true)) {
						b = false;
					} else {
						try {
							Common.getUserService().addCollection(userId,
									currentBook.getImgUrl().replace("http://books.example:6060/xiaoshuo5", ""));
							collected = true;
						} catch (Exception e) {
							e.printStackTrace();
							b = false;
						}
					}
					return b;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					if ((progressDialog != null) && (progressDialog.isShowing())) {
						progressDialog.dismiss();
					}
					// Both no network and a service failure show the same network-error message.
					if (result) {
						Toast.makeText(context, getResId("string", "bookbrowser_collectsuccess"), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(context, getResId("string", "browser_netError"), Toast.LENGTH_LONG).show();
					}
					collectView.setEnabled(!collected);
					collectView.setText(collected ? "已收藏" : "收藏");
				}
			}.execute();
		} else {
			try {
				// After a successful login collect() calls itself again, and this time the user id
				// is present.
				UserSession.login(context, new ExchangeListener() {

					@Override
					public void success() {
						Log.d("LOGIN_TAG", ">>>>>>>>>>>>> Login success <<<<<<<<<<<<<");

						PersonalPrefs.setUserId(context, UserSession.getUserId());
						PersonalPrefs.setOnline(context, true);
						Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show();
						userId = UserSession.getUserId();
						collect();
					}

					@Override
					public void cancle() {
						Toast.makeText(context, "登录取消", Toast.LENGTH_SHORT).show();
						Log.d("LOGIN_TAG", ">>>>>>>>>>>>> Login cancle <<<<<<<<<<<<<");
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * 支付
	 */
	private void pay() {
		// The cost is multiplied by 100 and truncated to int, e.g. 2.5 becomes 250. Success posts
		// message 101 so payHandler updates the UI; failure does nothing.
		PayUtils.startPay(BookDetailActivity.this, 
				(int) (currentBook.getCost() * 100), 
				currentBook.getName(), 
				currentBook.getImgUrl(), 
				currentBook.getScale(), 
				currentBook.getSupplier(), 
				new PayUtils.PaySuccessCallBack() {
					
					@Override
					public void handleSuccess() {
						payHandler.sendEmptyMessage(101);
					}
					
					@Override
					public void handleFail() {
						
					}
		});
	}
	
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("track_url");
			// Broadcasts for other books are ignored by matching track_url against the current
			// book's source URL.
			if (BookDetailActivity.currentBook.getSrcUrl().equals(url)) {
				int status = intent.getIntExtra("download_status", 3);
				int percent = intent.getIntExtra("download_percent", -1);
				long fileSize = intent.getLongExtra("download_file_size", 0);
				// A missing percent defaults to -1 and falls outside 0-100, so such broadcasts
				// change nothing; a missing status would default to 3.
				if ((percent >= 0) && (percent <= 100)) {
					downloadProgress.setUrl(url);
					downloadProgress.setStatus(status);
					downloadProgress.setFileSize(fileSize);
					downloadProgress.setPercent(percent);
					// The button refresh goes through refreshHandler as message 100 instead of
					// running here.
					refreshHandler.sendEmptyMessage(100);
				}
			}
		}
	};

	/**
	 * Created when the activity is constructed, so its messages are handled on that thread's
	 * looper.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 100) {
				updateButtons();
			}
		};
	};
	
	/**
	 * 支付成功后
	 */
	private Handler payHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Marks the book bought, locks the pay button, refreshes the read button, then updates
			// the stored download record for the source URL with the value 0.
			if (msg.what == 101) {
				bought = true;
				payButton.setEnabled(false);
				payButton.setText("已购");
				updateButtons();
				DownloadDao.getInstance(context).updateDetailByUrl(currentBook.getSrcUrl(), 0);
			}
		}
	};
	
}
