/*
 * Binds a list of ShareBook entries to list rows showing cover, title, author, a shortened
 * introduction, a bookshelf label and a download button. Row state comes from static AppConfig
 * maps keyed by each novel's source URL: a percentage (nameToIdMap), a flag (nameToFlagMap) and a
 * DownloadProgress (nameToDownloadMap). The constructor fills the first two from the DAO and takes
 * a listing of the cache directory. A button click goes to addBook, which either drives an
 * existing download through DownloadService intents or registers a new one in the maps and the
 * DAO. A caller passing force=false for a paid book with no free pages is sent to a purchase
 * instead, and a successful purchase re-enters with force=true.
 */
package com.lorvitec.Book2.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvitec.Book2.b.DownloadDao;
import com.lorvitec.Book2.pay.PayUtils;
import com.lorvitec.Book2.utils.image.ImageLoadCallback;
import com.lorvitec.Book2.utils.image.ImageLoader;
import com.lorvitec.download.DownloadItem;
import com.lorvitec.download.DownloadProgress;
import com.lorvitec.download.DownloadService;
import com.lorvitec.download.DownloadServiceManager;
import com.lorvitec.utils.ApkInstaller;
import com.lorvitec.utils.AppConfig;
import com.lorvitec.utils.ResourceUtils;

import com.lorvitec.utils.StorageUtils;
import com.privaria.platform.domain.go.Novel;
import com.privaria.platform.domain.go.ShareBook;

import java.io.File;
import java.util.List;

public class BookListAdapter extends BaseAdapter {
	/**
	 * Holder of the row most recently bound in getView; updateButton and showButton write through
	 * it, so they act on the right row only when called from getView after it is assigned.
	 */
	public ViewHolder holder;
	private Context context;
	private LayoutInflater inflater;
	private ListView listView;
	private List<ShareBook> books;
	/**
	 * Static, so one loader and its cache are shared by every instance of this adapter.
	 */
	private static ImageLoader imageLoader = null;
    private DownloadDao bookDao;  
	private List<DownloadItem> downloads;
	private boolean paused = false;
	/**
	 * Snapshot of the cache directory taken by loadCacheFiles; getView searches it for saved
	 * books, and it is not refreshed unless loadCacheFiles is called again.
	 */
	private File[] cacheFiles;
    public static ImageLoader getImageLoader() {
        if( imageLoader == null ) {
            imageLoader = new ImageLoader();
        }
        return imageLoader;
    }
	
	public void setPaused(boolean paused) {
		this.paused = paused;
	}
	/**
	 * Replaces the list without notifyDataSetChanged, so the caller must trigger the refresh.
	 */
	public void setBooks(List<ShareBook> books){ 
		this.books =books;
	}
	public BookListAdapter(Context context, ListView listView,List<ShareBook> books, DownloadDao bookDao) {
		this.context = context;
		this.bookDao = bookDao;
		inflater = LayoutInflater.from(context);
		this.books=books;
		this.listView=listView;
		// Stored downloads are loaded into the maps before any row is drawn, so the first getView
		// already sees their state.
		loadDownloads();
		loadCacheFiles();
	}
	
	/**
	 * Storage type 0 uses AppConfig.novelCacheDir and type 1 a folder under the app's private data
	 * path; the folder is created if missing.
	 */
	public void loadCacheFiles(){
		File parent = null;
			int type = StorageUtils.getStorageType(context);
			String dir = null;
			switch (type) {
			case 0:
				dir = AppConfig.novelCacheDir;
				break;
			case 1:
				dir = "/data/data/" + context.getPackageName() + "/data/data/";
				break;
			default:
				break;
			}
			parent = new File(dir);
			if (!parent.exists()) {
				parent.mkdirs();
			}
			// listFiles can return null, which getView checks before scanning.
			cacheFiles = parent.listFiles();
	}
	
	@Override
	public int getCount() {
		return books == null ? 0 : books.size();
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * For each stored item with a non-zero size, records the percent done, e.g. 250 of 1000 gives
	 * 25; items of size 0 are skipped, which avoids dividing by zero. Stored status 3 becomes flag
	 * 3, 4 becomes 5 and 6 stays 6; other statuses set no flag.
	 */
	private void loadDownloads(){
		downloads = bookDao.queryAll();
		if (downloads != null && downloads.size() > 0) {
			for(DownloadItem item:downloads){
				if(item.getSize()!=0){	
					AppConfig.nameToIdMap.put(item.getUrl(), item.getDownloadedSize()*100/item.getSize());
					switch (item.getStatus()) {
					case 3:
						AppConfig.nameToFlagMap.put(item.getUrl(), 3);
						break;
					case 4:
						AppConfig.nameToFlagMap.put(item.getUrl(), 5);
						break;
					case 6:
						AppConfig.nameToFlagMap.put(item.getUrl(), 6);
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Views are found by resource name at runtime through ResourceUtils and the package name, not
	 * by compiled IDs.
	 */
	public ViewHolder createViewHolder(View convertView){
		ViewHolder h = new ViewHolder();
		
		h.cover = (ImageView) convertView.findViewById(ResourceUtils.getResourceId(
				"id", "bookbrowser_recommendedlist_item_img",
				context.getPackageName()));
		h.title = (TextView) convertView.findViewById(ResourceUtils.getResourceId("id",
				"bookbrowser_recommendedlist_item_title",
				context.getPackageName()));
		h.author = (TextView) convertView.findViewById(ResourceUtils.getResourceId(
				"id", "bookbrowser_recommendedlist_item_author",
				context.getPackageName()));
		h.downloadButton = (Button) convertView.findViewById(ResourceUtils.getResourceId("id",
				"browser_book_item_download_btn",
				context.getPackageName()));
		h.introduction = (TextView) convertView.findViewById(ResourceUtils
				.getResourceId("id",
						"bookbrowser_recommendedlist_introduction",
						context.getPackageName()));
		h.state = (TextView) convertView.findViewById(ResourceUtils
				.getResourceId("id", "browser_book_item_btnstates",
						context.getPackageName()));
		
		return h;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Rows whose entry or novel is null get the passed view back unchanged.
		if(books.get(position)==null || books.get(position).getNovel()==null){
			return view;
		}
		
		Novel book = books.get(position).getNovel();
		// The novel is changed in place, so the contains check keeps the server prefix from being
		// added again on each rebind. The prefixed source URL is the key used in every map lookup
		// below.
		if(!book.getImgUrl().contains("http://library.example:6060/xiaoshuo5")){
			book.setImgUrl("http://library.example:6060/xiaoshuo5" + book.getImgUrl());
			book.setSrcUrl("http://library.example:6060/xiaoshuo5" + book.getSrcUrl());
		}
		
		if (books == null ||books.size()<=0) {
			return view;
		}
		
		// A new row is inflated and its holder kept as the view tag; recycled rows reuse that
		// holder.
		if (view == null) {
			view = inflater
					.inflate(
							ResourceUtils
									.getResourceId("layout",
											"bookbrowser_recommendedlist_item",
											context.getPackageName()), null);
			
			this.holder = this.createViewHolder(view);
			view.setTag(holder);
		}else{
			this.holder = (ViewHolder)view.getTag();
		}
		
		// A fresh listener per bind captures this row's current position.
		BookClickListener bookClick = new BookClickListener(position);
		holder.downloadButton.setOnClickListener(bookClick);
		
		String imgUrl = book.getImgUrl();
		double bookCost = book.getCost();
		double free = book.getFreePage();
		// Tagging the cover with its URL lets the callback find it later; if the row was recycled
		// for another book, no view carries the old URL and the late image is dropped.
		holder.cover.setTag(imgUrl);
		
		ImageLoader loader = getImageLoader( );
		Drawable cachedImage = loader.loadImage( holder.cover, imgUrl, new ImageLoadCallback() {
            @Override
            public void onImageLoaded( ImageView imageView, Drawable drawable, String imageUrl ) {
               ImageView image = (ImageView) listView.findViewWithTag( imageUrl );
               if( image != null ) {
                  image.setImageDrawable( drawable );
               }
            }
        } );
        // A drawable already in the cache is returned at once and shown without waiting for the
        // callback.
        if( cachedImage != null ) {
           holder.cover.setImageDrawable( cachedImage );
        }
		
		if(book.getName()!=null){
			holder.title.setText(book.getName());
		}
		
		if(book.getAuthor()!=null){
			holder.author.setText("作者："+book.getAuthor());
		}
		if(book.getDescription()!=null){
			// Up to 30 characters are shown whole; a 45-character description shows its first 30
			// plus "...".
			if(book.getDescription().length()<=30){
				 holder.introduction.setText("简介："+ "[" + book.getDescription());
			}else{
				 holder.introduction.setText("简介："+ "[" + book.getDescription().substring(0,30) + "...");
			}
		}
		
		
    	// Three cases: a flag other than 5, no flag at all, and flag 5. In the first, the label is
    	// set only when a DownloadProgress exists and the percentage is 0–100; at 100 the button
    	// is also hidden.
    	if(AppConfig.nameToFlagMap.containsKey(book.getSrcUrl()) && AppConfig.nameToFlagMap.get(book.getSrcUrl()) != 5){
    		if((AppConfig.nameToIdMap.containsKey(book.getSrcUrl())) && (AppConfig.nameToIdMap.get(book.getSrcUrl())>=0 && AppConfig.nameToIdMap.get(book.getSrcUrl())<=100) && (AppConfig.nameToDownloadMap.containsKey(book.getSrcUrl()) )){
    			if(AppConfig.nameToIdMap.get(book.getSrcUrl())!=100){
    				holder.state.setText("已添加到书架");
    				holder.state.setVisibility(View.VISIBLE);
    			}	
    			if(AppConfig.nameToIdMap.get(book.getSrcUrl())==100){
    				holder.state.setText("已添加到书架");
    				holder.state.setVisibility(View.VISIBLE);
    				updateButton("添加到书架", false,free,bookCost);
    			}
    		}
    	}else if(!AppConfig.nameToFlagMap.containsKey(book.getSrcUrl())){
    			if(bookCost>0){
    				holder.state.setText("");
    				holder.state.setVisibility(View.GONE);
    			}else{
    				holder.state.setText("");
					holder.state.setVisibility(View.GONE);
				}
    			updateButton("添加到书架", true,free,bookCost);
    			if(cacheFiles!=null){
    				for (int i = 0; i < cacheFiles.length; i++) { // 检查缓存目录中是否已有该书
    					if (cacheFiles[i].isFile()) {
    						if(cacheFiles[i].toString().contains(".cfe") || cacheFiles[i].toString().contains(".cod")){
    							String url = book.getImgUrl().substring(book.getImgUrl().lastIndexOf("/")+1);
    							String cacheFile = url + "_" + book.getAuthor() + "_" + book.getName();
    							if((cacheFile+".cfe").equals(cacheFiles[i].toString().substring(cacheFiles[i].toString().lastIndexOf("/")+1)) || (cacheFile+".cod").equals(cacheFiles[i].toString().substring(cacheFiles[i].toString().lastIndexOf("/")+1))){
    								holder.state.setText("已添加到书架");
    	    						holder.state.setVisibility(View.VISIBLE);
    								updateButton("添加到书架", false,free,bookCost);
    							}
    						}
    					}
    				}
    			}
    	}else{
    		holder.state.setText("已添加到书架");
			holder.state.setVisibility(View.VISIBLE);
			showButton("继续", false);
		}
        // This switch runs after the branches above and overrides the button: every case passes
        // false, so flags 0, 3, 5 and 6 all end with the button hidden and the text argument
        // unused.
        if(AppConfig.nameToFlagMap.containsKey(book.getSrcUrl())){
        	switch (AppConfig.nameToFlagMap.get(book.getSrcUrl())) {
			case 0: 
				updateButton("添加到书架",false,free,bookCost);
				break;
			case 3:	
				showButton("暂停", false);
				break;
			case 5: 
				showButton("继续", false);
				break;
			case 6: 
				showButton("继续", false);
				break;
			default:
				break;
			}
        }

		return view;
	}

	// 下载按钮
	class BookClickListener implements View.OnClickListener {
		/**
		 * Position captured at bind time; onClick reads the list at that index when clicked, so it
		 * reads whatever list setBooks installed since.
		 */
		private int position;

		public BookClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Novel book = books.get(position).getNovel();
			// Clicks pass force=true, so they never take the purchase path in addBook.
			addBook(book, true);
		}
	}
	
	/**
	 * With flag true, a paid book that also has free pages (e.g. cost 5.0, 10 free pages) always
	 * shows the fixed "add to bookshelf" text; any other book shows msg. With flag false the
	 * button is hidden.
	 */
	private void updateButton(String msg, boolean flag, double free_page, double book_cost){
		if(flag){
			if(book_cost>0 && free_page>0){
				holder.downloadButton.setVisibility(View.VISIBLE);
				holder.downloadButton.setText("添加到书架");
				
				
			}else{
				holder.downloadButton.setVisibility(View.VISIBLE);
				holder.downloadButton.setText(msg);
			}
		}else{
			holder.downloadButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Unlike updateButton, the text is msg whenever flag is true.
	 */
	private void showButton(String msg, boolean flag){
		if(flag){
			holder.downloadButton.setVisibility(View.VISIBLE);
			holder.downloadButton.setText(msg);
		}else{
			holder.downloadButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Caches the six child views of a row so recycled rows skip the lookups.
	 */
	static class ViewHolder {
		public ImageView cover;
		public TextView title;
		public TextView author;
		public TextView introduction;
		public Button downloadButton;
		public TextView state;
	}
	
	/**
	 * The item's progress field holds the cost and speed holds the free-page count;
	 * addBookWithCheck and startPurchase read them back that way. A URL already in
	 * nameToDownloadMap is handed to handleDownloadAction, and only when checkNetwork passes.
	 */
	public void addBook(Novel book,boolean force) {
		DownloadItem item = new DownloadItem();
		item.setUrl(book.getSrcUrl());
		item.setTitle(book.getName());
		item.setProgress(book.getCost());
		item.setState(0);
		item.setSpeed(book.getFreePage());
		item.setLocalPath(book.getScale());
		item.setImageUrl(book.getSupplier());
		if (AppConfig.nameToDownloadMap != null && AppConfig.nameToDownloadMap.containsKey(book.getSrcUrl())) {
			if(ResourceUtils.checkNetwork(context, true)){
				handleDownloadAction(item);
			}
		} else if(!force && book.getCost()>0 && book.getFreePage()<=0){//!force : 直接下载, cost：>0要付费，
			this.startPurchase(item,book.getImgUrl());
		}else {
			// New download: status 3, 0 percent and flag 3 are set before saving, so the refresh
			// right after shows it as started.
			DownloadProgress progress = new DownloadProgress();
			progress.setStatus(3);
			progress.setUrl(book.getSrcUrl());
			AppConfig.nameToDownloadMap.put(book.getSrcUrl(),progress);
			AppConfig.nameToIdMap.put(book.getSrcUrl(), 0);
			AppConfig.nameToFlagMap.put(book.getSrcUrl(), 3);
			saveDownload(item);
			notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Same three paths as addBook, but starting from an item (cost from progress, free pages from
	 * speed) and without notifyDataSetChanged, so the list refreshes only if the caller does it.
	 */
	public void addBookWithCheck(DownloadItem item,String imgUrl,boolean force) {
		if (AppConfig.nameToDownloadMap != null && AppConfig.nameToDownloadMap.containsKey(item.getUrl())) {
			if(ResourceUtils.checkNetwork(context, true)){
				handleDownloadAction(item);
			}
		} else if(!force&& item.getProgress()>0 && item.getSpeed()<=0){//!force : 直接下载, cost：>0要付费，
			this.startPurchase(item,imgUrl);
		}else{
			DownloadProgress progress = new DownloadProgress();
			progress.setStatus(3);
			progress.setUrl(item.getUrl());
			AppConfig.nameToDownloadMap.put(item.getUrl(),progress);
			AppConfig.nameToIdMap.put(item.getUrl(), 0);
			AppConfig.nameToFlagMap.put(item.getUrl(), 3);
			saveDownload(item);
		}
	}
	
	/**
	 * The DAO row is inserted before the service is told about the URL.
	 */
	private void saveDownload(DownloadItem item) {
		bookDao.insert(item);
		DownloadServiceManager.sendCommand(item.getUrl());
	}
	
	/**
	 * Expects nameToDownloadMap to hold the item's URL, as both callers check. Statuses 2 and 9
	 * cancel the download and drop the URL from the download and percent maps but leave its flag;
	 * 9 also deletes the cached novel.
	 */
	private void handleDownloadAction(DownloadItem item) {
		if (item != null) {
			String url = item.getUrl();
			DownloadProgress progress = AppConfig.nameToDownloadMap.get(url);
			int downloadState = progress.getStatus();
			switch (downloadState) {
			case 2:
				Intent i = new Intent(context, DownloadService.class);
				i.setAction("download_cmd_cancel_download");
				i.putExtra("track_url", url);
				context.startService(i);
				AppConfig.nameToDownloadMap.remove(item.getUrl());
				AppConfig.nameToIdMap.remove(item.getUrl());
				notifyDataSetChanged();
				break;
			case 3:// 正在下载，点击暂停
				// The flag changes before the intent goes out, so the next rebind shows the paused
				// state.
				AppConfig.nameToFlagMap.put(url, 6);
				Intent pauseDownload = new Intent(context, DownloadService.class);
				pauseDownload.setAction("download_cmd_pause_download");
				pauseDownload.putExtra("track_url", url);
				item.setStatus(6);
				context.startService(pauseDownload);
				break;
			case 6:// 已暂停，点击继续下载
				AppConfig.nameToFlagMap.put(url, 3);
				Intent resumeDownload = new Intent(context, DownloadService.class);
				resumeDownload.setAction("download_cmd_pause_resume_download");
				resumeDownload.putExtra("track_url", url);
				item.setStatus(3);
				context.startService(resumeDownload);
				break;
			case 9:
				Intent intent = new Intent(context, DownloadService.class);
				intent.setAction("download_cmd_cancel_download");
				intent.putExtra("track_url", url);
				context.startService(intent);
				AppConfig.nameToDownloadMap.remove(item.getUrl());
				AppConfig.nameToIdMap.remove(item.getUrl());
				notifyDataSetChanged();
				ApkInstaller.deleteCachedNovel(url);
				break;
			default:
				break;
			}
		}
	}
	
	private void startPurchase(DownloadItem item,final String imgUrl) {
		// The context must be an Activity for this cast. The cost (stored as progress) is passed
		// in hundredths, e.g. 1.5 becomes 150.
		PayUtils.startPay((Activity)context, (int)(item.getProgress()*100.0), item.getTitle(),imgUrl, item.getLocalPath(),item.getImageUrl(),  new PayUtils.PaySuccessCallBack() {
			@Override
			public void handleSuccess() {
				// After a successful payment the DAO record is updated, then the download restarts
				// with force=true so it does not ask to pay again. A failed payment does nothing.
				bookDao.updateDetailByUrl(item.getUrl(), 0);
				System.out.println("ssssssssssss"+item.getUrl());
				addBookWithCheck(item,imgUrl,true);
			}

			@Override
			public void handleFail() {
			}
			
		});
	}
	  
}
