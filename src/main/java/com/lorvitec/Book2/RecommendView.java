/*
 * Builds the recommendation home page: a pull-to-refresh list whose single row is a header holding
 * a search box, a grid of recommended novels and shortcut icons. createView runs findViews,
 * bindListeners, loadRecommends, fetchRecommends and showReadRecord in that order, and each later
 * step uses views or the adapter made by an earlier one. Grid data is first read from a cached
 * file or a bundled raw resource, then replaced in the background by a network fetch that also
 * rewrites that cache. The recent-read shortcut is rebuilt from a JSON string kept in the "config"
 * preferences.
 */
package com.lorvitec.Book2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lib.ImageLoader;
import com.lorvitec.Book2.activity.BookDetailActivity;
import com.lorvitec.Book2.activity.BookListLayout;
import com.lorvitec.Book2.activity.BookRecommendedListLayout;
import com.lorvitec.Book2.activity.BookSearchListActivity;
import com.lorvitec.Book2.activity.BookUserLayout;
import com.lorvitec.Book2.activity.Read;
import com.lorvitec.Book2.adapter.NovelAdapter;
import com.lorvitec.Book2.d.DownloadRecord;
import com.lorvitec.Book2.utils.ClickGuard;
import com.lorvitec.Book2.utils.NovelDownloader;
import com.lorvitec.Book2.utils.StorageUtils;
import com.lorvitec.ui.activities.MainActivity;
import com.lorvitec.ui.view.PullDownListView;
import com.lorvitec.utils.ResourceUtils;
import com.privaria.platform.domain.go.Novel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * fun:推荐页面
 */
public class RecommendView implements View.OnClickListener, AdapterView.OnItemClickListener, PullDownListView.OnRefreshListener {

    // 上下文信息
    private Context context;
    // 主页布局
    private View rootView;
    // 首页AdapterView数据包装类
    private View headerView;
    // 拉动刷新
    private PullDownListView pullList;
    // 首页AdapterView
    private ListView recommendList;

    // 用户中心按钮
    private ImageView userCenterIcon;
    // 书架按钮
    private ImageView shelfIcon;

    // 搜书输入框
    private AutoCompleteTextView searchInput;
    // 搜索按钮
    private ImageView searchIcon;
    // 九宫格
    private GridView gridView;
    // 进入精品书籍列表按钮
    private TextView allBooksButton;
    // 上次阅读的记录
    private DownloadRecord recentRecord;
    // 上次阅读的记录显示按钮
    private ImageView recentReadIcon;
    // recentReadIcon的标签
    private TextView recentReadTag;

    // 九宫格内文件内容项适配器
    private NovelAdapter recommendAdapter;
    // 精心推荐的图书资源
    public List<Novel> recommends = new ArrayList<Novel>();

    // Preferences文件操作
    private SharedPreferences prefs;

    public RecommendView(Context context) {
        this.context = context;
        // These preferences hold the readRecord entry that showReadRecord parses.
        prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /**
     * Order matters here: bindListeners and loadRecommends dereference views set in findViews, and
     * the result handler of fetchRecommends calls updateData on the adapter that loadRecommends
     * creates.
     */
    public View createView() {

        //加载布局
        findViews();
        //设置监听器
        bindListeners();
        //加载推荐资源
        loadRecommends();
        //更新推荐资源
        fetchRecommends();
        //显示阅读记录((ImageView))
        showReadRecord();

        return rootView;
    }

    /**
     * 加载推荐资源
     */
    private void loadRecommends() {
        // The cache file written by fetchRecommends wins; a null or whitespace-only result falls
        // back to the raw resource, so the grid has content on first launch or without a network.
        String res = StorageUtils.readFile(context, "bookbrowser_strong_recommends");
        res = (res == null || "".equals(res.trim())) ? StorageUtils.readStream(context.getResources().openRawResource(
                ResourceUtils.getResourceId("raw", "bookbrowser_strong_recommends", context.getPackageName())))
                : res;
        recommends = StorageUtils.parseNovels(res);

        // The adapter is built once over this list; later fetches push new items through
        // updateData instead of replacing the adapter.
        recommendAdapter = new NovelAdapter(context, recommends);
        gridView.setAdapter(recommendAdapter);

        //监听拉动刷新动作
        pullList.setOnRefreshListener(this);
        //打开下拉监听
        pullList.setPullDownEnabled(true);
        //关闭向上滚动监听
        pullList.setLoadMoreEnabled(false);

        //设置监听，当列表滚动到最下面时加载完整数据
        pullList.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The switch has only a default branch, so every scroll-state change runs this
                // block.
                switch (scrollState) {
                    default:
                        // 当有滑动状态的改变时，动态刷新数据
                        recommendAdapter.notifyDataSetChanged();
                        // 向上到达最底部的处理
                        int lack = view.getCount() - 1 - view.getLastVisiblePosition();
                        // lack counts rows below the last visible one; with 5 rows and last
                        // visible position 4 it is 5 - 1 - 4 = 0, which calls onLoadMore, and that
                        // method is empty here.
                        if (lack == 0) {
                            onLoadMore();
                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        //加载RecommendView
        recommendList.setAdapter(new BaseAdapter() {
            // Every position returns the same headerView and ignores the recycled view; this works
            // because getCount reports exactly one row, so the whole header scrolls as one item
            // inside the pull-to-refresh container.
            @Override
            public View getView(int index, View v, ViewGroup vp) {

                return headerView;
            }

            @Override
            public long getItemId(int index) {
                return index;
            }

            @Override
            public Object getItem(int index) {
                return index;
            }

            @Override
            public int getCount() {
                return 1;
            }
        });
    }

    /**
     * 引入View视图
     */
    private void findViews() {
        // The root layout supplies the list and the top icons, while the search box, grid and
        // shortcut views come from the separately inflated header layout, so they must be looked
        // up on headerView and not on rootView.
        rootView = View.inflate(context, ResourceUtils.getResourceId("layout", "bookbrowser_strong_recommend", context.getPackageName()),
                null);
        pullList = (PullDownListView) rootView
                .findViewById(ResourceUtils.getResourceId("id", "bookbrowser_recommend_layout", context.getPackageName()));

        recommendList = (ListView) rootView
                .findViewById(ResourceUtils.getResourceId("id", "bookbrowser_recommendedlist_listview", context.getPackageName()));

        userCenterIcon = (ImageView) rootView
                .findViewById(ResourceUtils.getResourceId("id", "iv_usercenter", context.getPackageName()));

        shelfIcon = (ImageView) rootView
                .findViewById(ResourceUtils.getResourceId("id", "iv_bookshelves", context.getPackageName()));

        headerView = View.inflate(context,
                ResourceUtils.getResourceId("layout", "bookbrowser_strong_recommend_gridview", context.getPackageName()), null);

        searchInput = (AutoCompleteTextView) headerView
                .findViewById(ResourceUtils.getResourceId("id", "browser_UrlText", context.getPackageName()));

        searchIcon = (ImageView) headerView
                .findViewById(ResourceUtils.getResourceId("id", "search_icon", context.getPackageName()));

        gridView = (GridView) headerView
                .findViewById(ResourceUtils.getResourceId("id", "gridView", context.getPackageName()));

        allBooksButton = (TextView) headerView
                .findViewById(ResourceUtils.getResourceId("id", "btn_goAllBook", context.getPackageName()));

        recentReadIcon = (ImageView) headerView
                .findViewById(ResourceUtils.getResourceId("id", "iv_recentread", context.getPackageName()));

        recentReadTag = (TextView) headerView
                .findViewById(ResourceUtils.getResourceId("id", "tv_recentreadTag", context.getPackageName()));

    }

    /**
     * 设置监听器
     */
    private void bindListeners() {

        // 按下回车键搜索
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Acting only on the key release means one press of Enter starts one search
                // instead of two.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    String bookName = searchInput.getText().toString();
                    // Blank input returns false, leaving the key event unconsumed for the view's
                    // default handling.
                    if (bookName == null || "".equals(bookName.trim())) {
                        return false;
                    }
                    // The search screen opens 40 ms later and reads the text again at that moment,
                    // so it receives whatever the box holds then, not the value checked above.
                    Handler handler = new Handler();
                    handler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    Intent it = new Intent(context, BookSearchListActivity.class);
                                    it.putExtra("searchtext", searchInput.getText().toString());
                                    context.startActivity(it);
                                }
                            }, 40);
                    return true;
                }
                return false;
            }
        });

        // 点击搜索图标搜索
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same blank check and delayed start as the Enter key path.
                String bookName = searchInput.getText().toString();
                if (bookName == null || "".equals(bookName.trim())) {
                    return;
                }
                Handler handler = new Handler();
                handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                Intent it = new Intent(context, BookSearchListActivity.class);
                                it.putExtra("searchtext", searchInput.getText().toString());
                                context.startActivity(it);
                            }
                        }, 40);
            }
        });

        // 用户中心按钮
        userCenterIcon.setOnClickListener(this);
        // 书架按钮
        shelfIcon.setOnClickListener(this);

        // 点击进入"全部"按钮监听器
        allBooksButton.setOnClickListener(this);

        // 九宫格监听器
        gridView.setOnItemClickListener(this);

        // 最近阅读按钮监听
        recentReadIcon.setOnClickListener(this);
    }

    /**
     * 拉取首页图书资源
     */
    private void fetchRecommends() {
        // The network request runs in doInBackground and views are touched only in onPostExecute;
        // the recommends field is assigned from the background thread.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return loadData(params);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                showResult(result);
            }

            // The response is written to the cache file only when it parses into at least one
            // novel, so a failed or empty fetch leaves the last good cache for loadRecommends.
            protected Boolean loadData(Void... params) {
                // 请求数据
                String res = NovelDownloader.fetchRecommends(context);
                // 解析数据
                recommends = StorageUtils.parseNovels(res);

                // 如果拉取数据成功
                if (recommends != null && recommends.size() > 0) {
                    // 写入新数据
                    StorageUtils.writeFile(context, res,
                            "bookbrowser_strong_recommends");
                    return true;
                }
                return false;
            }

            protected void showResult(Boolean result) {
                // The refresh indicator is closed whatever the outcome; the grid changes only on
                // success and otherwise keeps its current items.
                pullList.onRefreshComplete();
                if (result) {
                    recommendAdapter.updateData(recommends);
                }

            }

        }.execute();
    }

    /**
     * 添加点击动作
     *
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
        // ClickGuard wraps the action; the Novel is taken from the parent's own adapter at the
        // clicked position and opened in BookDetailActivity.
        ClickGuard.guard(context, view, new ClickGuard.ClickAction() {
            @Override
            public void performAction() {
                Novel n = (Novel) parent.getAdapter().getItem(position);
                BookDetailActivity.start(context, n, false);
            }
        });
    }

    /**
     * 拉动刷新监听
     */
    @Override
    public void onRefresh() {
        // A pull simply reruns the start-up fetch; each pull executes a new task.
        fetchRecommends();
    }


    /**
     * 点击监听
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        // 用户的头像的点击监听
        final int id = view.getId();
        // Clicks are dispatched by comparing the view id with the four registered views, and any
        // other id does nothing. The shelf branch casts context to MainActivity, so this view must
        // be created with that activity as its context, or that click throws ClassCastException.
        if (id == userCenterIcon.getId()) {
            context.startActivity(new Intent(context, BookUserLayout.class));
            // 书架按钮点击
        } else if (id == shelfIcon.getId()) {
            //跳转到书架
            ((MainActivity) context).startActivity(new Intent(context, BookListLayout.class));

            // 全部图书按钮点击
        } else if (id == allBooksButton.getId()) {
            //进入精品书籍列表
            context.startActivity(new Intent(context, BookRecommendedListLayout.class));

            // 最近阅读按钮点击
        } else if (id == recentReadIcon.getId()) {

            // Nothing happens while recentRecord is null, as it is when no readRecord was stored.
            ClickGuard.guard(context, recentReadIcon, new ClickGuard.ClickAction() {
                @Override
                public void performAction() {
                    if (recentRecord != null) {
                        File file = new File(recentRecord.name);
                        // File.length returns 0 both for an empty file and for one that does not
                        // exist, so either case shows the toast and the reader is not opened.
                        long size = file.length();
                        Intent intent;
                        if (size == 0) {
                            Toast.makeText(context, "该文件为空文件",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        intent = new Intent(context, Read.class);
                        // The reader gets the book path under "aaa"; online books, whose path
                        // lacks "localbook", also get their source and cover URLs, while local
                        // books get the drawable id kept in status.
                        intent.putExtra("aaa", recentRecord.name);
                        if (!recentRecord.name.contains("localbook")) {
                            intent.putExtra("bookUrl", recentRecord.url);
                            intent.putExtra("iconUrl", recentRecord.path);
                        } else {
                            intent.putExtra("imgid", recentRecord.status);
                        }
                        context.startActivity(intent);

                    }

                }
            });
        }
    }

    /**
     * 加载更多
     */
    @Override
    public void onLoadMore() {

    }

    /**
     * 最近阅读记录显示
     */
    public void showReadRecord() {
        // readRecord is a JSON object with bookpath and readtime, plus imgUrl and bookUrl for
        // online books or imgid for local ones; a missing or blank value hides the icon and shows
        // the tag instead.
        String val = prefs.getString("readRecord", null);
        if (val == null || "".equals(val.trim())) {
            recentReadIcon.setVisibility(View.GONE);
            recentReadTag.setVisibility(View.VISIBLE);
        } else {
            try {
                JSONObject jo = new JSONObject(val);
                recentRecord = new DownloadRecord();
                recentRecord.name = jo.getString("bookpath");
                // DownloadRecord fields are reused: size holds readtime, path holds the cover URL
                // and status holds a drawable resource id.
                recentRecord.size = jo.getLong("readtime");
                if (!recentRecord.name.contains("localbook")) {
                    recentRecord.path = jo.getString("imgUrl");
                    recentRecord.url = jo.getString("bookUrl");
                    recentReadIcon.setVisibility(View.VISIBLE);
                    // Online covers go through ImageLoader from the cover URL with the
                    // browser_pic_bg drawable id passed in; local books show the stored drawable
                    // id directly.
                    ImageLoader imageLoader = new ImageLoader(recentReadIcon);
                    imageLoader.load(recentRecord.path, true, true, 0,
                            ResourceUtils.getResourceId("drawable", "browser_pic_bg", context
                                    .getPackageName()));
                    recentReadTag.setVisibility(View.INVISIBLE);
                } else {
                    recentRecord.status = jo.getInt("imgid");
                    recentReadIcon.setVisibility(View.VISIBLE);
                    recentReadIcon.setImageResource(recentRecord.status);
                    recentReadTag.setVisibility(View.INVISIBLE);
                }

            } catch (JSONException e) {
                // On a missing key or bad JSON the error is only printed; recentRecord may be left
                // partly filled, and the icon and tag keep their previous visibility.
                e.printStackTrace();
            }
        }

    }

}
