/*
 * Backs a ListView of collected novels: each row shows a cover, title, author, a shortened
 * introduction and a download button whose label and visibility come from the static AppConfig
 * maps keyed by the novel's source URL. The constructor loads saved download tasks into those maps
 * and lists the local cache directory, so rows can tell which books are downloading, paused or
 * stored. A button click runs startDownload, which checks purchase status in the background. It
 * then controls an existing task through handleDownloadAction, starts payment for a paid book with
 * no free pages, or registers, saves and starts a new task. A successful payment re-enters through
 * startDownloadTask with force set.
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
import com.lorvitec.utils.AppConfig;
import com.lorvitec.utils.ApkInstaller;
import com.lorvitec.utils.ResourceUtils;
import com.lorvitec.utils.ShellUtils;
import com.lorvitec.utils.StorageUtils;
import com.lorvitec.utils.StringUtils;
import com.privaria.platform.domain.go.Collect;
import com.privaria.platform.domain.go.Novel;
import com.privaria.usertraffic.app.UserSession;

import java.io.File;
import java.util.List;

public class RecommendAdapter extends BaseAdapter {

	private Context context;
	private List<Collect> collects;
	private LayoutInflater inflater;
	private List<DownloadItem> downloadTasks;
	private boolean editMode = false;
	private DownloadDao downloadDao;
	/**
	 * Holder of the row getView is binding; updateDownloadButton and updateButtonState act on it,
	 * so they are only called after getView has set it.
	 */
	public  ViewHolder currentHolder;
	private SharedPreferences preferences;
	/**
	 * Novel of the row most recently bound in getView; startDownload's parameter of the same name
	 * shadows this field inside the task.
	 */
	private Novel novel;
	private File[] cacheFiles;//本地已下载的小说文件
    private ListView listView;
    /**
     * Shared by every adapter instance and created lazily by getImageLoader.
     */
    private static ImageLoader imageLoader = null;
	public RecommendAdapter(Context context, ListView listView,List<Collect> collects,
			DownloadDao downloadDao) {

		this.context = context;
		// The field is still null when the constructor runs, so the settings file is opened here;
		// its "uuid" entry is read later as the device id in checkPurchase.
		if(preferences == null){
			preferences = this.context.getSharedPreferences("systemsetting", Context.MODE_PRIVATE);
		}
		this.downloadDao = downloadDao;
		this.inflater = LayoutInflater.from(context);
		this.collects = collects;
        this.listView = listView;
        // Both must run before the first getView, which reads the maps and cacheFiles they fill.
        loadDownloads();
        loadCacheFiles();
	}
	
	public static ImageLoader getImageLoader(){
		if(imageLoader == null){
			imageLoader = new ImageLoader();
		}
		return imageLoader;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}
	
	public void setCollects(List<Collect> collects) {
		this.collects = collects;
	}
	
	/**
	 * Picks the cache directory by storage type (0 uses AppConfig.novelCacheDir, 1 a directory
	 * under the app's data path), creates it with mode 755 if missing, and keeps its listing for
	 * getView's already-downloaded check.
	 */
	public void loadCacheFiles() {
		String path = null;
		switch (StorageUtils.getStorageType(context)) {
		case 0:
			path = AppConfig.novelCacheDir; 
			break;
		case 1:
			path = "/data/data/" + context.getPackageName() + "/data/data/"; 
			break;
		default:
			break;
		}
		File sdDir = new File(path);
		boolean sdCardExist = sdDir.exists();
		if (!sdCardExist) {
			sdDir.mkdirs();
			ShellUtils.chmod("755", path);
		}
		// listFiles can return null; getView then skips the file scan.
		cacheFiles = sdDir.listFiles();
	}

	@Override
	public int getCount() {
		return collects == null ? 0 : collects.size();
	}

	@Override
	public Object getItem(int position) {
		return collects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * 处理列表项下载按钮的点击
	 * @param novel 要下载的小说
	 * @param force 为true时跳过付费检查
	 */
	public void startDownload(final Novel novel, final boolean force) {
		// The purchase check runs off the main thread; the dialog is shown in onPreExecute and
		// dismissed in applyResult back on the main thread.
		new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				return checkPurchase(params);
			}

			@Override
			protected void onPostExecute(Integer result) {
				applyResult(result);
			}

			@Override
			protected void onPreExecute() {
				// The dialog is kept in a field and reused, so overlapping clicks share one
				// dialog.
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(context);
					progressDialog.setMessage("准备下载");
				}
				if(!progressDialog.isShowing()){
					progressDialog.show();
				}
			}

			/**
			 * 检查是否已经购买过
			 * 
			 * @return 0、网络异常 2、未购买 3、已购买 4、未登入
			 */
			protected Integer checkPurchase(Void... params) {
				// Stays 0 when the service call throws, which applyResult reports as a network
				// error.
				Integer status = 0;
				try {
					String sessionId = UserSession.getSessionKey();
					String imei = preferences.getString("uuid", null);
					// Status 4 only when neither the session key nor the stored uuid passes
					// isNotBlank; with either present the service is asked.
					if (!StringUtils.isNotBlank(sessionId)
							&& !StringUtils.isNotBlank(imei)) {
						status = 4;// 用户未登入
					} else {
						String imgUrl = novel.getImgUrl();
						// The service is queried with the image URL after the host prefix that
						// getView adds has been stripped.
						imgUrl = imgUrl.replace("http://books.example:6060/xiaoshuo5", "");
						boolean purchased = false;
						purchased = Common.getNovelService()
								.userIsBuy(imei, sessionId, imgUrl);
						status = purchased ? 3 : 2;// 3 已购买, 2 未购买
					}
				} catch (Exception e) {
					e.printStackTrace();
					status = 0;
				}
				return status;
			}

			protected void applyResult(Integer result) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// State 1 marks an unpaid book and 0 a bought one; for status 4 the state is left
				// at its default.
				DownloadItem task = new DownloadItem();
				switch (result) {
				case 2:// 未购买
					task.setState(1);
					break;
				case 3:// 已购买
					task.setState(0);
					break;
				default:
					break;
				}
				if(result == 0){
					Toast.makeText(context, context.getResources().getIdentifier(
							"browser_netError", "string", context.getPackageName()), Toast.LENGTH_LONG).show();
				}else{
					// The item's numeric slots carry pricing data: progress holds the cost and
					// speed the free page count, which startDownloadTask and startPay read back;
					// localPath holds scale and imageUrl holds supplier.
					task.setUrl(novel.getSrcUrl());
					task.setTitle(novel.getName());
					task.setProgress(novel.getCost());
					task.setSpeed(novel.getFreePage());
					task.setLocalPath(novel.getScale());
					task.setImageUrl(novel.getSupplier());
					// A URL already in nameToDownloadMap means a task exists, so the click
					// controls it instead of starting a new one.
					if (AppConfig.nameToDownloadMap != null
							&& AppConfig.nameToDownloadMap.containsKey(novel.getSrcUrl())) {
						if (ResourceUtils.checkNetwork(context, true)){
							handleDownloadAction(task);//执行点击按钮时的业务
						}
					} else {
						// Payment is needed only when not forced, not bought, priced above zero
						// and with no free pages; e.g. cost 2.0, freePage 0, status 2 goes to
						// startPay, while freePage 5 downloads directly.
						if (!force && result != 3
								&& novel.getCost() > 0
								&& novel.getFreePage() <= 0) {
							startPay(task, novel.getImgUrl());//开始购买馆藏书
						} else{
							// A new task is registered as downloading (status and flag 3) at 0
							// percent before saving, so getView's flag switch treats it as in
							// progress after the refresh.
							DownloadProgress dp = new DownloadProgress();
							dp.setStatus(3);
							dp.setUrl(novel.getSrcUrl());
							AppConfig.nameToDownloadMap.put(novel.getSrcUrl(), dp);
							AppConfig.nameToIdMap.put(novel.getSrcUrl(), 0);
							AppConfig.nameToFlagMap.put(novel.getSrcUrl(), 3);
							saveDownload(task);
							notifyDataSetChanged();
						}
					}
				}
			}
		}.execute();
	}

    private ProgressDialog progressDialog = null;
	/**
	 * Same routing as applyResult without the purchase check, reading cost from the item's
	 * progress and free pages from its speed; startPay's success callback calls it with force true
	 * so the paid book skips the pay branch.
	 */
	public void startDownloadTask(DownloadItem item,String img,boolean force) {
		if (AppConfig.nameToDownloadMap != null
				&& AppConfig.nameToDownloadMap.containsKey(item.getUrl())) {
			if (ResourceUtils.checkNetwork(context, true))
				handleDownloadAction(item);//执行点击按钮时的业务
		} else {
			if (!force && item.getProgress() > 0 && item.getSpeed() <= 0) {
				startPay(item,img);//开始购买收藏书
			} else{
				DownloadProgress dp = new DownloadProgress();
				dp.setStatus(3);
				dp.setUrl(item.getUrl());
				AppConfig.nameToDownloadMap.put(item.getUrl(), dp);
				AppConfig.nameToIdMap.put(item.getUrl(), 0);
				AppConfig.nameToFlagMap.put(item.getUrl(), 3);
				saveDownload(item);
			}
		}
	}
	
	// 从本地数据库中加载所有下载任务
	private void loadDownloads() {
		downloadTasks = downloadDao.queryAll();
		if (downloadTasks != null && downloadTasks.size() > 0) {
			for (DownloadItem task : downloadTasks) {
				// Tasks with size 0 are skipped, which keeps the percentage division from dividing
				// by zero.
				if (task.getSize() != 0) {
					// Percent done in integer math: 50 of 200 bytes stores 25.
					AppConfig.nameToIdMap.put(task.getUrl(), task.getDownloadedSize() * 100 / task.getSize());
					// Stored status 4 is recorded as flag 5, which getView treats as not in
					// progress; statuses other than 3, 4 and 6 get no flag.
					switch (task.getStatus()) {
					case 3:
						AppConfig.nameToFlagMap.put(task.getUrl(), 3);
						break;
					case 4:
						AppConfig.nameToFlagMap.put(task.getUrl(), 5);
						break;
					case 6:
						AppConfig.nameToFlagMap.put(task.getUrl(), 6);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * View ids are resolved by name through ResourceUtils against the app package, not through
	 * generated constants.
	 */
	public ViewHolder createViewHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.cover = (ImageView) convertView
				.findViewById(ResourceUtils.getResourceId("id", "bookbrowser_recommendedlist_item_img",context.getPackageName()));
		holder.title = (TextView) convertView
				.findViewById(ResourceUtils.getResourceId("id", "bookbrowser_recommendedlist_item_title",context.getPackageName()));
		holder.author = (TextView) convertView
				.findViewById(ResourceUtils.getResourceId("id", "bookbrowser_recommendedlist_item_author",context.getPackageName()));
		holder.downloadButton = (Button) convertView
				.findViewById(ResourceUtils.getResourceId("id", "browser_book_item_download_btn",context.getPackageName()));
		holder.introduction = (TextView) convertView
				.findViewById(ResourceUtils.getResourceId("id", "bookbrowser_recommendedlist_introduction",context.getPackageName()));
		holder.stateText = (TextView) convertView
				.findViewById(ResourceUtils.getResourceId("id", "browser_book_item_btnstates",context.getPackageName()));
		return holder;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// With no data the passed convertView is returned unchanged, which may be null.
		if(collects == null || collects.size()<=0){
			return convertView ;
		}
		novel = collects.get(position).getNovel();
		// Prefixes both URLs with the fixed host; checking the image URL keeps rebinding of the
		// same Novel from prefixing twice. The source URL is the key for every AppConfig map
		// below.
		if(!novel.getImgUrl().contains("http://books.example:6060/xiaoshuo5")){
			novel.setImgUrl("http://books.example:6060/xiaoshuo5"+novel.getImgUrl());
			novel.setSrcUrl("http://books.example:6060/xiaoshuo5"+novel.getSrcUrl());
		}
		if (convertView == null) {
			convertView = inflater.inflate(ResourceUtils.getResourceId("layout", "bookbrowser_recommendedlist_item",context.getPackageName()), null);
			currentHolder = createViewHolder(convertView);
			convertView.setTag(currentHolder);
		} else {
			currentHolder = (ViewHolder) convertView.getTag();
		}
		// A new listener per bind captures this row's position; it reads collects again at click
		// time.
		ItemClickListener l = new ItemClickListener(position);
		currentHolder.downloadButton.setOnClickListener(l);
		String img = novel.getImgUrl();
		double cost = novel.getCost();
		double freePage = novel.getFreePage();
		// The cover is tagged with its URL so the async callback finds only a row still showing
		// this image; a recycled row with another tag is not matched and keeps its own picture.
		currentHolder.cover.setTag(img);
		//设置图片
		Drawable cachedImage = getImageLoader().loadImage(currentHolder.cover, img, new ImageLoadCallback() {
			@Override
			public void onImageLoaded(ImageView iv, Drawable drawable,
					String imageUrl) {
				ImageView image = (ImageView) listView.findViewWithTag(imageUrl);
				if (image != null) {
					image.setImageDrawable(drawable);
				}
				
			}
		});
		// A non-null return is an already cached image, applied immediately.
		if (cachedImage != null) {
			currentHolder.cover.setImageDrawable(cachedImage);
		}
		if (novel.getName() != null) {
			currentHolder.title.setText(novel.getName());
		}
		if (novel.getAuthor() != null) {
			currentHolder.author.setText("作者：" + novel.getAuthor());
		}
		if (novel.getDescription() != null) {
			// Descriptions over 30 characters are cut to their first 30 plus an ellipsis.
			if (novel.getDescription().length() <= 30) {
				currentHolder.introduction.setText("简介：["+ novel.getDescription());
			} else {
				currentHolder.introduction.setText("简介：["
						+ novel.getDescription().substring(0, 30) + "...");
			}
		}
		// Flag present and not 5: the label is set only when the percent is 0 to 100 and a
		// download entry exists; at 100 the button is hidden as well.
		if (AppConfig.nameToFlagMap.containsKey(novel.getSrcUrl())
				&& AppConfig.nameToFlagMap.get(novel.getSrcUrl()) != 5) {
			if (AppConfig.nameToIdMap.containsKey(novel.getSrcUrl()) 
					&& AppConfig.nameToIdMap.get(novel.getSrcUrl()) >= 0
					&& AppConfig.nameToIdMap.get(novel.getSrcUrl()) <= 100 
					&& AppConfig.nameToDownloadMap.containsKey(novel.getSrcUrl())) {
				if (AppConfig.nameToIdMap.get(novel.getSrcUrl()) != 100){
					currentHolder.stateText.setText("已添加到书架");
					currentHolder.stateText.setVisibility(View.VISIBLE);
				}else {
					currentHolder.stateText.setText("已添加到书架");
					currentHolder.stateText.setVisibility(View.VISIBLE);
					updateDownloadButton("添加到书架", false, freePage, cost);
				}
			}
		} else if(!AppConfig.nameToFlagMap.containsKey(novel.getSrcUrl())) {
			if(cost > 0){
				currentHolder.stateText.setText("");
				currentHolder.stateText.setVisibility(View.GONE);
			} else {
				currentHolder.stateText.setText("");
				currentHolder.stateText.setVisibility(View.GONE);
			}
			updateDownloadButton("添加到书架", true, freePage, cost);
			if (cacheFiles != null){
				int len = cacheFiles.length;
				for (int i = 0; i < len; i++) {
					if(cacheFiles[i].isFile() && ( cacheFiles[i].toString().contains(".cfe") 
							|| cacheFiles[i].toString().contains(".cod") ) ){
						// Expected file name is the image URL's last segment, author and name
						// joined by underscores; e.g. image .../a/12.jpg, author X, title Y
						// matches 12.jpg_X_Y.cfe or 12.jpg_X_Y.cod.
						String imageName = novel.getImgUrl().substring(
								novel.getImgUrl().lastIndexOf("/") + 1);
						String localFileName = imageName + "_" + novel.getAuthor() + "_"
								+ novel.getName();
						if((localFileName+".cfe").equals(cacheFiles[i].toString().substring(cacheFiles[i].toString().lastIndexOf("/")+1))
								|| (localFileName+".cod").equals(cacheFiles[i].toString().substring(cacheFiles[i].toString().lastIndexOf("/")+1))){
							currentHolder.stateText.setText("已添加到书架");
							currentHolder.stateText.setVisibility(View.VISIBLE);
							updateDownloadButton("添加到书架", false, freePage, cost);
						}
					}
				}
			}
		} else {
			// Flag 5, a stored status-4 task: marked as added with the button hidden.
			currentHolder.stateText.setText("已添加到书架");
			currentHolder.stateText.setVisibility(View.VISIBLE);
			updateButtonState("继续", false);
		}
		// Runs after the branches above and can override their button state; flags 3, 5 and 6 all
		// hide the button because visible is false.
		if(AppConfig.nameToFlagMap.containsKey(novel.getSrcUrl())){
			switch (AppConfig.nameToFlagMap.get(novel.getSrcUrl())) {
			case 0:
				updateDownloadButton("添加到书架", false, freePage, cost);
				break;
			case 3:
				updateButtonState("暂停", false);
				break;
			case 5:
				updateButtonState("继续", false);
				break;
			case 6:
				updateButtonState("继续", false);
				break;
			default:
				break;
			}
		}
		return convertView;
	}

	/**
	 * When visible, a book with cost and free pages both above zero gets the add-to-shelf label
	 * whatever txt is.
	 */
	private void updateDownloadButton(String txt, boolean visible,
			double freePage, double cost) {
		if (visible) {
			if(cost > 0 && freePage>0){
				currentHolder.downloadButton.setVisibility(View.VISIBLE);
				currentHolder.downloadButton.setText("添加到书架");
			}else{
				currentHolder.downloadButton.setVisibility(View.VISIBLE);
				currentHolder.downloadButton.setText(txt);
			}
		} else {
			currentHolder.downloadButton.setVisibility(View.GONE);
		}
	}

	private void updateButtonState(String txt, boolean visible) {
		if (visible) {
			currentHolder.downloadButton.setVisibility(View.VISIBLE);
			currentHolder.downloadButton.setText(txt);
		} else {
			currentHolder.downloadButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Persists the task before asking the service manager to start it by URL.
	 */
	private void saveDownload(DownloadItem task) {
		downloadDao.insert(task);
		DownloadServiceManager.sendCommand(task.getUrl());
	}
	
	// 处理下载(暂停、继续、取消下载等)
	private void handleDownloadAction(DownloadItem task) {
		// Reads the URL's entry from nameToDownloadMap without a null check, so callers first
		// confirm the URL is a key.
		if (task != null) {
			String url = task.getUrl();
			switch (AppConfig.nameToDownloadMap.get(url).getStatus()) {
			// Cancel and delete both send the cancel action and drop the URL from the download and
			// percent maps while leaving its flag; delete also removes the cached novel.
			case 2:// 取消下载
				Intent cancelIntent = new Intent(context, DownloadService.class);
				cancelIntent.setAction("download_cmd_cancel_download");
				cancelIntent.putExtra("track_url", url);
				context.startService(cancelIntent);
				AppConfig.nameToDownloadMap.remove(url);
				AppConfig.nameToIdMap.remove(url);
				notifyDataSetChanged();
				break;
			// Pause and resume swap the flag between 3 and 6 so the next getView shows the
			// matching state; no notifyDataSetChanged is called for them.
			case 3:// 下载中--->暂停
				AppConfig.nameToFlagMap.put(url, 6);
				Intent resumeIntent = new Intent(context, DownloadService.class);
				resumeIntent.setAction("download_cmd_pause_download");
				resumeIntent.putExtra("track_url", url);
				task.setStatus(6);
				context.startService(resumeIntent);
				break;
			case 6:// 暂停中--->继续下载
				AppConfig.nameToFlagMap.put(url, 3);
				Intent startIntent = new Intent(context, DownloadService.class);
				startIntent.setAction("download_cmd_pause_resume_download");
				startIntent.putExtra("track_url", url);
				task.setStatus(3);
				context.startService(startIntent);
				break;
			case 9:// 删除
				Intent deleteIntent = new Intent(context, DownloadService.class);
				deleteIntent.setAction("download_cmd_cancel_download");
				deleteIntent.putExtra("track_url", url);
				context.startService(deleteIntent);
				AppConfig.nameToDownloadMap.remove(url);
				AppConfig.nameToIdMap.remove(url);
				notifyDataSetChanged();
				ApkInstaller.deleteCachedNovel(url);
				break;
			default:
				break;
			}
		}
	}

	// 开始收费
	private void startPay(final DownloadItem task, final String url) {
		// The price passed is the cost held in progress times 100, truncated to int, e.g. 1.5
		// gives 150; context must be an Activity for the cast.
		PayUtils.startPay((Activity) context, (int)(task.getProgress()*100), task.getTitle(), url, task.getLocalPath(), 
				task.getImageUrl(), new PayUtils.PaySuccessCallBack() {
					@Override
					public void handleSuccess() {
						// On success the stored detail for this URL is set to 0 and the download
						// is restarted with force true; failure does nothing.
						downloadDao.updateDetailByUrl(task.getUrl(), 0);
						System.out.println("ssssssssssss"+task.getUrl());
						startDownloadTask(task,url, true);// 强制下载
					}
					
					@Override
					public void handleFail() {
						
					}
				});
	}
	
	/**
	 * A row's child views, kept as the row's tag so recycled rows skip repeated lookups.
	 */
	static class ViewHolder {
		public ImageView cover;
		public TextView title;
		public TextView author;
		public Button downloadButton;
		public TextView introduction;
		public TextView stateText;
	}

	class ItemClickListener implements View.OnClickListener {
		private int position;

		public ItemClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Novel novel = collects.get(position).getNovel();
			startDownload(novel, false);
		}
	}

	
}
