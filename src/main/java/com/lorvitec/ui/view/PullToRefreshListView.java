/*
 * A ListView with a zero-height header that a pull at the top grows to half the drag. A release at
 * 50 dp or more calls onRefresh, and the list settling idle with its last item visible calls
 * onLoadMore. Both share one loading flag, which blocks further requests until onRefreshComplete
 * resets it and collapses the header on the view's thread.
 */
package com.lorvitec.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 列表在顶部时下拉、松开后调用 onRefresh；开启加载更多时，滚到最后一行停下后调用 onLoadMore。
 * 在 onRefreshComplete / onLoadMoreComplete 之前不再发起新的请求。
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();

		void onLoadMore();
	}

	private OnRefreshListener listener;
	private boolean refreshEnabled = true;
	private boolean loadMoreEnabled = true;
	private boolean loading;
	private TextView header;
	private float downY;
	private int distance;
	private int threshold;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		threshold = (int) (50 * getResources().getDisplayMetrics().density);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setHeight(0);
		// The header is not selectable and takes position 0, so getFirstVisiblePosition() == 0
		// means the header row is on screen.
		addHeaderView(header, null, false);
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public void setRefreshEnabled(boolean enabled) {
		refreshEnabled = enabled;
	}

	public void setLoadMoreEnabled(boolean enabled) {
		loadMoreEnabled = enabled;
	}

	/** 可在任何线程调用 */
	public void onRefreshComplete() {
		post(new Runnable() {
			@Override
			public void run() {
				loading = false;
				header.setHeight(0);
			}
		});
	}

	public void onLoadMoreComplete() {
		onRefreshComplete();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// Only a pull that grew the header is settled. distance becomes positive only in the
			// move branch, which needs a listener, so onRefresh below always has one.
			if (!loading && distance > 0) {
				if (action == MotionEvent.ACTION_UP && distance >= threshold) {
					loading = true;
					header.setHeight(threshold);
					header.setText("正在刷新...");
					listener.onRefresh();
				} else {
					header.setHeight(0);
				}
				distance = 0;
			}
		} else if (action == MotionEvent.ACTION_DOWN || getFirstVisiblePosition() > 0) {
			// 从列表到顶的地方开始计算下拉距离
			downY = ev.getY();
		} else if (action == MotionEvent.ACTION_MOVE && refreshEnabled && !loading
				&& listener != null) {
			// downY keeps moving while rows are above the top, so the pull counts from where the
			// list reached it: 200 px beyond that gives a header of 100 px.
			distance = (int) Math.max(ev.getY() - downY, 0) / 2;
			header.setHeight(distance);
			header.setText(distance >= threshold ? "松开刷新" : "下拉刷新");
		}
		// Always passed on, so the list keeps scrolling normally during a pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header, so count - 1 is the last position; setting loading stops
		// further settling at the bottom from asking again.
		if (scrollState == SCROLL_STATE_IDLE && loadMoreEnabled && !loading && listener != null
				&& getLastVisiblePosition() == getCount() - 1) {
			loading = true;
			listener.onLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}
}
