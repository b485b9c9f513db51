/*
 * Shows a pull-to-refresh list of recommended novels backed by the shared AppConfig.novelList. On
 * creation the list comes from a cached JSON file, or from a bundled raw resource when the cache
 * is blank or unparsable. Refresh and load-more run loadPage on TaskExecutor, which fetches ten
 * results per page from a search service and appends them. loadPage returns a status code (2
 * loaded, 4 empty, 5 no network, 6 error) that the handler turns into a toast. Tapping a row opens
 * BookDetailActivity as not bought.
 */
package com.lorvitec.Book2.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.lib.concurrent.TaskExecutor;
import com.lorvitec.Book2.adapter.NovelListAdapter;
import com.lorvitec.Book2.b.DownloadDao;
import com.lorvitec.Book2.utils.Common;
import com.lorvitec.Book2.utils.StorageUtils;
import com.lorvitec.gamecenter.util.AccountValidator;
import com.lorvitec.ui.view.PullToRefreshListView;
import com.lorvitec.utils.AppConfig;
import com.lorvitec.utils.ResourceUtils;
import com.privaria.platform.domain.go.Novel;

import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 推荐书籍列表页面
 */
public class BookRecommendedListLayout extends BaseActivity implements AdapterView.OnItemClickListener,
		PullToRefreshListView.OnRefreshListener {

	private Context context;
	private NovelListAdapter adapter;
	private DownloadDao dao;
	private PullToRefreshListView listView;
	private List<Novel> novels;
	/**
	 * Zero-based page index; the request offset is page times 10.
	 */
	private int page;
	private ImageView backButton;
	private ImageView shelfButton;
	public static boolean firstLoad = true;
	/**
	 * Status code from the last loadPage call.
	 */
	private int lastMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		dao = DownloadDao.getInstance(this);
		// Cleared so the shared list holds only what this screen loads.
		AppConfig.novelList.clear();
		setContentView(initView());
	}

	private View initView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(ResourceUtils.getResourceId("layout", "bookbrowser_recommendedlist", context.getPackageName()), null);
		listView = (PullToRefreshListView) view.findViewById(context.getResources().getIdentifier("bookbrowser_recommendedlist_list", "id", context.getPackageName()));
		listView.setOnRefreshListener(this);
		// Must run after listView is assigned, because loadBooks may turn off load-more on it.
		novels = loadBooks();
		if (novels == null) {
			System.out.println("booklist is null");
		} else {
			System.out.println("booklist is not null");
		}
		AppConfig.novelList.addAll(novels);
		adapter = new NovelListAdapter(listView, context, listView, AppConfig.novelList, dao);
		listView.setAdapter(adapter);
		listView.setRefreshEnabled(true);
		listView.setLoadMoreEnabled(true);
		listView.setOnItemClickListener(this);

		backButton = (ImageView) view.findViewById(context.getResources().getIdentifier("iv_back", "id", context.getPackageName()));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		shelfButton = (ImageView) view.findViewById(context.getResources().getIdentifier("iv_bookshelves", "id", context.getPackageName()));
		shelfButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                startActivity(new Intent(context, BookListLayout.class));
			}
		});
		return view;
	}

	public List<Novel> loadBooks() {
		this.novels = null;
		String jsonObj = StorageUtils.readFile(this.context, "bookbrowser_recommendedlist1.json");
		// A missing or whitespace-only cache falls back to the bundled raw resource.
		if ((jsonObj == null) || ("".equals(jsonObj.trim()))) {
			InputStream ips = context.getResources().openRawResource(ResourceUtils.getResourceId("raw", "bookbrowser_recommendedlist", context.getPackageName()));
			jsonObj = StorageUtils.readStream(ips);
		}
		this.novels = StorageUtils.parseNovels(jsonObj);
		String json = jsonObj;
		// When parsing fails, the raw resource is read again and parsed; when it succeeds, json
		// still equals jsonObj and gets parsed a second time.
		if (this.novels == null) {
			InputStream ips = context.getResources().openRawResource(ResourceUtils.getResourceId("raw", "bookbrowser_recommendedlist", context.getPackageName()));
			json = StorageUtils.readStream(ips);
		}
		this.novels = StorageUtils.parseNovels(json);
		// Fewer than 10 books means there is no further page, so load-more is turned off.
		if ((novels != null) && (novels.size() < 10)) {
			listView.setLoadMoreEnabled(false);
		}
		return novels;
	}

	public int loadPage(int pageNo) {
		try {
			if (!AccountValidator.checkNetwork(context, true)) {
				return 5;
			}
			HttpClient httpClient = new DefaultHttpClient();
			// Ten rows from offset pageNo*10 (e.g. page 2 gives start=20), filtered by
			// Common.appName and sorted newest premiereDate first.
			String url = "http://books.example:6060/solr/xiaoshuo4/select?q=mtype%3A" + Common.appName + "&version=2.2&start=" + pageNo * 10
					+ "&rows=10&indent=on&fl=name,imgUrl,author,description,cost,freePage,srcUrl,fileSize,premiereDate,*_s&wt=json&sort=premiereDate%20desc";
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();
			String res = EntityUtils.toString(httpEntity, "UTF-8");

			JSONObject jsonObj = new JSONObject(res);
			novels = StorageUtils.parseNovelsFromObject(jsonObj);
			// On page 0, if the list already holds items, a parsable response replaces the cache
			// file and the list is cleared, so a refresh replaces rather than appends.
			if (pageNo == 0) {
				if (AppConfig.novelList.size() > 0) {
					if (novels != null) {
						StorageUtils.writeFile(context, res, "bookbrowser_recommendedlist1.json");
					}
					AppConfig.novelList.clear();
				}
			}
			if ((novels != null) && (novels.size() > 0)) {
				// Only a full page of 10 keeps load-more enabled.
				if (novels.size() < 10) {
					listView.setLoadMoreEnabled(false);
				} else {
					listView.setLoadMoreEnabled(true);
				}
				AppConfig.novelList.addAll(novels);
				adapter.setNovels(AppConfig.novelList);
				return 2;
			} else {
				listView.setLoadMoreEnabled(false);
			}
			return 4;
		} catch (Exception e) {
		}
		// Any exception, network or JSON, ends here as code 6.
		return 6;
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2:
				// The updated toast appears only for the first page, i.e. after a refresh.
				if (page == 0) {
					Toast.makeText(BookRecommendedListLayout.this.context, "已更新", Toast.LENGTH_SHORT).show();
				}
				return;
			case 4:
				Toast.makeText(BookRecommendedListLayout.this.context, "已无更多数据", Toast.LENGTH_SHORT).show();
				return;
			case 6:
			// No network (5) and a failed request (6) show the same message.
			case 5:
				Toast.makeText(BookRecommendedListLayout.this.context, "网络无法连接,请检查网络设置",
						Toast.LENGTH_SHORT).show();
				return;
			}
		}
	};

	public void refreshAdapter() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onRefresh() {
		Runnable loadTask = new Runnable() {
			@Override
			public void run() {
				// A refresh always restarts from page 0 and re-attaches the adapter afterwards.
				page = 0;
				lastMessage = loadPage(page);
				handler.sendEmptyMessage(lastMessage);
				listView.onRefreshComplete();
				listView.setAdapter(adapter);
			}
		};
		TaskExecutor.runDelayed(loadTask, 10L);
	}

	@Override
	public void onLoadMore() {
		Runnable loadTask = new Runnable() {
			@Override
			public void run() {
				page++;
				lastMessage = loadPage(page);
				// 没有加载到这一页时退回页码，下次还加载这一页
				if (lastMessage != 2) {
					page--;
				}
				handler.sendEmptyMessage(lastMessage);
				listView.onLoadMoreComplete();
				refreshAdapter();
			}
		};
		TaskExecutor.runDelayed(loadTask, 10L);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Novel novel = (Novel) parent.getAdapter().getItem(position);
		// Opened as not bought; the detail screen then queries the purchase state itself.
		BookDetailActivity.start(this, novel, false);
	}
}
