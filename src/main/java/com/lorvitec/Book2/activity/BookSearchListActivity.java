/*
 * Shows a title search as a list that grows 20 results at a time. loadPage fetches one page off
 * the UI thread at offset page * 20, then on the main thread clears or extends the static
 * searchNovels list that the adapter draws. Pull to refresh reloads page 0, and load more asks for
 * pageIndex + 1. Load more is switched on only after a full page of 20 arrives.
 */
package com.lorvitec.Book2.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitec.Book2.adapter.NovelListAdapter;
import com.lorvitec.Book2.b.DownloadDao;
import com.lorvitec.Book2.utils.Common;
import com.lorvitec.ui.view.PullDownListView;
import com.privaria.platform.domain.go.Novel;

import java.util.ArrayList;
import java.util.List;

/**
 * 按书名搜索的结果列表（每页 20 条），extra "searchtext" 为要搜的书名
 */
public class BookSearchListActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, PullDownListView.OnRefreshListener {

	/**
	 * 当前的搜索结果，适配器显示的就是这个列表；DownloadTask 用它给下载的书命名
	 */
	public static List<Novel> searchNovels = new ArrayList<Novel>();

	private Context context;
	private String searchText;
	/**
	 * Index of the last page that returned results. It changes only on success, so an empty or
	 * failed load can be retried at the same page.
	 */
	private int pageIndex;
	private PullDownListView pullDownListView;
	private NovelListAdapter bookAdapter;
	private View loadingLayout;
	private View backButton;
	private View bookshelfButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		searchText = getIntent().getStringExtra("searchtext");
		// The static list outlives this screen, so without this the last search's results would
		// show until page 0 arrives.
		searchNovels.clear();
		setContentView(getResId("layout", "bookbrowser_categorybooklist"));
		((TextView) findViewById(getResId("id", "tv_title"))).setText(searchText);
		loadingLayout = findViewById(getResId("id", "loading"));
		backButton = findViewById(getResId("id", "iv_back"));
		bookshelfButton = findViewById(getResId("id", "iv_bookshelves"));
		backButton.setOnClickListener(this);
		bookshelfButton.setOnClickListener(this);
		pullDownListView = (PullDownListView) findViewById(getResId("id", "bookbrowser_recommendedlist_list"));
		// 拿到整页 20 条以后才能加载更多
		pullDownListView.setLoadMoreEnabled(false);
		pullDownListView.setOnRefreshListener(this);
		ListView listView = pullDownListView.getListView();
		// The adapter is given this same list instance, so the later clear and addAll calls only
		// need notifyDataSetChanged to show.
		bookAdapter = new NovelListAdapter(listView, context, listView, searchNovels, DownloadDao.getInstance(context));
		listView.setAdapter(bookAdapter);
		listView.setOnItemClickListener(this);
		loadingLayout.setVisibility(View.VISIBLE);
		// The full loading overlay is used only for this first load; onPostExecute hides it
		// whatever the outcome.
		loadPage(0);
	}

	/**
	 * 搜索一页：2 有结果，4 没有更多，5 没有网络，6 请求出错
	 */
	private void loadPage(final int page) {
		new AsyncTask<Void, Void, Integer>() {
			// Written on the worker thread and read in onPostExecute only for result 2, where it
			// is known to be non-null and non-empty.
			private List<Novel> pageNovels;

			@Override
			protected Integer doInBackground(Void... params) {
				if (!CategoryBookListActivity.isNetworkAvailable(context)) {
					return 5;
				}
				try {
					String uuid = getSharedPreferences("systemsetting", Context.MODE_PRIVATE).getString("uuid", null);
					// Offset and count are in items, e.g. page 2 asks for items 40 to 59.
					pageNovels = Common.getNovelService().searchByName(searchText, uuid, page * 20, 20);
					return pageNovels != null && pageNovels.size() > 0 ? 2 : 4;
				} catch (Exception e) {
					e.printStackTrace();
					return 6;
				}
			}

			@Override
			protected void onPostExecute(Integer result) {
				loadingLayout.setVisibility(View.INVISIBLE);
				pullDownListView.onRefreshComplete();
				switch (result) {
				case 2:
					// 第一页替换原来的结果，以后的页接在后面
					if (page == 0) {
						searchNovels.clear();
					}
					searchNovels.addAll(pageNovels);
					pageIndex = page;
					// A short page, say 13 items, means no more results, so load more is turned
					// off. Exactly 20 keeps it on, and the next request may then come back empty
					// and end in case 4.
					pullDownListView.setLoadMoreEnabled(pageNovels.size() >= 20);
					bookAdapter.notifyDataSetChanged();
					break;
				case 4:
					// On page 0 this means nothing matched. Later it means the end, and pageIndex
					// stays so load more can ask again.
					Toast.makeText(context, page == 0 ? "没有找到相关的书" : "已无更多数据", Toast.LENGTH_SHORT).show();
					break;
				case 5:
					Toast.makeText(context, "网络无法连接,请检查网络设置", Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(context, getResId("string", "browser_netError"), Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}.execute();
	}

	@Override
	public void onRefresh() {
		loadPage(0);
	}

	@Override
	public void onLoadMore() {
		loadPage(pageIndex + 1);
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			finish();
		} else if (v == bookshelfButton) {
			startActivity(new Intent(context, BookListLayout.class));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Novel novel = (Novel) parent.getAdapter().getItem(position);
		BookDetailActivity.start(context, novel, false);
	}
}
