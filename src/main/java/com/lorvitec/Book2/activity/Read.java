/*
 * Loads a whole book file into memory and shows it one screen-sized page at a time. Once the text
 * view has a size, paginate fills pages with the start offset of each page. showPage then displays
 * the slice between two offsets and records it as the current position. Bookmarks and the position
 * are kept as JSON in the "mark" preferences, keyed by file path. Trial .cod books ask ReadLimiter
 * before each page, and onPause stores the book as the most recent read.
 */
package com.lorvitec.Book2.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitec.Book2.b.DownloadDao;
import com.lorvitec.Book2.entity.BookMark;
import com.lorvitec.Book2.utils.MarkDialog;
import com.lorvitec.Book2.utils.ReadLimiter;
import com.lorvitec.Book2.utils.StorageUtils;
import com.lorvitec.download.DownloadItem;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阅读：按页显示图书文件（UTF-8 文本）的内容，翻页、书签，并记下最近阅读的书。
 * 未购买的试读书（.cod）翻页时由 ReadLimiter 决定能读到哪里。
 * extras: "aaa" 文件路径, "bookUrl" 下载地址, "iconUrl" 封面地址, "imgid" 内置书的封面图片 id
 */
public class Read extends BaseActivity implements View.OnClickListener {

	private Context context;
	/**
	 * Also the key of this book's entry in markPrefs.
	 */
	private String bookPath;
	private String bookUrl;
	private String iconUrl;
	private int imgId;
	private String text;
	private TextView textView;
	// 每页第一个字的位置
	private List<Integer> pages = new ArrayList<Integer>();
	private int pageIndex;
	// 当前页第一个字的位置
	private int position;
	private int pageWidth;
	private int pageHeight;
	// 未购买的试读书
	private boolean trial;
	// 免费试读的比例
	private float freeShare;
	private ArrayList<BookMark> marks = new ArrayList<BookMark>();
	// 每本书一条：当前位置和书签
	private SharedPreferences markPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		bookPath = getIntent().getStringExtra("aaa");
		bookUrl = getIntent().getStringExtra("bookUrl");
		iconUrl = getIntent().getStringExtra("iconUrl");
		imgId = getIntent().getIntExtra("imgid", 0);
		try {
			text = StorageUtils.readStream(new BufferedInputStream(new FileInputStream(bookPath)));
		} catch (IOException e) {
			Toast.makeText(context, "无法打开该文件", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// 已购买的书在下载记录里 downloadDetail 为 0，免费试读比例记在 freePage
		if (bookPath.endsWith(".cod")) {
			// With no bookUrl or no download record, the book counts as a trial with freeShare 0.
			// A record whose state is 0 is read as bought.
			DownloadItem item = bookUrl == null ? null : DownloadDao.getInstance(context).queryByUrl(bookUrl);
			trial = item == null || item.getState() != 0;
			// showPage compares this with the fraction of the text read, so it is treated as a 0
			// to 1 share.
			freeShare = item == null ? 0 : (float) item.getSpeed();
		}
		markPrefs = getSharedPreferences("mark", Context.MODE_PRIVATE);
		// Loaded before layout so the saved position is ready when the first pagination runs.
		loadMarks();

		setContentView(getResId("layout", "bookbrowser_read"));
		textView = (TextView) findViewById(getResId("id", "bookbrowser_read_text"));
		findViewById(getResId("id", "bookbrowser_read_prev")).setOnClickListener(this);
		findViewById(getResId("id", "bookbrowser_read_next")).setOnClickListener(this);
		findViewById(getResId("id", "bookbrowser_read_addmark")).setOnClickListener(this);
		findViewById(getResId("id", "bookbrowser_read_marks")).setOnClickListener(this);
		// 知道文字区域的大小后才能分页
		textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int width = textView.getWidth() - textView.getTotalPaddingLeft() - textView.getTotalPaddingRight();
				int height = textView.getHeight() - textView.getCompoundPaddingTop() - textView.getCompoundPaddingBottom();
				// Global layout fires often, so pages are rebuilt only when the area is positive
				// and its size has changed, for example on rotation.
				if (width > 0 && height > 0 && (width != pageWidth || height != pageHeight)) {
					pageWidth = width;
					pageHeight = height;
					paginate();
					// Reopens the page that holds the saved offset. If that page lies past the
					// free part, showPage returns false and the first page is shown instead.
					if (!showPage(pageOf(position))) {
						showPage(0);
					}
				}
			}
		});
	}

	/**
	 * 按文字区域的大小把全文分页
	 */
	private void paginate() {
		// Uses the text view's own paint, spacing and font padding so these line breaks match what
		// the view draws.
		StaticLayout layout = new StaticLayout(text, textView.getPaint(), pageWidth, Layout.Alignment.ALIGN_NORMAL,
				textView.getLineSpacingMultiplier(), textView.getLineSpacingExtra(), textView.getIncludeFontPadding());
		pages.clear();
		int line = 0;
		while (line < layout.getLineCount()) {
			pages.add(layout.getLineStart(line));
			int bottom = layout.getLineTop(line) + pageHeight;
			int last = layout.getLineForVertical(bottom);
			if (layout.getLineBottom(last) > bottom && last > line) {
				last--;
			}
			line = last + 1;
		}
		// Empty text has no lines, so one page at offset 0 keeps pages non-empty for showPage.
		if (pages.isEmpty()) {
			pages.add(0);
		}
	}

	/**
	 * Returns the last page whose start is at or before pos. With pages [0, 500, 1000], pos 700
	 * gives 1, and any pos past the end gives the last page.
	 */
	private int pageOf(int pos) {
		int index = 0;
		while (index + 1 < pages.size() && pages.get(index + 1) <= pos) {
			index++;
		}
		return index;
	}

	/**
	 * 显示一页。试读书读到 ReadLimiter 不允许的地方时，只显示免费部分，免费部分以外的页不显示。
	 */
	private boolean showPage(int index) {
		int start = pages.get(index);
		int end = index + 1 < pages.size() ? pages.get(index + 1) : text.length();
		// The limiter is asked with how far this page reaches, e.g. end 3000 of 10000 chars passes
		// 0.3.
		if (trial && !ReadLimiter.canRead(bookPath, context, (float) end / text.length(), freeShare)) {
			Toast.makeText(context, "试读已结束，购买后可继续阅读", Toast.LENGTH_SHORT).show();
			// Example: share 0.2 of 10000 chars gives 2000. A page starting at 1800 is cut at
			// 2000, while one starting at 2000 is refused and the current page stays.
			int freeEnd = (int) (freeShare * text.length());
			if (start >= freeEnd) {
				return false;
			}
			end = freeEnd;
		}
		pageIndex = index;
		position = start;
		textView.setText(text.substring(start, end));
		return true;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Clicks before the first pagination are ignored, since there is no page to move from.
		if (pages.isEmpty()) {
			return;
		}
		if (id == getResId("id", "bookbrowser_read_prev")) {
			if (pageIndex > 0) {
				showPage(pageIndex - 1);
			} else {
				Toast.makeText(context, "已经是第一页", Toast.LENGTH_SHORT).show();
			}
		} else if (id == getResId("id", "bookbrowser_read_next")) {
			if (pageIndex + 1 < pages.size()) {
				// If the limiter refuses the next page, pageIndex does not move, so the reader
				// stays on the last free page.
				showPage(pageIndex + 1);
			} else {
				Toast.makeText(context, "已经是最后一页", Toast.LENGTH_SHORT).show();
			}
		} else if (id == getResId("id", "bookbrowser_read_addmark")) {
			// The bookmark label is at most 20 characters from the page start, with newlines
			// turned into spaces.
			String content = text.substring(position, Math.min(position + 20, text.length()));
			marks.add(new BookMark(position, content.replace('\n', ' ').trim()));
			saveMarks();
			Toast.makeText(context, "已添加书签", Toast.LENGTH_SHORT).show();
		} else if (id == getResId("id", "bookbrowser_read_marks")) {
			if (marks.isEmpty()) {
				Toast.makeText(context, "还没有书签", Toast.LENGTH_SHORT).show();
				return;
			}
			// The dialog is handed this same list, so deletions made in it show up here and are
			// saved on dismiss.
			MarkDialog dialog = new MarkDialog(context, marks, markHandler, android.R.style.Theme_Dialog);
			// 书签可能在列表里删掉了
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					saveMarks();
				}
			});
			dialog.show();
		}
	}

	/**
	 * 书签列表里选中一条：what 0，arg1 为书签的位置
	 */
	private Handler markHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0 && !pages.isEmpty()) {
				showPage(pageOf(msg.arg1));
			}
		}
	};

	private void loadMarks() {
		try {
			// A book with no entry parses as "{}", which gives position 0 and no bookmarks.
			JSONObject book = new JSONObject(markPrefs.getString(bookPath, "{}"));
			position = book.optInt("position");
			JSONArray list = book.optJSONArray("marks");
			for (int i = 0; list != null && i < list.length(); i++) {
				marks.add(new BookMark(list.getJSONObject(i).getInt("position"), list.getJSONObject(i).getString("content")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void saveMarks() {
		try {
			JSONArray list = new JSONArray();
			for (BookMark mark : marks) {
				list.put(new JSONObject().put("position", mark.getPosition()).put("content", mark.getContent()));
			}
			JSONObject book = new JSONObject().put("position", position).put("marks", list);
			// The whole entry is rewritten on each save, so adding a bookmark also stores the
			// current position.
			markPrefs.edit().putString(bookPath, book.toString()).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 记下读到的位置，并把这本书记为最近阅读（首页"继续阅读"用）
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveMarks();
		try {
			JSONObject record = new JSONObject();
			record.put("bookpath", bookPath);
			// Only one record is kept under "readRecord"; each pause overwrites it with this book.
			record.put("readtime", System.currentTimeMillis());
			record.put("imgUrl", iconUrl);
			record.put("bookUrl", bookUrl);
			record.put("imgid", imgId);
			getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("readRecord", record.toString())
					.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
