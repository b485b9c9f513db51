/*
 * Lists remote novels with cover, title, author, a shortened description and a shelf button, and
 * on a tap starts, pauses, resumes or cancels a download or opens payment. Download state lives in
 * three static AppConfig maps keyed by source URL: nameToDownloadMap holds progress objects,
 * nameToIdMap a percent and nameToFlagMap a state flag. The constructor seeds the maps from
 * DownloadDao, and getView reads them to choose the status text and the button. A tap runs
 * checkAndDownload, whose AsyncTask asks the novel service whether the book was bought. It then
 * either acts on an existing task, inserts and queues a new one, or starts payment; a successful
 * payment re-enters DownloadFile with isPaied true.
 */
package com.lorvitec.Book2.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitec.Book2.b.DownloadDao;
import com.lorvitec.Book2.pay.PayUtils;
import com.lorvitec.Book2.utils.Common;
import com.lorvitec.Book2.utils.image.ImageLoadCallback;
import com.lorvitec.Book2.utils.image.ImageLoader;
import com.lorvitec.download.DownloadItem;
import com.lorvitec.download.DownloadProgress;
import com.lorvitec.download.DownloadService;
import com.lorvitec.download.DownloadServiceManager;
import com.lorvitec.utils.ApkInstaller;
import com.lorvitec.utils.AppConfig;
import com.lorvitec.utils.ResourceUtils;
import com.lorvitec.utils.ShellUtils;
import com.lorvitec.utils.StorageUtils;
import com.lorvitec.utils.StringUtils;
import com.privaria.platform.domain.go.Novel;
import com.privaria.usertraffic.app.UserSession;

import java.io.File;
import java.util.List;

// 小说列表适配器
public class NovelListAdapter extends BaseAdapter {

	/**
	 * Shared by every instance and created on the first getImageLoader call.
	 */
	private static ImageLoader sImageLoader = null;
	/**
	 * Holder of the row last bound in getView; updateDownloadButton and setButtonText write
	 * through it, so they only reach the intended row when called inside getView after it is
	 * assigned.
	 */
	public ViewHolder holder;
	private Context context;
	private boolean editMode = false;
	private ListView listView;
	private SharedPreferences preferences;
	private ProgressDialog progressDialog = null;
	private List<Novel> novels;
	private ListView bookListView;
	private DownloadDao bookDatabase;
	private List<DownloadItem> downloadTasks;
	/**
	 * Listing taken when loadCacheFiles runs, which the constructor does once; files saved later
	 * are not seen until it is called again.
	 */
	private File[] cacheFiles;
	private LayoutInflater inflater;
	static class ViewHolder {
		public ImageView cover;
		public TextView title;
		public TextView author;
		public TextView description;
		public TextView status;
		public Button downloadButton;
	}
	
	/**
	 * The position is captured at bind time and the novel is looked up at click time, so after
	 * setNovels replaces the list, the position indexes the new list.
	 */
	class BookItemClickListener implements View.OnClickListener{
		
		private int position;
		
		public BookItemClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Novel novel = novels.get(position);
			checkAndDownload(novel, false);
		}
		
	}
	/**
	 * preferences supplies the "uuid" device id used by the purchase check. Unlike
	 * LocalBookAdapter, the state loading here adds entries without clearing the shared maps.
	 */
	public NovelListAdapter(ListView listView, Context ctx, ListView bookListView, List<Novel> novels, DownloadDao bookDatabase) {
		this.context = ctx;
		this.listView = listView;
		if (preferences == null) {
			preferences = this.context.getSharedPreferences("systemsetting", Context.MODE_PRIVATE);
		}
		this.bookDatabase = bookDatabase;
		this.inflater = LayoutInflater.from(ctx);
		this.novels = novels;
		this.bookListView = bookListView;
		loadDownloadStates();
		loadCacheFiles();
	}

	public static ImageLoader getImageLoader() {
		if (sImageLoader == null) {
			sImageLoader = new ImageLoader();
		}
		return sImageLoader;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	public void setNovels(List<Novel> novels) {
		this.novels = novels;
	}

	// 列出缓存目录中的文件，目录不存在时先创建
	public void loadCacheFiles() {
		// Storage type 0 uses AppConfig.novelCacheDir and 1 a path under the app's data directory;
		// any other value leaves cacheDir null, and new File(null) throws NullPointerException.
		String cacheDir = null;
		int storageType = StorageUtils.getStorageType(context);
		switch (storageType) {
		case 0:
			cacheDir = AppConfig.novelCacheDir;
			break;
		case 1:
			cacheDir = "/data/data/" + context.getPackageName() + "/data/data/";
			break;
		default:
			break;
		}
		File cacheDirFile = new File(cacheDir);
		// If mkdirs fails, listFiles returns null, and getView skips the cache scan when
		// cacheFiles is null.
		if (!cacheDirFile.exists()) {
			cacheDirFile.mkdirs();
			ShellUtils.chmod("755", cacheDir);
		}
		cacheFiles = cacheDirFile.listFiles();
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return novels == null ? 0 : novels.size();
	}

	@Override
	public Object getItem(int position) {
		return novels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 检查并下载 根据是否已经购买从而决定是否需要进行支付
	 * @param novel
	 * @param skipPay
	 *            是否跳过支付
	 */
	public void checkAndDownload(final Novel novel, final boolean skipPay) {
		// The dialog is created once and reused across taps. The service query runs in
		// doInBackground off the UI thread, while result handling runs in onPostExecute on the UI
		// thread because it touches the dialog, toasts and views.
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(context);
					progressDialog.setMessage("准备下载");
				}
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
			}
			
			/**
			 * 用户是否已经购买
			 */
			protected Integer loadUserPurchaseState(Void... params) {
				// Result codes: 0 when the query throws, 2 not bought, 3 bought, 4 when neither a
				// user id nor a device id is set. The service receives the cover URL with the
				// server prefix removed, the prefix getView adds when binding.
				int downloadState = 0;
				try {
					String userId = UserSession.getUserId();
					String deviceID = preferences.getString("uuid", null);

					if (StringUtils.isNotBlank(userId) || StringUtils.isNotBlank(deviceID)) {
						// 查询用户是否购买过该本小说
						boolean isBought = Common.getNovelService().userIsBuy(deviceID, userId,
								novel.getImgUrl().replace("http://books.example:6060/xiaoshuo5", ""));
						downloadState = isBought ? 3 : 2;
					} else {
						// 用户未登录
						downloadState = 4;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return downloadState;
			};
			
			@Override
			protected void onPostExecute(Integer result) {
				showDownloadResult(result);
			}
			/**
			 * 根据加载结果进行后续操作
			 * 
			 * @param result
			 */
			protected void showDownloadResult(Integer result) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// Result 2 sets item state 1 and result 3 state 0; 4 leaves the state unset.
				DownloadItem download = new DownloadItem();
				// 0、出现异常（网络异常） 2、需要先支付 3、已经购买 4、未登录用户
				switch (result) {
				case 2:
					download.setState(1);
					break;
				case 3:
					download.setState(0);
					break;
				default:
					break;
				}
				// Only 0 stops the flow; a user who is not logged in (4) still reaches the
				// existing-task, free or payment branches.
				if (result == 0) {
					// 出现异常（网络异常） 不能进行下载
					Toast.makeText(context,
							ResourceUtils
									.getResourceId("string", "browser_netError", context.getPackageName()).intValue(),
							Toast.LENGTH_LONG).show();
				} else {
					// Novel data is carried in DownloadItem fields under other names: progress
					// holds the cost, speed the free page count, localPath the scale and imageUrl
					// the supplier. The cost is converted to double through its string form, and
					// DownloadFile and startPay read these fields back the same way.
					download.setUrl(novel.getSrcUrl());
					download.setTitle(novel.getName());
					download.setProgress(Double.parseDouble(new StringBuilder(String.valueOf(novel.getCost())).toString()));
					download.setSpeed(novel.getFreePage());
					download.setLocalPath(novel.getScale());
					download.setImageUrl(novel.getSupplier());

					// An existing map entry means the task already exists, so the tap acts on it
					// instead of starting another; nothing happens when checkNetwork fails.
					if (AppConfig.nameToDownloadMap != null && AppConfig.nameToDownloadMap.containsKey(novel.getSrcUrl())) {
						// 已经存在下载任务 ，则可点击暂停任务和恢复任务
						if (ResourceUtils.checkNetwork(context, true)) {
							handleDownloadAction(download);
						}
					} else if (skipPay || result == 3 || novel.getCost() <= 0 || novel.getFreePage() > 0) {
						// 直接构建下载
						DownloadProgress downloadProgress = new DownloadProgress();
						// A new task is free when skipPay is set, the book was bought, the cost is
						// zero or less, or free pages exist. It is registered with status 3,
						// percent 0 and flag 3 before queuing, so the redraw shows the row as
						// shelved and hides its button.
						downloadProgress.setStatus(3);
						downloadProgress.setUrl(novel.getSrcUrl());
						AppConfig.nameToDownloadMap.put(novel.getSrcUrl(), downloadProgress);
						AppConfig.nameToIdMap.put(novel.getSrcUrl(), 0);
						AppConfig.nameToFlagMap.put(novel.getSrcUrl(), 3);
						DownloadTask(download);
						notifyDataSetChanged();
					} else {
						// 进行支付
						startPay(download, novel.getImgUrl());
					}
				}
			}
			@Override
			protected Integer doInBackground(Void... params) {
				return loadUserPurchaseState(params);
			}
		}.execute();
	}


	/**
	 * Makes the same choice as the end of checkAndDownload, but from fields stored on the item:
	 * progress as the cost, speed as the free pages. The payment callback calls it with isPaied
	 * true, so a paid item becomes a new task unless one already exists. Unlike checkAndDownload,
	 * it does not call notifyDataSetChanged.
	 */
	public void DownloadFile(DownloadItem download, String bookCostDetail, boolean isPaied) {
		// 判断是否已经下载
		if (AppConfig.nameToDownloadMap != null && AppConfig.nameToDownloadMap.containsKey(download.getUrl())) {
			// 已经存在下载任务 ，则可点击暂停任务和恢复任务
			if (ResourceUtils.checkNetwork(context, true)) {
				handleDownloadAction(download);
			}
		} else if (isPaied || download.getProgress() <= 0 || download.getSpeed() > 0) {
			// 直接构建下载
			DownloadProgress downloadProgress = new DownloadProgress();
			downloadProgress.setStatus(3);
			downloadProgress.setUrl(download.getUrl());
			AppConfig.nameToDownloadMap.put(download.getUrl(), downloadProgress);
			AppConfig.nameToIdMap.put(download.getUrl(), 0);
			AppConfig.nameToFlagMap.put(download.getUrl(), 3);
			DownloadTask(download);
		} else {
			// 进行支付
			startPay(download, bookCostDetail);
		}
	}

	// 从数据库中加在内存中，下载的状态
	private void loadDownloadStates() {
		// Only nameToIdMap and nameToFlagMap are filled here, never nameToDownloadMap. Records
		// with size 0 are skipped to avoid dividing by zero. The percent is integer arithmetic:
		// 300 of 1200 gives 25. Status 3 becomes flag 3, 4 becomes 5 and 6 stays 6; other statuses
		// set no flag.
		downloadTasks = bookDatabase.queryAll();
		if (downloadTasks == null || downloadTasks.size() <= 0) {
			return;
		}
		for (DownloadItem downloadItem : downloadTasks) {
			if (downloadItem.getSize() == 0) {
				continue;
			}
			AppConfig.nameToIdMap.put(downloadItem.getUrl(),
					downloadItem.getDownloadedSize() * 100 / downloadItem.getSize());
			switch (downloadItem.getStatus()) {
			case 3:
				AppConfig.nameToFlagMap.put(downloadItem.getUrl(), 3);
				break;
			case 4:
				AppConfig.nameToFlagMap.put(downloadItem.getUrl(), 5);
				break;
			case 6:
				AppConfig.nameToFlagMap.put(downloadItem.getUrl(), 6);
			default:
				break;
			}
		}
	}

	/**
	 * 创建视图持有者
	 * 
	 * @return
	 */
	public ViewHolder createHolder(View convertView) {
		// View ids are resolved by name, so the row layout must define all six or the matching
		// field stays null.
		ViewHolder holder = new ViewHolder();

		holder.cover = (ImageView) convertView.findViewById(
				ResourceUtils.getResourceId("id", "bookbrowser_recommendedlist_item_img", context.getPackageName()).intValue());
		holder.title = (TextView) convertView.findViewById(
				ResourceUtils.getResourceId("id", "bookbrowser_recommendedlist_item_title", context.getPackageName())
						.intValue());
		holder.author = (TextView) convertView.findViewById(
				ResourceUtils.getResourceId("id", "bookbrowser_recommendedlist_item_author", context.getPackageName())
						.intValue());

		holder.downloadButton = (Button) convertView.findViewById(
				ResourceUtils.getResourceId("id", "browser_book_item_download_btn", context.getPackageName()).intValue());
		holder.description = (TextView) convertView.findViewById(ResourceUtils
				.getResourceId("id", "bookbrowser_recommendedlist_introduction", context.getPackageName()).intValue());
		holder.status = (TextView) convertView.findViewById(
				ResourceUtils.getResourceId("id", "browser_book_item_btnstates", context.getPackageName()).intValue());
		return holder;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 如果数据为空或位置超出数据范围
		if (novels == null || novels.size() <= 0 || novels.size() <= position) {
			return convertView;
		}
		Novel novel = novels.get(position);
		// Relative image and source URLs get the server prefix once; the contains check keeps a
		// later bind from prefixing again. The novel is changed in place, so every source-URL map
		// key from here on is the prefixed form.
		if (StringUtils.isNotBlank(novel.getImgUrl())) {
			if (!novel.getImgUrl().contains("http://books.example:6060/xiaoshuo5")) {
				novel.setImgUrl("http://books.example:6060/xiaoshuo5" + novel.getImgUrl());
				novel.setSrcUrl("http://books.example:6060/xiaoshuo5" + novel.getSrcUrl());
			}
		}
		if (convertView == null) {
			convertView = inflater.inflate(
					ResourceUtils.getResourceId("layout", "bookbrowser_recommendedlist_item", context.getPackageName())
							.intValue(),
					null);
			holder = createHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A new listener per bind carries the current position, so a recycled button never acts on
		// its previous row.
		BookItemClickListener bookItemClickListener = new BookItemClickListener(position);
		holder.downloadButton.setOnClickListener(bookItemClickListener);
		// 获取图片的URL
		String imageUrl = novel.getImgUrl();
		double novelCost = novel.getCost();
		double novelFreePage = novel.getFreePage();

		holder.cover.setTag(imageUrl);
		// A non-null return is applied at once. Otherwise the callback looks the view up by its
		// URL tag within listView, so a cover already re-tagged for another URL does not get the
		// late image.
		Drawable drawable = getImageLoader().loadImage(holder.cover, imageUrl, new ImageLoadCallback() {
			@Override
			public void onImageLoaded(ImageView imageView, Drawable drawable, String url) {
				ImageView image = (ImageView) listView.findViewWithTag(url);
				if (image != null && drawable != null) {
					image.setImageDrawable(drawable);
				}
			}
		});
		if (drawable != null) {
			holder.cover.setImageDrawable(drawable);
		}

		// A null title, author or description leaves the text the recycled view already showed.
		if (novel.getName() != null) {
			holder.title.setText(novel.getName());
		}
		if (novel.getAuthor() != null) {
			holder.author.setText("作者：" + novel.getAuthor());
		}
		// 简介超过30个字 省略显示（后面+ “...”）
		if (novel.getDescription() != null) {
			// Up to 30 characters show in full; 31 or more show the first 30 plus "...".
			if (novel.getDescription().length() <= 30) {
				holder.description.setText("简介：[" + novel.getDescription());
			} else {
				holder.description.setText("简介：[" + novel.getDescription().substring(0, 30) + "...");
			}
		}
		// Three cases: a flag other than 5 means a tracked task, no flag means the cache files are
		// scanned for a saved copy, and flag 5 shows the shelved status. In the first case a
		// percent of 100 hides the button, while 0 to 99 leave it as the recycled view had it
		// until the switch below.
		if (AppConfig.nameToFlagMap.containsKey(novel.getSrcUrl())
				&& AppConfig.nameToFlagMap.get(novel.getSrcUrl()).intValue() != 5) {
			if (AppConfig.nameToIdMap.containsKey(novel.getSrcUrl())) {
				if (AppConfig.nameToIdMap.get(novel.getSrcUrl()).intValue() >= 0
						&& AppConfig.nameToIdMap.get(novel.getSrcUrl()).intValue() <= 100) {
					if (AppConfig.nameToDownloadMap.containsKey(novel.getSrcUrl())) {
						if (AppConfig.nameToIdMap.get(novel.getSrcUrl()).intValue() != 100) {
							holder.status.setText("已添加到书架");
							holder.status.setVisibility(View.VISIBLE);
						} else {
							// 已经添加到书架
							holder.status.setText("已添加到书架");
							holder.status.setVisibility(View.VISIBLE);
							updateDownloadButton("添加到书架", false, novelFreePage, novelCost);
						}
					}
				}
			}
		} else if (!AppConfig.nameToFlagMap.containsKey(novel.getSrcUrl())) {
			if (novelCost > 0) {
				holder.status.setText("");
				holder.status.setVisibility(View.GONE);
			} else {
				holder.status.setText("");
				holder.status.setVisibility(View.GONE);
			}
			updateDownloadButton("添加到书架", true, novelFreePage, novelCost);

			// A cache file matches when its name is the last segment of the image URL, the author
			// and the name joined by underscores, plus .cfe or .cod. For example, cover 12.jpg by
			// A titled B matches 12.jpg_A_B.cfe; a match marks the row shelved and hides the
			// button.
			if (cacheFiles != null) {
				for (int i = 0, len = cacheFiles.length; i < len; i++) {
					if (cacheFiles[i].isFile() && (cacheFiles[i].toString().contains(".cfe") || cacheFiles[i]
							.toString().contains(".cod"))) {
						String localFileName = novel.getImgUrl().substring(novel.getImgUrl().lastIndexOf("/") + 1)
								+ "_" + novel.getAuthor() + "_" + novel.getName();
						if (new StringBuilder(String.valueOf(localFileName)).append(".cfe").toString()
								.equals(cacheFiles[i].toString().substring(
										cacheFiles[i].toString().lastIndexOf("/") + 1))
								|| new StringBuilder(String.valueOf(localFileName)).append(".cod").toString()
										.equals(cacheFiles[i].toString().substring(
												cacheFiles[i].toString().lastIndexOf("/") + 1))) {
							holder.status.setText("已添加到书架");
							holder.status.setVisibility(View.VISIBLE);
							updateDownloadButton("添加到书架", false, novelFreePage, novelCost);
						}
					}
				}
			}
		} else {
			holder.status.setText("已添加到书架");
			holder.status.setVisibility(View.VISIBLE);
			setButtonText("继续", false);
		}

		// Flags 0, 3, 5 and 6 all hide the button, so it stays visible only for rows with no flag
		// and no cached copy.
		if (AppConfig.nameToFlagMap.containsKey(novel.getSrcUrl())) {
			switch (AppConfig.nameToFlagMap.get(novel.getSrcUrl()).intValue()) {
			case 0:
				updateDownloadButton("添加到书架", false, novelFreePage, novelCost);
				break;
			case 3:
				setButtonText("暂停", false);
				break;
			case 5:
				setButtonText("继续", false);
				break;
			case 6:
				setButtonText("继续", false);
				break;
			default:
				break;
			}
		}
		return convertView;
	}

	/**
	 * 更新下载按钮
	 * 
	 * @param text
	 *            按钮文字
	 */
	private void updateDownloadButton(String text, boolean isVisible, double novelFreePage, double novelCost) {
		// When visible, a book with both a cost and free pages always shows 添加到书架, whatever text
		// is passed; when hidden, the text is ignored.
		if (isVisible) {
			holder.downloadButton.setVisibility(View.VISIBLE);
			if (novelCost > 0 && novelFreePage > 0) {
				holder.downloadButton.setText("添加到书架");
			} else {
				holder.downloadButton.setText(text);
			}
		} else {
			holder.downloadButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 设置按钮文字
	 * 
	 * @param text
	 *            按钮文字
	 */
	private void setButtonText(String text, boolean isVisible) {
		if (isVisible) {
			holder.downloadButton.setVisibility(View.VISIBLE);
			holder.downloadButton.setText(text);
		} else {
			holder.downloadButton.setVisibility(View.GONE);
		}
	}

	private void DownloadTask(DownloadItem downloadTask) {
		bookDatabase.insert(downloadTask);
		DownloadServiceManager.sendCommand(downloadTask.getUrl());
	}

	/**
	 * 处理下载 开始下载和暂停下载
	 * 
	 * @param downloadTask
	 */
	private void handleDownloadAction(DownloadItem downloadTask) {
		if (downloadTask == null) {
			return;
		}
		String url = downloadTask.getUrl();
		// Reads the status from nameToDownloadMap, so the URL must already be in the map, as both
		// callers check, or get returns null and getStatus throws. Status 3 pauses and sets flag
		// 6, and 6 resumes and sets flag 3. Statuses 2 and 9 cancel the task and drop its progress
		// and percent entries, leaving the flag; 9 also deletes the cached novel.
		switch (AppConfig.nameToDownloadMap.get(url).getStatus()) {
		case 3:
			// 暂停下载
			AppConfig.nameToFlagMap.put(url, 6);
			Intent intent = new Intent(context, DownloadService.class);
			intent.setAction("download_cmd_pause_download");
			intent.putExtra("track_url", url);
			downloadTask.setStatus(6);
			context.startService(intent);
			break;
		case 6:
			// 继续下载
			AppConfig.nameToFlagMap.put(url, 3);
			intent = new Intent(context, DownloadService.class);
			intent.setAction("download_cmd_pause_resume_download");
			intent.putExtra("track_url", url);
			downloadTask.setStatus(3);
			context.startService(intent);
			break;
		case 2:
			// 删除下载。
			intent = new Intent(context, DownloadService.class);
			intent.setAction("download_cmd_cancel_download");
			intent.putExtra("track_url", url);
			context.startService(intent);
			// 删除下载记录
			AppConfig.nameToDownloadMap.remove(url);
			AppConfig.nameToIdMap.remove(url);
			notifyDataSetChanged();
			break;
		case 9:
			// 删除下载记录
			intent = new Intent(context, DownloadService.class);
			intent.setAction("download_cmd_cancel_download");
			intent.putExtra("track_url", url);
			context.startService(intent);
			AppConfig.nameToDownloadMap.remove(url);
			AppConfig.nameToIdMap.remove(url);
			notifyDataSetChanged();
			ApkInstaller.deleteCachedNovel(url);
			break;
		default:
			break;
		}
	}

	/**
	 * 开始支付工具
	 * 
	 * @param task
	 * @param bookCostDetail
	 */
	private void startPay(final DownloadItem task, final String bookCostDetail) {
		// The amount is the cost stored in progress times 100, truncated to int, e.g. 1.5 gives
		// 150; the context must be an Activity or the cast throws. On success, the record's detail
		// for the URL is set to 0 and DownloadFile runs again with isPaied true. A failure does
		// nothing.
		PayUtils.startPay((Activity) context, (int) (task.getProgress() * 100), task.getTitle(), bookCostDetail,
				task.getLocalPath(), task.getImageUrl(), new PayUtils.PaySuccessCallBack() {
					@Override
					public void handleSuccess() {
						bookDatabase.updateDetailByUrl(task.getUrl(), 0);
						System.out.println("ssssssssssss" + task.getUrl());
						DownloadFile(task, bookCostDetail, true);
					}

					@Override
					public void handleFail() {

					}
				});

	}
}
