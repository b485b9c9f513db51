/*
 * Shows finished downloads as DownloadedItemView rows and gives each row an install action (shown
 * only for ".apk" names) and a delete action. Deleting asks for confirmation, then sends a message
 * to deleteHandler, which removes the file, the DAO record and the AppConfig entries. It then
 * removes the row from the adapter at once and sends an empty message to refreshHandler, which
 * redraws the list and clicks the supplied button. Both handlers use the no-argument Handler
 * constructor, so they run on the looper of the thread that builds the adapter. Install and delete
 * both do nothing but show a toast when external storage is unavailable.
 */
package com.lorvitec.download.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitec.Book2.b.DownloadDao;
import com.lorvitec.download.CachedListAdapter;
import com.lorvitec.download.DownloadItem;
import com.lorvitec.download.DownloadServiceManager;
import com.lorvitec.utils.ApkInstaller;
import com.lorvitec.utils.AppConfig;

import java.io.File;
import java.util.List;

public class DownloadedListAdapter extends CachedListAdapter<DownloadItem> {
	public static final String TAG = DownloadedListAdapter.class.getSimpleName();
	private Context activityContext;
	private DownloadDao taskManager;
	private Button button; // clicked after an item has been deleted
	private List<DownloadItem> downloadedItems;
	
	/**
	 * Runs after deleteHandler on the same looper. Messages are handled in order, so the file and
	 * record are gone before the list refreshes and the button is clicked.
	 */
	Handler refreshHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			DownloadedListAdapter.this.notifyDataSetChanged();
			button.performClick();
		}
	}; 
	
	/**
	 * Does the file and record cleanup for the confirm button. The bundle carries "path" (the item
	 * name), "url" and "name" (the title). The same url is the key for the DAO delete and for both
	 * AppConfig map removals, so all three are cleared together.
	 */
	Handler deleteHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			File file = new File(bundle.getString("path"));
			if(file.exists()){
				file.delete();
			}
			taskManager.deleteByUrl(bundle.getString("url"));
			AppConfig.nameToFlagMap.remove(bundle.getString("url"));
			AppConfig.nameToDownloadMap.remove(bundle.getString("url"));
			Toast.makeText(activityContext, "已删除 “" + bundle.getString("name") + "” ", Toast.LENGTH_LONG).show();
		}
	};

	public void bindView(View view, Context context, int position,
			DownloadItem item, boolean isSelected) {

		DownloadedItemView itemView = (DownloadedItemView) view;
		itemView.bindItem(item);
		Log.d(",,,,,,,,,,,,,,", item.getName());
		// Compares the last four characters of the name, so "game.apk" gives ".apk" and shows the
		// install action. The match is case-sensitive, so "GAME.APK" hides it.
		if (item.getName().substring(item.getName().length()-4).equals(".apk")==false)
		{
			itemView.setInstallVisible(false);
		} else {
			itemView.setInstallVisible(true);
		}

		// Listeners are rebuilt on every bind and capture this position and item, so a recycled
		// row never keeps the actions of the item it showed before.
		itemView.setDeleteListener(getDeleteListener(position, item));
		itemView.setInstallListener(getInstallListener(position, item));
	}

	public DownloadedListAdapter(Context context, List<DownloadItem> items,
			Button button) {
		super(context, items);
		this.taskManager = DownloadDao.getInstance(context);
		activityContext = context;
		downloadedItems = items;
		this.button = button;
	}

	@Override
	public View newView(final View view, final DownloadItem item) {
		return new DownloadedItemView(activityContext);
	}

	public View.OnClickListener getInstallListener(final int position,
			final DownloadItem entity) {
		return new View.OnClickListener() {
			public void onClick(View view) {
				// The storage check comes first because both the apk and the deleted file are read
				// from the item's path on external storage.
				if (!DownloadServiceManager.isExternalStorageAvailable()) {
					Toast.makeText(activityContext,
							"SD卡不可用，请稍后再试",
							Toast.LENGTH_LONG).show();
				} else {
					if (entity != null) {
						// the item name holds the apk file path
						String Path = entity.getName();
						try {

							ApkInstaller.installApk(Path, activityContext, 0.0);
						} catch (Exception e) {
							// A failed install is only logged; the user gets no message.
							Log.d(TAG, "install " + entity.getTitle()
									+ "wrongs");
							e.printStackTrace();
						}
					}
				}

			}
		};
	}

	public View.OnClickListener getDeleteListener(final int position,
			final DownloadItem entity) {
		return new View.OnClickListener() {
			// Each row's listener keeps its own dialog and builder, so the guard below only stops
			// a second dialog from the same row while one is open.
			private AlertDialog dialog;
			private AlertDialog.Builder builder;

			public void onClick(View view) {
				if (!DownloadServiceManager.isExternalStorageAvailable()) {
					Toast.makeText(activityContext,
							"SD卡不可用，请稍后再试",
							Toast.LENGTH_LONG).show();
				} else {
					if (null == dialog || !dialog.isShowing()) {
						if (builder == null) {
							builder = new AlertDialog.Builder(
									activityContext);
						}
						TextView textView = new TextView(activityContext);
						textView.setText("\t您确定要删除“ " + entity.getTitle() + " ”吗 ?");
						textView.setTextSize(16);
						textView.setTextColor(Color.WHITE);

						// The builder is reused, so the title, message view and both buttons are
						// set again on every click, and the positive button always acts on this
						// listener's entity.
						builder.setTitle("提示");
						builder.setView(textView);
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// get data path ready to delete the
										// download info.
										String Path = entity.getName();
										
										Message msg = new Message();
										Bundle bundle = new Bundle();
										bundle.putString("url", entity.getUrl());
										bundle.putString("path", Path);
										bundle.putString("name", entity.getTitle());
										msg.setData(bundle);
										// File and record deletion is posted to deleteHandler, while
										// removeItem runs right away on this thread.
										deleteHandler.sendMessage(msg);
										// remove the item from the list
										removeItem(position);
										
										refreshHandler.sendEmptyMessage(0);
									}
								});
						builder.setNegativeButton("取消", null);
						dialog = builder.create();
						dialog.show();
					}
				}
			}
		};
	}
}
