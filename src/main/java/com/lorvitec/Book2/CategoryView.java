/*
 * Shows book categories as a grid inside a one-row pull-down list and opens a category's book list
 * on tap. createView fills the categories list from the cached server reply, or from a bundled raw
 * resource if there is none, and then binds the adapter to that list. Pulling down runs
 * loadCategoriesFromServer, which fetches facet counts for the configured book type off the main
 * thread. It then reparses the categories, refreshes the adapter and caches the raw reply under
 * bookcategory for the next start.
 */
package com.lorvitec.Book2;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lorvitec.Book2.adapter.CategoryAdapter;
import com.lorvitec.Book2.activity.CategoryBookListActivity;
import com.lorvitec.Book2.d.Label;
import com.lorvitec.Book2.utils.ClickGuard;
import com.lorvitec.Book2.utils.Common;
import com.lorvitec.Book2.utils.StorageUtils;
import com.lorvitec.gamecenter.util.AccountValidator;
import com.lorvitec.ui.view.PullDownListView;
import com.lorvitec.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryView implements AdapterView.OnItemClickListener,
		PullDownListView.OnRefreshListener {

	private Context context;
	/**
	 * Refilled in place by parseCategories; the adapter receives it at creation and again through
	 * updateCategories after a refresh.
	 */
	private List<Label> categories = new ArrayList<Label>();
	private CategoryAdapter categoryAdapter;
	private com.lorvitec.ui.view.MyGridView categoryGrid;
	private ListView categoryList;
	private View gridLayout;
	private PullDownListView pullDownList;

	/**
	 * Codes 4 and 5 each show a short toast, and any other code is ignored.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 4:
				Toast.makeText(CategoryView.this.context, "已无更多数据", Toast.LENGTH_SHORT).show();
				break;
			case 5:
				Toast.makeText(CategoryView.this.context, "网络无法连接,请检查网络设置", Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}
		}

	};

	public CategoryView(Context context) {
		this.context = context;
	}

	public View createView() {

		this.gridLayout = View
				.inflate(this.context, this.context.getResources()
						.getIdentifier("bookbrowser_category_gridview",
								"layout", this.context.getPackageName()), null);
		this.categoryGrid = ((com.lorvitec.ui.view.MyGridView) this.gridLayout
				.findViewById(this.context.getResources().getIdentifier(
						"categorygridView", "id", this.context.getPackageName())));

		View rootView = View.inflate(this.context, this.context
				.getResources().getIdentifier("bookbrowser_category",
				"layout", this.context.getPackageName()), null);
		this.categoryList = ((ListView) rootView.findViewById(this.context
				.getResources().getIdentifier("bookbrowser_categoryList", "id",
						this.context.getPackageName())));
		this.pullDownList = ((PullDownListView) rootView
				.findViewById(this.context.getResources().getIdentifier(
						"bookbrowser_categorylist_list_layout", "id",
						this.context.getPackageName())));
		// Load more is turned off, which is why onLoadMore is empty; only pull-to-refresh reaches
		// the server.
		this.pullDownList.setLoadMoreEnabled(false);
		this.pullDownList.setOnRefreshListener(this);
		// Categories must be loaded before the adapter is created so that the first grid shows
		// cached or bundled entries.
		loadCachedCategories();
		this.categoryAdapter = new CategoryAdapter(this.context,
				this.categories);
		this.categoryGrid.setAdapter(this.categoryAdapter);
		this.categoryGrid.setOnItemClickListener(this);
		// The list holds the grid as its only row so that it can be pulled down.
		this.categoryList.setAdapter(new BaseAdapter() {
			public long getItemId(int position) {
				return position;
			}

			public Object getItem(int position) {
				return Integer.valueOf(position);
			}

			public int getCount() {
				return 1;
			}

			public View getView(int position,
					View convertView, ViewGroup parent) {
				return CategoryView.this.gridLayout;
			}
		});
		return rootView;
	}

	public void onRefresh() {
		loadCategoriesFromServer();
	}

	public void onLoadMore() {
	}

	public void loadCategoriesFromServer() {

		// With no connection the refresh is completed at once, so the pull-down list is still told
		// the refresh has finished.
		if (AccountValidator.checkNetwork(this.context, true)) {
			new AsyncTask() {
				String body;

				protected Object doInBackground(Object... params) {
					return requestCategories((Context[]) params);
				}

				protected void onPostExecute(Object result) {
					showResult((Boolean) result);
				}

				protected void onPreExecute() {
					this.body = null;
				}

				protected Boolean requestCategories(
						Context[] params) {

					// The query asks for no rows, only facet counts on the types field, filtered
					// by mtype equal to Common.appName from the controller's config; any HTTP or
					// parse error yields false.
					try {
						this.body = EntityUtils
								.toString(new DefaultHttpClient().execute(
										new HttpGet(
												"http://books.example:6060/solr/xiaoshuo4/select?rows=0&wt=json&facet=true&facet.field=types&fl&q=mtype%3A"
														+ Common.appName))
										.getEntity(), "UTF-8");
						return Boolean
								.valueOf(CategoryView.this
										.parseCategories(this.body));
					} catch (Exception e) {

						e.printStackTrace();

					}
					return Boolean.valueOf(false);
				}

				// Runs on the main thread; only on success is the raw body written to the
				// bookcategory file, which loadCachedCategories reads first on the next start.
				protected void showResult(Boolean success) {
					CategoryView.this.pullDownList.onRefreshComplete();
					if (success.booleanValue()) {
						CategoryView.this.categoryAdapter
								.updateCategories(CategoryView.this.categories);
						CategoryView.this.categoryAdapter.notifyDataSetChanged();
						StorageUtils.writeFile(CategoryView.this.context,
								this.body, "bookcategory");
						Toast.makeText(CategoryView.this.context, "已更新至最新数据！",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(CategoryView.this.context, "网络错误！",
								Toast.LENGTH_SHORT).show();
					}
				}
			}.execute(new Context[] { this.context });
		} else {
			this.pullDownList.onRefreshComplete();
			Toast.makeText(this.context, "网络错误！", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * An empty or null string returns false and leaves the list untouched; otherwise the list is
	 * cleared first, so a parse error leaves it empty or partly filled.
	 */
	public boolean parseCategories(String json) {
		if (!TextUtils.isEmpty(json)) {
			this.categories.clear();
			try {
				JSONArray types = new JSONObject(json)
						.getJSONObject("facet_counts")
						.getJSONObject("facet_fields").getJSONArray("types");
				// Facet entries alternate between the type name and its count.
				for (int i = 0; i < types.length(); i++) {
					Label label = new Label();
					int j = i + 1;
					label.setLabel(types.getString(i));
					label.setCount(types.getInt(j));
					this.categories.add(label);
					i = j;
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public void loadCachedCategories() {

		String str = StorageUtils.readFile(this.context, "bookcategory");
		// A missing or blank cache falls back to the bundled raw bookcategory resource; the parse
		// result is not checked.
		if ((str == null) || ("".equals(str.trim()))) {
			str = StorageUtils.readStream(this.context
					.getResources()
					.openRawResource(
							ResourceUtils.getResourceId("raw", "bookcategory",
									this.context.getPackageName()).intValue()));

		}
		parseCategories(str);

	}

	public void onItemClick(final AdapterView<?> parent, View view,
			final int position, long id) {
		// ClickGuard decides whether performAction runs; the tapped item is taken from the grid's
		// adapter and must be a Label for the cast.
		ClickGuard.guard(this.context, view,
				new ClickGuard.ClickAction() {
					public void performAction() {
						Intent intent = new Intent(CategoryView.this.context,
								CategoryBookListActivity.class);
						intent.putExtra("category",
								(Label) parent.getAdapter().getItem(
										position));
						CategoryView.this.context.startActivity(intent);

					}
				});

	}
}
