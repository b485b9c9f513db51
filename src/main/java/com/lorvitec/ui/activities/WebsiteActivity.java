/*
 * Shows a two-pane picker of preset website links, read with openFileInput from addlinklist.xml
 * and split by category into seven groups. The left list has one row per group and highlights the
 * row at selectedIndex. Tapping a row changes that index and refreshes both lists, because every
 * method of the right list's adapter reads the group at that index. Tapping a site row or the
 * add-all button appends entries whose URL is not a key of BrowserConfig.cachedItems to
 * BrowserConfig.bookmarkList, which is reset on each creation. When anything was added, the
 * activity finishes. A site icon comes from a packaged drawable, else from a downloaded PNG, else
 * from a background download that refreshes both lists when it completes.
 */
package com.lorvitec.ui.activities;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitec.browser.DownloadEntry;
import com.lorvitec.ui.activities.base.BaseActivity;
import com.lorvitec.utils.BackgroundImageDownloader;
import com.lorvitec.utils.BrowserConfig;
import com.lorvitec.utils.ResourceUtils;
import com.lorvitec.xml.LinkParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class WebsiteActivity extends BaseActivity {
	private ListView categoryListView, webListView;
	private BaseAdapter categoryAdapter, webAdapter;
	private String packageName;
	/**
	 * Index into groupedLinks shared by both adapters and the add-all button; groupedLinks always
	 * holds seven groups, so taps keep it within 0..6.
	 */
	private int selectedIndex;// 选中项

	/**
	 * Filled in loadLinks in a fixed order, which sets each category's row position.
	 */
	private ArrayList<ArrayList<DownloadEntry>> groupedLinks = new ArrayList<ArrayList<DownloadEntry>>();
	private ArrayList<DownloadEntry> allLinks = new ArrayList<DownloadEntry>(),
			commonLinks = new ArrayList<DownloadEntry>(),
			forumLinks = new ArrayList<DownloadEntry>(),
			travelLinks = new ArrayList<DownloadEntry>(),
			lifeLinks = new ArrayList<DownloadEntry>(),
			menLinks = new ArrayList<DownloadEntry>(),
			womenLinks = new ArrayList<DownloadEntry>(),
			shoppingLinks = new ArrayList<DownloadEntry>(),
			pendingLinks = new ArrayList<DownloadEntry>(),
			spareLinks = new ArrayList<DownloadEntry>();

	private static String browserTag = "BROWSERWEB";

	public static WebsiteActivity instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		packageName = this.getPackageName();
		// The adapter click listeners use this static reference as their Toast context.
		instance = this;

		selectedIndex = 0;

		// Must run before the adapters are attached, because their getCount reads groupedLinks and
		// groupedLinks.get(selectedIndex).
		loadLinks();

		setContentView(ResourceUtils.getResourceId("layout",
				"browser_website", packageName));

		// 类别栏
		categoryListView = (ListView) findViewById(ResourceUtils
				.getResourceId("id", "listViewClass", packageName));
		categoryAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return groupedLinks.size();
			}

			@Override
			public Object getItem(int index) {
				return groupedLinks.get(index);
			}

			@Override
			public long getItemId(int index) {
				return index;
			}

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				LinearLayout linearLayout = new LinearLayout(
						WebsiteActivity.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);

				if (position == selectedIndex)
					linearLayout
							.setBackgroundResource(ResourceUtils
									.getResourceId("drawable",
											"browser_leftitem_yes", packageName));
				else
					linearLayout
							.setBackgroundResource(ResourceUtils
									.getResourceId("drawable",
											"browser_leftitem_no", packageName));
				linearLayout.setPadding(0, 0, 0, 0);

				TextView itemText = new TextView(WebsiteActivity.this);
				// The label is the category of the group's first entry; an empty group has none.
				itemText.setText(groupedLinks.get(position).isEmpty() ? "" : groupedLinks.get(position).get(0).getCategory());
				itemText.setTextColor(getResources().getColor(
						ResourceUtils.getResourceId("color", "browser_black",
								packageName)));

				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				// Only these four heights set a size, so 960 gives 20 and 1280 gives 24. Any other
				// height, for example 854, keeps the TextView default size.
				switch (dm.heightPixels) {
				case 400:
					itemText.setTextSize(18);
					break;
				case 800:
					itemText.setTextSize(18);
					break;
				case 960:
					itemText.setTextSize(20);
					break;
				case 1280:
					itemText.setTextSize(24);
					break;
				}
				itemText.setGravity(Gravity.CENTER);
				linearLayout.addView(itemText);
				return linearLayout;
			}
		};
		categoryListView.setAdapter(categoryAdapter);
		categoryListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				// Both lists are refreshed: the left list to move the highlight, and the right
				// list because its count and rows depend on selectedIndex.
				selectedIndex = index;
				categoryAdapter.notifyDataSetChanged();
				webAdapter.notifyDataSetChanged();
			}
		});

		webListView = (ListView) findViewById(ResourceUtils.getResourceId("id",
				"listViewWeb", packageName));

		webAdapter = new WebsiteAdapter(this);
		webListView.setAdapter(webAdapter);

		// 添加所有地址
		final ImageView addAllButton = (ImageView) findViewById(ResourceUtils
				.getResourceId("id", "rlButAddAll", packageName));
		// Returns true for every event, so this listener alone handles the button. ACTION_DOWN
		// only swaps the image; adding happens on ACTION_UP.
		addAllButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					addAllButton.setImageResource(ResourceUtils.getResourceId(
							"drawable", "browser_website_addall_no",
							packageName));
					break;

				case MotionEvent.ACTION_UP:
					addAllButton.setImageResource(ResourceUtils.getResourceId(
							"drawable", "browser_website_addall_yes",
							packageName));

					// Skips entries whose URL is already a key in cachedItems, so repeated taps do
					// not re-add cached sites.
					for (int i = 0; i < groupedLinks.get(selectedIndex).size(); i++) {
						// 是否已经存在书签
						if (!BrowserConfig.cachedItems
								.containsKey(groupedLinks.get(selectedIndex)
										.get(i).getUrl()))
							BrowserConfig.bookmarkList.add(groupedLinks.get(
									selectedIndex).get(i));
					}
					// bookmarkList is new for each creation (see loadLinks), so a size of zero
					// means this tap added nothing. In that case the activity stays open.
					if (BrowserConfig.bookmarkList.size() == 0)
						Toast.makeText(WebsiteActivity.this,
								"所有链接已存在 , 不需要重复添加",
								Toast.LENGTH_SHORT).show();
					else {
						Toast.makeText(WebsiteActivity.this, "添加成功",
								Toast.LENGTH_SHORT).show();
						WebsiteActivity.this.finish();
					}
					break;
				}
				return true;
			}
		});
	}

	// 加载链接
	private void loadLinks() {
		// 加载所有链接
		try {
			// On IOException, allLinks keeps its empty initial list, so all seven groups stay
			// empty and each category label is blank.
			allLinks = LinkParser.parseLinks(openFileInput("addlinklist.xml"));
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 划分链接
		for (int i = 0; i < allLinks.size(); i++) {
			DownloadEntry link = allLinks.get(i);
			// An entry whose category matches none of the seven names joins no group and is not
			// shown.
			if (link.getCategory().equals("常用网站"))
				commonLinks.add(link);
			else if (link.getCategory().equals("社区论坛"))
				forumLinks.add(link);
			else if (link.getCategory().equals("生活旅行"))
				travelLinks.add(link);
			else if (link.getCategory().equals("生活常用"))
				lifeLinks.add(link);
			else if (link.getCategory().equals("男性频道"))
				menLinks.add(link);
			else if (link.getCategory().equals("女性频道"))
				womenLinks.add(link);
			else if (link.getCategory().equals("购物频道"))
				shoppingLinks.add(link);
		}

		groupedLinks.add(commonLinks);
		groupedLinks.add(forumLinks);
		groupedLinks.add(travelLinks);
		groupedLinks.add(lifeLinks);
		groupedLinks.add(menLinks);
		groupedLinks.add(womenLinks);
		groupedLinks.add(shoppingLinks);

		// Starts each visit with an empty bookmark list; the add-all check and the row clicks
		// append to it.
		BrowserConfig.bookmarkList = new ArrayList<DownloadEntry>();
	}

	// 网站适配器

	public final class WebsiteViewHolder {
		/**
		 * Child views of one row, kept in the row's tag so a recycled row skips the findViewById
		 * lookups.
		 */
		public ImageView itemImage;
		public ImageView addButton;
		public TextView nameText;
	}

	public class WebsiteAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public WebsiteAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Recomputed on every call from selectedIndex, so notifyDataSetChanged after a
			// category tap swaps the whole list.
			return groupedLinks.get(selectedIndex).size();
		}

		@Override
		public Object getItem(int index) {
			return groupedLinks.get(selectedIndex).get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(final int position, View convertView,
				android.view.ViewGroup parent) {
			WebsiteViewHolder holder = null;
			final View view;
			// Inflates and tags a new row only when there is no view to recycle; otherwise it
			// reuses the holder stored in the tag.
			if (convertView == null) {
				holder = new WebsiteViewHolder();
				view = inflater.inflate(ResourceUtils.getResourceId("layout",
						"browser_website_item", packageName), null);

				holder.itemImage = (ImageView) view.findViewById(ResourceUtils
						.getResourceId("id", "websiteItem", packageName));
				holder.addButton = (ImageView) view.findViewById(ResourceUtils
						.getResourceId("id", "websiteButAdd", packageName));
				holder.nameText = (TextView) view.findViewById(ResourceUtils
						.getResourceId("id", "websiteItemName", packageName));
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (WebsiteViewHolder) view.getTag();
			}

			// If resolving the packaged drawable for this icon name throws a NullPointerException,
			// the catch shows the placeholder first. It then tries
			// linkIconsDir/browser_bg_<iconName>.png, for example browser_bg_abc.png, and starts a
			// download if that file is absent.
			try {
				holder.itemImage
						.setImageResource(ResourceUtils.getResourceId(
								"drawable",
								"browser_bg_"
										+ groupedLinks.get(selectedIndex)
												.get(position).getIconName(), packageName));
			} catch (NullPointerException e) {
				e.printStackTrace();
				holder.itemImage.setImageResource(ResourceUtils.getResourceId(
						"drawable", "browser_bg_fox", packageName));

				// 图标是否已下载
				if (new File(BrowserConfig.linkIconsDir + File.separator
						+ "browser_bg" + "_"
						+ groupedLinks.get(selectedIndex).get(position).getIconName()
						+ ".png").exists())
					holder.itemImage.setImageBitmap(BitmapFactory
							.decodeFile(BrowserConfig.linkIconsDir
									+ File.separator + "browser_bg" + "_"
									+ groupedLinks.get(selectedIndex).get(position).getIconName() + ".png"));
				else {
					// 下载图标
					new ImageDownloadTask(WebsiteActivity.this)
							.execute(groupedLinks.get(selectedIndex)
									.get(position).getIconName());
				}
			}

			// The listener is set again on each call because a recycled row still carries the
			// listener of the entry it showed before.
			if (!BrowserConfig.cachedItems.containsKey(groupedLinks.get(
					selectedIndex).get(position).getUrl())) {
				holder.addButton.setVisibility(View.VISIBLE);

				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// 添加到书签
						BrowserConfig.bookmarkList.add(groupedLinks.get(
								selectedIndex).get(position));
						Toast.makeText(instance, "添加成功", Toast.LENGTH_LONG)
								.show();
						// A single added site ends the picker right away, just as a successful
						// add-all does.
						WebsiteActivity.this.finish();
					}
				});
			} else {
				holder.addButton.setVisibility(View.INVISIBLE);

				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						Toast.makeText(instance, "已存在，不需重复添加",
								Toast.LENGTH_LONG).show();
					}
				});
			}

			holder.nameText.setText(groupedLinks.get(selectedIndex)
					.get(position).getName());

			return view;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * onResume and onStop pass straight to BaseActivity, which shows or removes the shared
	 * night-mode overlay there.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	// 图标下载
	class ImageDownloadTask extends BackgroundImageDownloader {

		public ImageDownloadTask(Context context) {
			super(context);
		}

		@Override
		protected void onPostExecute(final Object downloaded) {
			// The result is cast to Boolean but not read. Both lists refresh so their rows run
			// getView again and can load the newly saved icon file.
			refreshAdapters((Boolean) downloaded);
		}

		protected void refreshAdapters(Boolean downloaded) {
			categoryAdapter.notifyDataSetChanged();
			webAdapter.notifyDataSetChanged();
		}
	}
}
