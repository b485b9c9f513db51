/*
 * Download manager screen with two tabs, downloaded (1) and downloading (2), that share one
 * ListView and reload their rows from DownloadDao each time a tab is shown or the screen resumes.
 * Arrow keys move focus through tabViews, indexed by focusedTab: 0 is the list, 1 and 2 the tab
 * buttons, and focusing a button also clicks it to switch tabs. While the screen is started, a
 * receiver for "status_change" broadcasts finds the downloading row by URL: a finished download
 * (status 1) is removed, while any other status refreshes the row's progress. Clicking a
 * downloading row pauses or resumes it through DownloadService intents, and a long click asks
 * before cancelling.
 */
package com.lorvitec.download.views;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvitec.Book2.b.DownloadDao;
import com.lorvitec.download.CachedListAdapter;
import com.lorvitec.download.DownloadItem;
import com.lorvitec.download.DownloadProgress;
import com.lorvitec.download.DownloadService;
import com.lorvitec.ui.activities.base.BaseActivity;
import com.lorvitec.utils.AppConfig;
import com.lorvitec.utils.LogUtils;
import com.lorvitec.utils.ResourceUtils;

import java.util.ArrayList;

public class DownloadActivity extends BaseActivity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private DownloadDao database;

    private Button downloadedButton;

    private Button downloadingButton;

    private ListView listView;

    /**
     * 1 is the downloaded tab, 2 the downloading tab; the same values index tabViews, so DOWN from
     * the list focuses the current tab's button.
     */
    private int currentTab = 1;

    private DownloadedListAdapter downloadedAdapter = null;
    private ArrayList<DownloadItem> downloadedItems;

    private DownloadingListAdapter downloadingAdapter = null;
    private ArrayList<DownloadItem> downloadingItems;

    private Handler handler = new Handler();
    private String packageName;

    private Context context;
    /**
     * Posted with a 3 s delay once the downloading list empties, and removed in onPause so it
     * never fires while paused.
     */
    private Runnable selectDownloadedTab = new Runnable() {

        @Override
        public void run() {
            downloadedButton.performClick();

        }
    };

    /**
     * Order list, downloaded button, downloading button must match the focusedTab values used in
     * onKeyDown.
     */
    private View[] tabViews = new View[3];
    private int focusedTab = 0;

    /**
     * Registered only on the downloaded adapter created in showDownloadedTab; it drops list focus
     * whenever that data changes.
     */
    DataSetObserver observer = new DataSetObserver() {

        @Override
        public void onChanged() {
            listView.clearFocus();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("title");
        packageName = getPackageName();
        // Resources are looked up by name at run time through ResourceUtils rather than through
        // generated ids.
        setContentView(ResourceUtils.getResourceId("layout", "browser_download_activity_view", packageName));
        context = getApplicationContext();
        initViews();
        // 根据传入的状态选择Tab
        switch (getIntent().getIntExtra("DownloadActivity_DOWNLOADSTATUSKEY", 2)) {
            // The extra defaults to 2, so a missing or unknown value opens the downloading tab;
            // clicking the button also loads its list.
            case 1 : { // completed
                downloadedButton.performClick();
            }
                break;
            case 2 : { // working
                downloadingButton.performClick();
            }
                break;
            default :
                downloadingButton.performClick();
                break;
        }

    }

    private void initViews() {
        // Must run before any tab is shown, since both tabs query this DAO.
        this.database = DownloadDao.getInstance(this);
        downloadedButton = (Button) findViewById(ResourceUtils.getResourceId("id", "browser_downloaded_btn", context
                .getPackageName()));
        downloadedButton.setOnClickListener(createDownloadedTabListener());
        downloadingButton = (Button) findViewById(ResourceUtils.getResourceId("id", "browser_downloading_btn", context
                .getPackageName()));
        downloadingButton.setOnClickListener(createDownloadingTabListener());
        listView = (ListView) findViewById(ResourceUtils.getResourceId("id", "browser_download_listview", context
                .getPackageName()));
        // Lets focusable children inside a row, such as its buttons, take focus.
        listView.setItemsCanFocus(true);
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);
        tabViews[0] = listView;
        tabViews[1] = downloadedButton;
        tabViews[2] = downloadingButton;
    }

    private View.OnClickListener createDownloadedTabListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The downloaded list is made unfocusable, unlike the downloading list, which the
                // other listener makes focusable.
                focusedTab = 1;
                listView.setFocusable(false);
                showDownloadedTab();
            }
        };
    }

    /**
     * Focus alone does not switch tabs; the click does, through the tab listeners.
     */
    private void focusTab(int tab) {
        tabViews[tab].requestFocus();
        if (tabViews[tab] instanceof Button) {
            ((Button) tabViews[tab]).performClick();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The superclass always sees the key first; its result is returned for keys and positions
        // this switch does not handle.
        final boolean superReturns = super.onKeyDown(keyCode, event);
        boolean shouldStopKeyAction = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP :
                // From a tab button UP moves focus to the list; from the list the key goes to the
                // superclass result.
                if (focusedTab > 0) {
                    focusedTab = 0;
                    focusTab(focusedTab);
                } else {
                    shouldStopKeyAction = superReturns;
                }

                break;
            case KeyEvent.KEYCODE_DPAD_DOWN :
                // From the list DOWN returns to the current tab's button, e.g. currentTab 2
                // focuses and clicks the downloading button.
                if (focusedTab == 0) {
                    focusedTab = currentTab;
                    focusTab(focusedTab);
                } else {
                    shouldStopKeyAction = superReturns;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT :
                if (focusedTab == 2) {
                    focusedTab = 1;
                    focusTab(focusedTab);
                } else if (focusedTab == 0 && currentTab == 2) {
                    focusedTab = 1;
                    focusTab(focusedTab);
                } else {
                    shouldStopKeyAction = superReturns;
                }

                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT :
                if (focusedTab == 1) {
                    focusedTab = 2;
                    focusTab(focusedTab);
                } else if (focusedTab == 0 && currentTab == 1) {
                    focusedTab = 2;
                    focusTab(focusedTab);
                } else {
                    shouldStopKeyAction = superReturns;
                }

                break;
            default :
                shouldStopKeyAction = superReturns;
                break;
        }
        return shouldStopKeyAction;
    }

    private void showDownloadedTab() {
        downloadedButton.setBackgroundResource(ResourceUtils.getResourceId("drawable",
                "browser_downloaded_clicked", packageName));
        downloadingButton.setBackgroundResource(ResourceUtils.getResourceId("drawable", "browser_downloading_btn",
                packageName));
        currentTab = 1;
        // A fresh query and a new adapter each time, so the rows always reflect the database, not
        // earlier edits.
        downloadedItems = database.queryDownloadedTasks();
        downloadedAdapter = new DownloadedListAdapter(DownloadActivity.this, downloadedItems, downloadedButton);
        listView.setAdapter(downloadedAdapter);
        downloadedAdapter.registerDataSetObserver(observer);
    }

    private View.OnClickListener createDownloadingTabListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                focusedTab = 2;
                listView.setFocusable(true);
                showDownloadingTab();
            }
        };
    }

    private void showDownloadingTab() {
        downloadedButton.setBackgroundResource(ResourceUtils.getResourceId("drawable", "browser_downloaded_btn",
                packageName));
        downloadingButton.setBackgroundResource(ResourceUtils.getResourceId("drawable",
                "browser_downloading_clicked", packageName));
        currentTab = 2;
        // Replaces downloadingItems and its adapter, so positions held by the receiver refer to
        // the new list from now on.
        loadDownloadingItems();

    }

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("track_url");
            // Missing extras default to status 3, percent -1 and file size 0.
            int status = intent.getIntExtra("download_status", 3);
            int percent = intent.getIntExtra("download_percent", -1);
            long size = intent.getLongExtra("download_file_size", 0);
            // Broadcasts are ignored unless the downloading tab is shown and the adapter maps this
            // URL to a row.
            if (currentTab == 2 && downloadingAdapter != null && downloadingAdapter.positions.get(url) != null) {
                int position = downloadingAdapter.positions.get(url);
                // The mapped position can be stale after rows were removed, so it is checked
                // against the current size.
                if (position < downloadingItems.size()) {
                    // Status 1 means finished: the row leaves the downloading list, and an empty
                    // list moves to the downloaded tab after 3 s.
                    if (status == 1) {
                        try {
                            downloadingItems.remove(position);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (downloadingItems.size() == 0) {
                            handler.postDelayed(selectDownloadedTab, 3000);
                        } else {

                            downloadingAdapter.notifyDataSetChanged();
                        }

                        refreshHandler.sendEmptyMessage(0);
                    } else {
                        // Any other status is kept per URL so the adapter can show it when the row
                        // is bound again.
                        DownloadProgress progress = new DownloadProgress();
                        progress.percent = percent;
                        progress.status = status;
                        progress.fileSize = size;
                        progress.url = url;
                        Log.d("ggggggggggggggggggg", url);
                        downloadingAdapter.statusMap.put(url, progress);
                        // The holder is present only while a view is bound to this position; rows
                        // not on screen just keep the stored progress.
                        CachedListAdapter.ViewHolder holder = downloadingAdapter.getHolder(position);
                        // Negative statuses are stored in statusMap above but do not touch the row
                        // view or the item.
                        if (holder != null && status >= 0) {
                            // 由条目视图自己刷新进度
                            ((DownloadingItemView) holder.view).updateProgress(percent, status, size);
                            if (downloadingItems != null && downloadingItems.size() > 0)
                                try {
                                    // Keeping the item's status current lets a later click choose
                                    // pause or resume correctly.
                                    DownloadItem item = downloadingItems.get(position);
                                    if (item != null) {
                                        item.setStatus(status);
                                        downloadRefreshHandler.sendEmptyMessage(0);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                        }

                    }

                }
            }
        }

    };

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("status_change");
        // Registered in onStart and removed in onStop, so updates arrive only while the screen is
        // visible.
        registerReceiver(statusReceiver, filter);
    }

    @Override
    protected void onPause() {
        // Cancels a pending switch to the downloaded tab.
        handler.removeCallbacks(selectDownloadedTab);
        super.onPause();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(statusReceiver);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After onCreate this reloads the tab that onCreate has just shown; on later resumes it
        // picks up changes made elsewhere.
        if (currentTab == 1) {
            downloadedItems = database.queryDownloadedTasks();
            downloadedAdapter = new DownloadedListAdapter(DownloadActivity.this, downloadedItems, downloadedButton);
            listView.setAdapter(downloadedAdapter);
        } else {
            loadDownloadingItems();
        }
    }

    private void loadDownloadingItems() {
        // Rows come in the order the DAO returns for unfinished tasks.
        downloadingItems = database.queryUnfinishedTasksOrdered();
        downloadingAdapter = new DownloadingListAdapter(DownloadActivity.this, downloadingItems);
        listView.setAdapter(downloadingAdapter);
    }

    Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    Handler downloadRefreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only downloading rows offer cancelling; the item is captured now and used when the
        // dialog is confirmed.
        if (currentTab == 2) {
            final DownloadItem item = downloadingItems.get(position);

            if (item == null) {
                return false;
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(DownloadActivity.this);
            TextView tv = new TextView(context);
            tv.setText("\t您确定取消下载“ " + item.getTitle() + " ”吗 ?");
            tv.setTextSize(16);
            tv.setTextColor(Color.WHITE);
            builder.setTitle("提示");
            builder.setView(tv);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (downloadingItems != null && downloadingItems.size() >= 1) {
                        // just update item status
                        item.setStatus(2);
                        // Status was just set to 2, so this sends the cancel command to
                        // DownloadService.
                        handleTaskAction(item);
                        // Removed by object rather than position, because the list may have
                        // changed while the dialog was open.
                        downloadingItems.remove(item); // delete it from the list, wherever it is now
                        // Drops the URL's entry from the shared AppConfig map.
                        AppConfig.nameToDownloadMap.remove(item.getUrl());
                        downloadingAdapter.notifyDataSetChanged();
                    }
                }

            });
            builder.setNegativeButton("取消", null).create().show();

        }
        // Returns false, so the long press is reported as not consumed.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        if (currentTab == 2) {
            if (downloadingItems != null && downloadingItems.size() > 0) {
                // Only used on the downloading tab; the position indexes downloadingItems, which
                // backs that adapter.
                DownloadItem item = downloadingItems.get(position);
                if (item == null) {
                    return;
                }
                handleTaskAction(item);
            }

        }
    }

    /**
     * Maps the item's status to a DownloadService command: 3 sends pause and sets 6, 6 sends
     * resume and sets 3, 2 sends cancel, others do nothing.
     */
    private void handleTaskAction(DownloadItem item) {
        if (item == null) {
            return;
        }
        final int stateNow = item.getStatus();
        final String url = item.getUrl();
        LogUtils.debug(true, "DownloadActivity", "now download state is :" + stateNow);
        switch (stateNow) {
            case 3 :
                // pause download
                Intent pauseIntent = new Intent(this, DownloadService.class);
                pauseIntent.setAction("download_cmd_pause_download");
                pauseIntent.putExtra("track_url", url);
                startService(pauseIntent);
                // The status changes locally at once, so a second click on the same row sends
                // resume without waiting for a broadcast.
                item.setStatus(6);

                break;
            case 6 :
                // resume download
                Intent resumeIntent = new Intent(this, DownloadService.class);
                resumeIntent.setAction("download_cmd_pause_resume_download");
                resumeIntent.putExtra("track_url", url);
                startService(resumeIntent);
                item.setStatus(3);

                break;
            case 2 :
                // cancel download
                Intent cancelIntent = new Intent(this, DownloadService.class);
                cancelIntent.setAction("download_cmd_cancel_download");
                cancelIntent.putExtra("track_url", url);
                startService(cancelIntent);
                break;
            default :
                break;
        }
    }

}
