/*
 * Row view for a download in progress: the one-argument constructor inflates a layout looked up by
 * name through ResourceUtils and finds the title, size, status, state icon and progress bar.
 * updateTask fills the row from a DownloadItem by working out the percent from its sizes.
 * updateStatus fills it from a DownloadProgress. Both pass through getStatusText, which sets the
 * status text and may also swap the state icon. formatFileSize turns byte counts into the size
 * label.
 */
package com.lorvitec.download.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvitec.download.DownloadItem;
import com.lorvitec.download.DownloadProgress;
import com.lorvitec.utils.LogUtils;
import com.lorvitec.utils.ResourceUtils;

/**
 * download Item view, display product title, size, downloadProgress and download state icon
 */
public class DownloadingItemView extends RelativeLayout {

	private TextView titleView, sizeView, statusView;

	private ProgressBar progressBar;

	private ImageView stateIcon;
	
	private LayoutInflater inflater;

	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
		}
	};
	
	/**
	 * This constructor does not call inflateLayout, so the child view fields stay null; only the
	 * one-argument constructor fills them.
	 */
	public DownloadingItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
	}

	public DownloadingItemView(Context context) {
		super(context);
		this.context = context;
		inflateLayout();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	private void inflateLayout() {
		//1.初始化LayoutInflater
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		//2.生成布局View实例
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Margins are raw pixels, not density-scaled units.
		params.setMargins(5, 5, 5, 5);
		// The inflated layout gets no parent, so the row's width and height come from params given
		// to addView.
		addView(inflater.inflate(ResourceUtils.getResourceId("layout", "browser_downloading_item_view", this.context.getPackageName()), null), params);
		findViews();
	}
	
	private void findViews(){
		titleView = (TextView) findViewById(ResourceUtils.getResourceId("id", "browser_title", context.getPackageName()));
		sizeView = (TextView) findViewById(ResourceUtils.getResourceId("id", "browser_size", context.getPackageName()));
		statusView = (TextView) findViewById(ResourceUtils.getResourceId("id", "browser_say", context.getPackageName()));
		stateIcon = (ImageView) findViewById(ResourceUtils.getResourceId("id", "browser_downloadState", context.getPackageName()));
		progressBar = (ProgressBar) findViewById(ResourceUtils.getResourceId("id", "browser_download_progressbar", context.getPackageName()));
		// A maximum of 100 makes every progress value a percentage.
		progressBar.setMax(100);
	}

	/**
	 * Negative progress becomes 0. Values above 100 reach the bar unchanged, while the text shows
	 * 99.
	 */
	public void updateProgress(int progress, int status, long fileSize) {
		if (progress < 0) {
			progress = 0;
		}
		progressBar.setProgress(progress);
		statusView.setText(getStatusText(status, progress));
		sizeView.setText(formatFileSize(fileSize));
	}

	private Context context;

	private CharSequence getStatusText(int status, int percent) {
		// Caps the shown percent at 99, so a value such as 105 reads "99%".
		if (percent > 100) {
			percent = 99;
		}
		CharSequence text = "";
		// Codes 3, 4 and 6 show the percent, and 3 also sets the pause drawable while 4 and 6 set
		// the start drawable. Code 1 shows "已下载". Any other code returns empty text and leaves the
		// icon as it was.
		switch (status) {
		case 3:
			text = String.format("%1$s", percent) + "%";
			stateIcon.setImageResource(ResourceUtils.getResourceId("drawable", "browser_download_pause_xml", context.getPackageName()));
			break;

		case 1:
			text = "已下载";
			break;

		case 4:
			text = String.format("%1$s", percent) + "%";
			stateIcon.setImageResource(ResourceUtils.getResourceId("drawable", "browser_download_start_xml", context.getPackageName()));
			break;
			
		case 6:
			text = String.format("%1$s", percent) + "%";
			stateIcon.setImageResource(ResourceUtils.getResourceId("drawable", "browser_download_start_xml", context.getPackageName()));
			break;
		}
		return text;
	}
	
	public String formatFileSize(long fileSize) {
		LogUtils.debug(true, "DownloadingItemView", "getFileStr");
		String fileSizeString;
		// The thresholds are strict: 1536 gives "1.50KB", 1024 gives "1024.00B" and 1048576 gives
		// "1024.00KB". String.format uses the default locale, so the decimal separator may be a
		// comma.
		if (fileSize > 1024 * 1024L) {
			fileSizeString = String.format("%.2f", (fileSize / (1024 * 1024D))) + "M";
		} else if (fileSize > 1024) {
			fileSizeString = String.format("%.2f", (fileSize / 1024D)) + "KB";
		} else {
			fileSizeString = String.format("%.2f", (fileSize * 1D)) + "B";
		}
		// Zero or negative sizes replace the computed text with the "unknown size" string
		// resource.
		if (fileSize <= 0)
			fileSizeString = this.context.getString(ResourceUtils.getResourceId("string", "browser_unKnow_gameSize", context.getPackageName()));
		return fileSizeString;
	}

	public void updateTask(DownloadItem item) {
		titleView.setText(item.getTitle());
		sizeView.setText(formatFileSize(item.getSize()));
		// For example, 2,500,000 of 10,000,000 bytes gives 25. If the size is 0, 0/0 is NaN and
		// casts to 0, while a positive downloaded size gives Infinity, which casts to
		// Integer.MAX_VALUE and shows as "99%".
		int currentPercent = (int) ((item.getDownloadedSize() * 100.0) / item.getSize());
		
		if (currentPercent < 0) {
			currentPercent = 0;
		}
		progressBar.setProgress(currentPercent);
		statusView.setText(getStatusText(item.getStatus(), currentPercent));
	}
	
	public void updateStatus(DownloadProgress progress) {
		int currentPercent = progress.percent;
		LogUtils.debug(true, "DownloadingItemView", "downloading updatestatus");
		if (currentPercent < 0) {
			currentPercent = 0;
		}
		progressBar.setProgress(currentPercent);
		statusView.setText(getStatusText(progress.status, currentPercent));
		handler.sendEmptyMessage(0);
		sizeView.setText(formatFileSize(progress.fileSize));
	}
}
