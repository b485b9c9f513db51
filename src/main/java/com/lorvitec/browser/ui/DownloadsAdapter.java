/*
 * Shows the downloads in a list, one row per DownloadResult with its name, URL, progress bar and a
 * pause/resume button. getView binds each row and records its name, bar and button in the three
 * maps, so other code can update a running download's row. A tap opens a finished, error-free file
 * in a viewer chosen by the MIME type of its extension. A long press asks before removing the
 * entry through the activity and deleting the download. items is kept by reference, so changes to
 * it show only once the adapter is notified.
 */
package com.lorvitec.browser.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvitec.browser.model.DownloadResult;
import com.lorvitec.ui.activities.DownloadsListActivity;
import com.lorvitec.utils.ResourceUtils;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The three maps let code outside getView reach the row views last bound to each download, for
 * example to update progress. Each bind overwrites the entry for that download and drops the entry
 * of the download the row showed before. Hashtable rejects null keys and values.
 */
public class DownloadsAdapter extends BaseAdapter {

	private DownloadsListActivity activity;
	private List<DownloadResult> items;
	private Map<DownloadResult,TextView> textViews;
	private Map<DownloadResult,ProgressBar> progressBars;
	private Map<DownloadResult,ImageView> imageViews;
	
	public DownloadsAdapter(DownloadsListActivity activity,
			List<DownloadResult> items) {
		this.activity = activity;
		this.items = items;
		textViews = new Hashtable<DownloadResult,TextView>();
		progressBars = new Hashtable<DownloadResult,ProgressBar>();
		imageViews = new Hashtable<DownloadResult,ImageView>();
	}

	
	
	
	public Map<DownloadResult, TextView> getTextViews() {
		return textViews;
	}


	public Map<DownloadResult, ProgressBar> getProgressBars() {
		return progressBars;
	}


	public Map<DownloadResult, ImageView> getImageViews() {
		return imageViews;
	}


	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift when an earlier download is removed.
		return position;
	}

	/**
	 * On confirmation it removes the row at position through the activity, then deletes the
	 * download itself. position was captured when the row was bound, so it must still point at the
	 * same item when the dialog is answered.
	 */
	private void confirmDelete(final int position,
			final DownloadResult downloadResult) {
		new AlertDialog.Builder(activity).setMessage("确定删除吗？").setTitle("提示")
				.setPositiveButton(
						ResourceUtils.getResourceId("string", "browser_Ensure", activity.getPackageName()),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								activity.removeDownload(position);
								downloadResult.delete();
							}
						})
				.setNegativeButton(
						ResourceUtils.getResourceId("string", "browser_Cancel", activity.getPackageName()),
						new DialogInterface.OnClickListener() {

							// Cancel only closes the dialog.
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).show();
	}

	/**
	 * Reuses the given view or inflates a new row, then binds text and progress and attaches fresh
	 * listeners that capture this position's download, since a recycled view still carries the
	 * previous item's listeners.
	 */
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		if (view == null) {
			// 获得LayoutInflate服务
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// 获得行布局
			view = inflater.inflate(
					ResourceUtils.getResourceId("layout", "browser_download_row", activity.getPackageName()), null);
		}

		final DownloadResult downloadResult = this.items
				.get(position);

		// 获取进度条控件
		final ProgressBar bar = (ProgressBar) view.findViewById(ResourceUtils.getResourceId("id", "browser_DownloadRow_ProgressBar",activity.getPackageName()));
		final TextView fileName = (TextView) view.findViewById(ResourceUtils.getResourceId("id", "browser_DownloadRow_FileName",
				activity.getPackageName()));
		TextView tvUrl = (TextView) view.findViewById(ResourceUtils.getResourceId("id", "browser_DownloadRow_Url", activity.getPackageName()));
		final ImageView stopButton = (ImageView) view
				.findViewById(ResourceUtils.getResourceId("id", "browser_DownloadRow_StopBtn", activity.getPackageName()));

		// setMax(100) makes getProgress read as a percentage, e.g. 37 fills 37% of the bar.
		bar.setIndeterminate(false);
		bar.setMax(100);
		bar.setProgress(downloadResult.getProgress());
		// A recycled row may come from a finished download, whose button was disabled.
		stopButton.setEnabled(true);

		// Paused is checked first, so a download that is both paused and finished shows the paused
		// text. Each format string takes the file name as its argument.
		if (downloadResult.isPaused()) {
			String pause_str = activity.getResources().getString(
					ResourceUtils.getResourceId("string",
							"browser_DownloadListActivity_pause", activity.getPackageName()));
			fileName.setText(String.format(pause_str, downloadResult.getFileName()));
		} else if (downloadResult.isFinished()) {
			String finished_str = activity.getResources().getString(
					ResourceUtils.getResourceId("string",
							"browser_DownloadListActivity_Finished", activity.getPackageName()));
			fileName.setText(String.format(finished_str, downloadResult.getFileName()));

			// A finished download cannot be paused or resumed from its row.
			stopButton.setEnabled(false);
		} else {
			fileName.setText(downloadResult.getFileName());
		}
		tvUrl.setText(downloadResult.getUrl());

		// Each tap reads the download's state at tap time, not at bind time, and switches it: a
		// paused download resumes and a running one pauses, with the icon and name text set to
		// match.
		stopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (downloadResult.isPaused()) {
					stopButton.setImageResource(ResourceUtils
							.getResourceId("drawable", "browser_download_start",
									activity.getPackageName()));
					downloadResult.resume();
					String resume_str = activity.getResources().getString(
							ResourceUtils.getResourceId("string",
									"browser_DownloadListActivity_resume",
									activity.getPackageName()));
					fileName.setText(String.format(resume_str,
							downloadResult.getFileName()));
				} else {
					stopButton.setImageResource(ResourceUtils
							.getResourceId("drawable", "browser_download_pause",
									activity.getPackageName()));
					downloadResult.pause();
					String pause_str = activity.getResources()
							.getString(
									ResourceUtils
											.getResourceId(
													"string",
													"browser_DownloadListActivity_pause",
													activity.getPackageName()));
					fileName.setText(String.format(pause_str,
							downloadResult.getFileName()));
				}
			}
		});

		// A recycled row leaves the entries of the download it showed before.
		textViews.values().remove(fileName);
		progressBars.values().remove(bar);
		imageViews.values().remove(stopButton);
		// put replaces any entry this download had from another row. Example: a row that showed
		// download A is reused for B; the removals drop A's views and B now maps to them, so A's
		// row gets no updates until A is bound again.
		textViews.put(downloadResult, fileName);
		progressBars.put(downloadResult, bar);
		imageViews.put(downloadResult, stopButton);

		// Returning true consumes the long press, so the click listener below does not also fire.
		view.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				confirmDelete(position, downloadResult);
				return true;
			}
		});
		
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Only a finished download with no error opens; other taps do nothing, and a file
				// that no longer exists is ignored.
				if (downloadResult != null
						&& downloadResult.isFinished()
						&& downloadResult.getError() == null) {
					File file = new File(downloadResult.getFilePath());
					if (file.exists()) {
						// Takes the text after the last dot, lowercased, e.g. Report.PDF gives
						// pdf; with no dot, lastIndexOf is -1 and the whole name is used.
						String extension = file.getName().substring(
								file.getName().lastIndexOf(".") + 1).toLowerCase();
						// Null for an unknown extension, and the intent then carries only the file
						// URI.
						String mimeType = MimeTypeMap.getSingleton()
								.getMimeTypeFromExtension(extension);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						Uri uri = Uri.fromFile(file);
						intent.setDataAndType(uri, mimeType);
						try {
							activity.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									activity);
							builder
									.setTitle(
											ResourceUtils
													.getResourceId(
															"string",
															"browser_Main_VndErrorTitle",
															activity.getPackageName()))
									.setMessage(
											String
													.format(
															activity
																	.getString(ResourceUtils
																			.getResourceId(
																					"string",
																					"browser_Main_VndErrorMessage",
																					activity.getPackageName())),
															downloadResult.getFilePath()))
									.setPositiveButton(android.R.string.ok,
											new DialogInterface.OnClickListener() {

												// OK only closes the dialog.
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											}).setCancelable(true).create()
									.show();
						}
					}
				}
			}
		});
		
		return view;
	}
}
