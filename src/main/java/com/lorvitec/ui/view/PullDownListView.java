/*
 * Wraps a ListView child between a header tip and a footer tip, each starting at zero height.
 * onInterceptTouchEvent picks a pull direction once per gesture, when the finger passes the touch
 * slop with the list at its top or bottom. onTouchEvent then sizes the matching tip to half the
 * drag. A release past the threshold sets loading and calls the listener. The loading flag blocks
 * new pulls and loadMoreAtBottom until onRefreshComplete collapses both tips.
 */
package com.lorvitec.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 包住布局里的一个 ListView（直接子视图）：列表在顶部时下拉、松开后调用 onRefresh；
 * 开启加载更多时，列表在底部上拉、松开后调用 onLoadMore。提示一直显示到 onRefreshComplete。
 */
public class PullDownListView extends LinearLayout {

	public interface OnRefreshListener {
		void onRefresh();

		void onLoadMore();
	}

	private OnRefreshListener listener;
	private boolean pullDownEnabled = true;
	private boolean loadMoreEnabled = true;
	private boolean loading;
	private TextView header;
	private TextView footer;
	private float downY;
	private int pulling; // 1 下拉，-1 上拉，0 没有拉动
	/**
	 * Tip height in pixels, which is half the finger's travel in the pull direction.
	 */
	private int distance;
	private int touchSlop;
	private int threshold;

	public PullDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 50 dp in pixels, so 150 at density 3.0.
		threshold = (int) (50 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		header = createTip();
		footer = createTip();
		// The header goes above the list and the footer below it; the layout must already contain
		// a ListView child, or getListView returns null below.
		addView(header, 0);
		addView(footer);
		// 列表占去提示以外的高度，上拉时底部提示才能露出来
		LayoutParams params = (LayoutParams) getListView().getLayoutParams();
		params.height = 0;
		params.weight = 1;
	}

	private TextView createTip() {
		TextView tip = new TextView(getContext());
		tip.setGravity(Gravity.CENTER);
		tip.setHeight(0);
		return tip;
	}

	public ListView getListView() {
		// Returns the first ListView child; the tips are TextViews, so they never match.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof ListView) {
				return (ListView) getChildAt(i);
			}
		}
		return null;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public void setPullDownEnabled(boolean enabled) {
		pullDownEnabled = enabled;
	}

	public void setLoadMoreEnabled(boolean enabled) {
		loadMoreEnabled = enabled;
	}

	/** 可在任何线程调用 */
	public void onRefreshComplete() {
		// Posting runs the reset on the view's thread, whichever thread finished the load.
		post(new Runnable() {
			@Override
			public void run() {
				loading = false;
				header.setHeight(0);
				footer.setHeight(0);
			}
		});
	}

	public void onLoadMoreComplete() {
		onRefreshComplete();
	}

	/** 滑到列表底部时加载更多：只在可以加载更多、且没有正在加载时交给监听者 */
	public void loadMoreAtBottom() {
		if (loadMoreEnabled && !loading && listener != null) {
			// Set before the callback, so repeated calls at the bottom ask for only one load until
			// completion.
			loading = true;
			listener.onLoadMore();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Each gesture starts undecided; returning false while pulling is 0 leaves the events to
		// the list.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
			pulling = 0;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && pulling == 0 && !loading
				&& listener != null) {
			float dy = ev.getY() - downY;
			ListView list = getListView();
			// For example, with a slop of 24 px, a 30 px move down with the list at its top sets
			// pulling to 1; returning true sends the rest of the gesture to onTouchEvent.
			if (dy > touchSlop && pullDownEnabled && atTop(list)) {
				pulling = 1;
			} else if (dy < -touchSlop && loadMoreEnabled && atBottom(list)) {
				pulling = -1;
			}
		}
		return pulling != 0;
	}

	private boolean atTop(ListView list) {
		// && binds tighter than ||, so an empty list counts as at the top; otherwise the first row
		// must be item 0 with its top at or below the padding.
		return list.getChildCount() == 0 || list.getFirstVisiblePosition() == 0
				&& list.getChildAt(0).getTop() >= list.getPaddingTop();
	}

	private boolean atBottom(ListView list) {
		View last = list.getChildAt(list.getChildCount() - 1);
		// The same rule at the bottom: with no children, last is null and counts as at the bottom.
		return last == null || list.getLastVisiblePosition() == list.getCount() - 1
				&& last.getBottom() <= list.getHeight() - list.getPaddingBottom();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (pulling == 0) {
			return super.onTouchEvent(ev);
		}
		TextView tip = pulling > 0 ? header : footer;
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// Multiplying by pulling makes travel in the pull direction positive, and a move back
			// is clamped to 0. The cast comes before the division, so 241 px becomes 120.
			distance = (int) Math.max(pulling * (ev.getY() - downY), 0) / 2;
			tip.setHeight(distance);
			tip.setText(distance >= threshold ? "松开加载" : pulling > 0 ? "下拉刷新" : "上拉加载更多");
		} else if (ev.getAction() == MotionEvent.ACTION_UP
				|| ev.getAction() == MotionEvent.ACTION_CANCEL) {
			// Only a release past the threshold starts a load; a cancel always collapses the tip.
			if (ev.getAction() == MotionEvent.ACTION_UP && distance >= threshold) {
				loading = true;
				// While loading, the tip stays open at exactly the threshold height.
				tip.setHeight(threshold);
				tip.setText("正在加载...");
				if (pulling > 0) {
					listener.onRefresh();
				} else {
					listener.onLoadMore();
				}
			} else {
				tip.setHeight(0);
			}
			// Clears the gesture so that the next ACTION_DOWN starts fresh.
			pulling = 0;
			distance = 0;
		}
		return true;
	}
}
