/*
 * Shows the collected novels of the user named by UserSession in a pull-down list, fetching them
 * in pages of 20 on a background task and merging each page into the static collects list on the
 * main thread. onCreate sets shared app paths, finds the views, builds the adapter and loads page
 * 0 behind a loading overlay. Pull-to-refresh reloads page 0 and load-more advances the page
 * field, both without the overlay. A broadcast receiver, registered only between onStart and
 * onStop, copies download progress into shared AppConfig maps and has the handler redraw the list.
 * Tapping a row opens that novel's detail screen.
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
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitec.Book2.adapter.RecommendAdapter;
import com.lorvitec.Book2.b.DownloadDao;
import com.lorvitec.Book2.utils.Common;
import com.lorvitec.gamecenter.util.AccountValidator;
import com.lorvitec.ui.view.PullDownListView;
import com.lorvitec.utils.AppConfig;
import com.lorvitec.utils.ResourceUtils;
import com.privaria.platform.domain.go.Collect;
import com.privaria.platform.domain.go.Novel;
import com.privaria.usertraffic.app.UserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BookCollectListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        PullDownListView.OnRefreshListener {

    /**
     * Static, so it is shared by every instance and outlives the activity; the adapter is built on
     * this same list, page 0 clears it and later pages append to it.
     */
    public static List<Collect> collects = new ArrayList<Collect>();
    private ListView listView;
    private ImageView backButton;
    private LinearLayout emptyTipLayout;
    private TextView buyButton, titleText, tipText;
    private RecommendAdapter adapter;
    private Context context;
    /**
     * Index of the last page asked for: onLoadMore raises it before loading and onFetched lowers
     * it again when a later page fails or is empty.
     */
    private int page = 0;

    private SharedPreferences prefs;
    private RelativeLayout loadingLayout;
    private PullDownListView pullDownListView;
    /**
     * Holds the latest fetched page: written by fetchCollects on the background thread, read by
     * onFetched on the main thread. It stays null until a username is present, which gives status
     * 4.
     */
    private List<Collect> collectData;

    public static void launch(Context c) {
        c.startActivity(new Intent(c, BookCollectListActivity.class));
    }

    /**
     * Handles "status_change" broadcasts for urls already tracked in AppConfig.nameToDownloadMap;
     * broadcasts for any other url are ignored.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("track_url");
            if (AppConfig.nameToDownloadMap.containsKey(url)) {
                // Missing extras fall back to status 3, percent -1 and size 0.
                int status = intent.getIntExtra("download_status", 3);
                int percent = intent.getIntExtra("download_percent", -1);
                long size = intent.getLongExtra("download_file_size", 0);
                // Any status but 4 copies status, size and percent onto the tracked entry and
                // records the status in nameToFlagMap; status 4 records 5 in nameToFlagMap
                // instead.
                if (status != 4) {
                    AppConfig.nameToDownloadMap.get(url).setStatus(status);
                    AppConfig.nameToDownloadMap.get(url).setFileSize(size);
                    AppConfig.nameToDownloadMap.get(url).setPercent(percent);
                    // Only percentages from 0 to 100 reach nameToIdMap, so a missing extra (-1)
                    // keeps the last stored value; 150 would be skipped too.
                    if (percent >= 0 && percent <= 100) {
                        AppConfig.nameToIdMap.put(url, percent);
                    }
                    AppConfig.nameToFlagMap.put(url, status);
                    handler.sendEmptyMessage(0);
                } else if (status == 4) {
                    AppConfig.nameToFlagMap.put(url, 5);
                    handler.sendEmptyMessage(-1);
                }
            }
        }
    };
    /**
     * Built during construction on the main thread, so the receiver's messages redraw the list
     * there; messages 0 and -1 are treated alike.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            adapter.notifyDataSetChanged();
        }

    };

    /**
     * Order matters: initList uses the views found by initViews, and loadCollects needs the
     * adapter that initList creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(getResId("layout", "bookbrowser_buybooklist"));
        initConfig();
        initViews();
        initList();

        loadCollects(true, 0);

    }

    /**
     * Finds each view by resource name in this app's package.
     */
    private void initViews() {
        emptyTipLayout = (LinearLayout) findViewById(getResId("id", "ll_nobookTip"));
        buyButton = (TextView) findViewById(getResId("id", "btn_tobuy"));
        tipText = (TextView) findViewById(getResId("id", "tv_tipcontent"));
        backButton = (ImageView) findViewById(getResId("id", "iv_back"));
        titleText = (TextView) findViewById(getResId("id", "tv_hasbuylist_title"));
        // loadingLayout is the overlay that showLoading and hideLoading animate; pullDownListView
        // drives refresh and load-more.
        loadingLayout = (RelativeLayout) findViewById(context.getResources().getIdentifier("loading", "id", context.getPackageName()));
        pullDownListView = (PullDownListView) findViewById(context.getResources().getIdentifier("bookbrowser_recommendedlist_list", "id", context.getPackageName()));

    }

    private void initList() {
        tipText.setText(getString(getResId("string", "bookbrowser_tip_nocollect")));
        backButton.setOnClickListener(this);
        buyButton.setOnClickListener(this);
        buyButton.setVisibility(View.INVISIBLE);
        titleText.setText(context.getString(context.getResources().getIdentifier("bookbrowser_collecttitle", "string", context.getPackageName())));
        // Load-more starts off; onFetched turns it on only after a full page of 20.
        pullDownListView.setLoadMoreEnabled(false);
        pullDownListView.setOnRefreshListener(this);
        pullDownListView.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A fling turns edit mode on and idle or touch scrolling turns it off; the list is
                // then redrawn on every state change.
                switch (scrollState) {
                    case OnScrollListener.SCROLL_STATE_IDLE:
                        adapter.setEditMode(false);
                        break;
                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        adapter.setEditMode(false);
                        break;
                    case OnScrollListener.SCROLL_STATE_FLING:
                        adapter.setEditMode(true);
                        break;
                }
                adapter.notifyDataSetChanged();

                // Runs on a scroll state change while the last row is visible, when the last page
                // was a full one of 20 and no load is running. Each call advances the page.
                if (view.getLastVisiblePosition() == view.getCount() - 1) {
                    pullDownListView.loadMoreAtBottom();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });
        // The adapter and item clicks go on the list view found here, while the scroll listener
        // above is on pullDownListView.getListView().
        listView = (ListView) findViewById(ResourceUtils.getResourceId("id", "bookbrowser_recommendedlist_listview",
                context.getPackageName()));
        // The adapter shares the static collects list, so changes made in onFetched show up
        // after the next notify.
        adapter = new RecommendAdapter(context, listView, collects, DownloadDao.getInstance(context));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * Matches the clicked view by id: back closes the screen, and the buy button, though
     * invisible, still opens BookRecommendedListLayout.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == backButton.getId()) {
            finish();
        } else if (id == buyButton.getId()) {
            context.startActivity(new Intent(context, BookRecommendedListLayout.class));
        }
    }

    /**
     * showProgress true means the first load, shown with the overlay; false means refresh or
     * load-more, ended by onRefreshComplete. The raw AsyncTask passes fetchCollects' Integer from
     * doInBackground to onFetched via onPostExecute, and captures pageIndex for both.
     */
    private void loadCollects(final boolean showProgress, final int pageIndex) {
        new AsyncTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (showProgress) {
                    showLoading();
                }
            }

            @Override
            protected Integer doInBackground(Object... objParams) {
                // execute is given a Void[] as its whole varargs array, so this cast holds; the
                // params are not read.
                return fetchCollects((Void[]) objParams);
            }

            @Override
            protected void onPostExecute(Object obj) {
                onFetched((Integer) obj);
            }

            // Result codes: 2 data loaded, 4 no data, 5 validation failed, 6 request failed
            protected Integer fetchCollects(Void... params) {
                // The starting 1 is replaced on every path, so only 2, 4, 5 or 6 is returned.
                Integer status = 1;
                // A failed network check returns 5 without any request.
                if (!AccountValidator.checkNetwork(context, true)) {
                    status = 5;
                } else {
                    try {
                        // Offset of the page's first item: pageIndex 2 gives start 40, asking for
                        // items 40 to 59.
                        int start = pageIndex * 20;
                        String username = UserSession.getUsername();
                        if (username != null && !"".equals(username.trim())) {
                            // Asks for 20 collects from start, passing "premiereDate" and false
                            // through to the user service.
                            collectData = Common.getUserService().getCollectionByUsername(username, start, 20, "premiereDate", false);
                        }
                        // The list itself is changed in onFetched, on the main thread.
                        if (collectData != null && collectData.size() > 0) {
                            status = 2;
                        } else {
                            status = 4;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        status = 6;
                    }
                }
                return status;
            }

            // Runs on the main thread: first rolls back the page on failure, then ends the overlay
            // or the pull-down, then applies the result.
            protected void onFetched(Integer status) {
                super.onPostExecute(status);
                // A failed or empty later page is asked for again by the next load-more.
                if (status != 2 && pageIndex > 0) {
                    // For example, if load-more raised page to 3 and that request failed, page
                    // drops to 2 and the next load-more asks for 3 again.
                    page = pageIndex - 1;
                }
                if (showProgress) {
                    hideLoading();
                } else {
                    pullDownListView.onRefreshComplete();
                }
                switch (status) {
                    case 2:
                        // A short page means the end: with 45 collects, pages 0 and 1 hold 20 each
                        // and page 2 holds 5, which turns load-more off. A page of exactly 20
                        // keeps it on, so the next one may come back empty as status 4.
                        if (collectData.size() < 20) {
                            pullDownListView.setLoadMoreEnabled(false);
                        } else {
                            pullDownListView.setLoadMoreEnabled(true);
                        }
                        emptyTipLayout.setVisibility(View.GONE);
                        // Page 0 replaces the list and shows the updated toast; later pages
                        // append.
                        if (pageIndex == 0) {
                            collects.clear();
                            Toast.makeText(context, "已更新", Toast.LENGTH_SHORT).show();
                        }
                        collects.addAll(collectData);
                        // Hands the adapter the same list object it was built on.
                        adapter.setCollects(collects);
                        adapter.notifyDataSetChanged();
                        break;
                    case 4:
                        // An empty first page clears the list and shows the empty tip; an empty
                        // later page only shows a toast, with page already rolled back.
                        if (pageIndex == 0) {
                            collects.clear();
                            adapter.notifyDataSetChanged();
                            emptyTipLayout.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(context, "已无更多数据", Toast.LENGTH_SHORT).show();
                            emptyTipLayout.setVisibility(View.GONE);
                        }
                        break;
                    case 5:
                    // Validation and request failures share one toast and leave the list as it
                    // was.
                    case 6:
                        Toast.makeText(context, "网络无法连接,请检查网络设置", Toast.LENGTH_SHORT).show();
                        emptyTipLayout.setVisibility(View.GONE);
                        break;
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Grows the overlay from nothing to full size while fading it in, both over the platform's
     * medium animation time; AnimationSet(false) lets each animation keep its own interpolator.
     */
    private void showLoading() {
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f,
                0.0f, 1.0f);
        scaleAnimation.setDuration(getResources().getInteger(
                android.R.integer.config_mediumAnimTime));

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(getResources().getInteger(
                android.R.integer.config_mediumAnimTime));

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);

        loadingLayout.setAnimation(animationSet);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses showLoading over a fixed 1000 ms, shrinking and fading the overlay before hiding
     * it.
     */
    private void hideLoading() {
        ScaleAnimation scale = new ScaleAnimation(1.0f, 0.0f,
                1.0f, 0.0f);
        scale.setDuration(1000);
        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
        alpha.setDuration(1000);
        AnimationSet set = new AnimationSet(false);
        set.addAnimation(scale);
        set.addAnimation(alpha);

        loadingLayout.setAnimation(set);

        loadingLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Makes a random uuid on first run and stores it in the "systemsetting" prefs, then sets
     * static AppConfig paths from the package name with dots removed: package a.b.c gives "abc",
     * "abc.db", and "/sdcard/abc/images/". The novel cache dir also holds the uuid, so each stored
     * uuid gets its own download folder.
     */
    private void initConfig() {
        if (prefs == null) prefs = getSharedPreferences("systemsetting", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        // A missing or empty stored uuid gets a new one.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            saveUuid(uuid);
        }
        AppConfig.appDirName = this.getPackageName().replace(".", "");
        AppConfig.databaseName = AppConfig.appDirName + ".db";
        AppConfig.novelCacheDir = "/sdcard/" + AppConfig.appDirName + "/" + "download/" + uuid + "/";
        AppConfig.imageCacheDir = "/sdcard/" + AppConfig.appDirName + "/" + "images/";
    }

    /**
     * commit writes the prefs synchronously; its boolean result is not checked.
     */
    private void saveUuid(String uuid) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("uuid", uuid);
        editor.commit();
    }

    /**
     * Pull-to-refresh restarts from page 0 without the overlay.
     */
    @Override
    public void onRefresh() {
        page = 0;
        loadCollects(false, 0);
    }

    /**
     * Raises page before loading, so the first load-more asks for page 1, items 20 to 39.
     */
    @Override
    public void onLoadMore() {
        ++page;
        loadCollects(false, page);
    }

    /**
     * The receiver gets "status_change" broadcasts only while the activity is started; onStop
     * unregisters it, pairing each register with one unregister.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("status_change");
        registerReceiver(downloadReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(downloadReceiver);
    }

    /**
     * Takes the Collect at the tapped position from the adapter and opens its novel's detail
     * screen, passing false.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Collect collect = (Collect) parent.getAdapter().getItem(position);
        BookDetailActivity.start(context, collect.getNovel(), false);
    }
}
