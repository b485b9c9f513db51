/*
 * Builds the book browser screen: a layout inflated by resource name that holds an inner
 * ViewFlipper of four tab pages and a bar of four tab buttons. The constructor first chooses
 * internal or external storage mode and deletes a stale book0.cfe in the matching place, then
 * builds the pages. Each tab click shows its page and calls updateTabs with the same index, which
 * swaps the button artwork and starts or stops shake listening. The outer controller reaches in
 * through stopShakeListening, refreshActiveTab and handleBack, which act on whichever page is
 * shown.
 */
package com.lorvitec.Book2;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.lorvitec.Book2.b.DownloadDao;
import com.lorvitec.download.DownloadServiceManager;
import com.lorvitec.ui.activities.MainActivity;
import com.lorvitec.utils.AppConfig;
import com.lorvitec.utils.ResourceUtils;
import com.lorvitec.utils.StorageUtils;

import java.io.File;

/**
 * Hosts the four book tabs in a ViewFlipper with a tab bar. Children are added as recommend 0,
 * category 1, shake 2 and rank 3. updateTabs, stopShakeListening, refreshActiveTab and handleBack rely
 * on those fixed indexes, so the add order must not change.
 */
public class BookBrowserView extends LinearLayout implements GestureDetector.OnGestureListener {

	private Context context;
	private DownloadDao dataManager;
	/**
	 * Created with this view as its listener, so its callbacks are the on* methods below.
	 */
	private GestureDetector gestureDetector;
	private RelativeLayout rootView;
	private View recommendView, categoryView, rankView;
	private RelativeLayout tabOne, tabTwo, tabThree, tabFour;
	private RecommendView recommendPanel;
	private ShakeView shakeView;
	private LinearLayout tabBar;
	private ViewFlipper viewFlipper;
	/**
	 * Kept as a field because handleBack delegates to its goBack.
	 */
	private BrowserMoreView rankPanel;

	public BookBrowserView(MainActivity activity) {
		super(activity);
		this.context = activity;
		this.dataManager = DownloadDao.getInstance(activity);

		// Without external storage, mode 1 is set and the file is looked for under the app's
		// private data directory; with it, mode 0 is set and the file sits in novelCacheDir, which
		// the controller's initConfig must already have set.
		if (!DownloadServiceManager.isExternalStorageAvailable()) {
			StorageUtils.setStorageMode(this.context, 1);
			File file = new File("/data/data/" + this.context.getPackageName() + "/data/data/book0.cfe");
			if (file.exists()) {
				file.delete();
			}
		} else {
			StorageUtils.setStorageMode(this.context, 0);
			File file = new File(AppConfig.novelCacheDir + "book0.cfe");
			if (file.exists()) {
				file.delete();
			}
		}

		this.gestureDetector = new GestureDetector(this.context, this);
		View root = buildRootView();
		if (root != null) {
			addView(root, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

	}

	/**
	 * Every layout, view id and drawable is looked up by name through ResourceUtils, so these
	 * names must match the app's resources exactly; the compiler cannot check them.
	 */
	private View buildRootView() {
		this.rootView = ((RelativeLayout) LayoutInflater.from(this.context).inflate(
				ResourceUtils.getResourceId("layout", "bookbrowser_main_1",
						this.context.getPackageName()).intValue(), null));
		this.viewFlipper = ((ViewFlipper) this.rootView.findViewById(ResourceUtils.getResourceId("id", "viewFlipper_main", this.context.getPackageName())));
		this.tabBar = ((LinearLayout) this.rootView.findViewById(ResourceUtils
				.getResourceId("id", "bookbrowser_tab", this.context.getPackageName())));
		this.tabOne = ((RelativeLayout) this.rootView.findViewById(ResourceUtils
				.getResourceId("id", "bookbrowser_tab1", this.context.getPackageName())));
		this.tabTwo = ((RelativeLayout) this.rootView.findViewById(ResourceUtils
				.getResourceId("id", "bookbrowser_tab2", this.context.getPackageName())));
		this.tabThree = ((RelativeLayout) this.rootView.findViewById(ResourceUtils
				.getResourceId("id", "bookbrowser_tab3", this.context.getPackageName())));
		this.tabFour = ((RelativeLayout) this.rootView.findViewById(ResourceUtils
				.getResourceId("id", "bookbrowser_tab4", this.context.getPackageName())));
		
		// This initial artwork is the same as updateTabs(0): the _no drawable marks the selected
		// tab and _yes the others, matching the flipper's first child, recommend, being shown at
		// start.
		this.tabOne.setBackgroundResource(ResourceUtils.getResourceId("drawable", "bookbrowser_tab11_button_no", this.context.getPackageName()));
		this.tabTwo.setBackgroundResource(ResourceUtils.getResourceId("drawable", "bookbrowser_tab12_button_yes", this.context.getPackageName()));
		this.tabThree.setBackgroundResource(ResourceUtils.getResourceId("drawable", "bookbrowser_tab13_button_yes", this.context.getPackageName()));
		this.tabFour.setBackgroundResource(ResourceUtils.getResourceId("drawable", "bookbrowser_tab14_button_yes", this.context.getPackageName()));
		
		
		this.recommendPanel = new RecommendView(this.context);
		this.recommendView = this.recommendPanel.createView();
		this.categoryView = new CategoryView(this.context).createView();
		// ShakeView is itself a View and is added directly; the other three pages come from
		// createView, and recommendPanel and rankPanel are kept for later calls.
		this.shakeView = new ShakeView(this.context,
				this.dataManager);
		this.rankPanel = new BrowserMoreView(this.context);
		this.rankView = this.rankPanel.createView();
		this.viewFlipper.addView(this.recommendView);
		this.viewFlipper.addView(this.categoryView);
		this.viewFlipper.addView(this.shakeView);
		this.viewFlipper.addView(this.rankView);
		// Each listener shows its page and passes the same index to updateTabs; indexOfChild
		// yields 0 to 3 here only because of the add order above.
		this.tabOne.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				BookBrowserView.this.viewFlipper.setDisplayedChild(BookBrowserView.this.viewFlipper.indexOfChild(BookBrowserView.this.recommendView));
				BookBrowserView.this.updateTabs(BookBrowserView.this.viewFlipper.indexOfChild(BookBrowserView.this.recommendView));
			}
		});
		this.tabTwo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				BookBrowserView.this.viewFlipper.setDisplayedChild(BookBrowserView.this.viewFlipper.indexOfChild(BookBrowserView.this.categoryView));
				BookBrowserView.this.updateTabs(BookBrowserView.this.viewFlipper.indexOfChild(BookBrowserView.this.categoryView));
			}
		});
		this.tabThree.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				BookBrowserView.this.viewFlipper.setDisplayedChild(BookBrowserView.this.viewFlipper.indexOfChild(BookBrowserView.this.shakeView));
				BookBrowserView.this.updateTabs(BookBrowserView.this.viewFlipper.indexOfChild(BookBrowserView.this.shakeView));
			}
		});
		this.tabFour.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				BookBrowserView.this.viewFlipper.setDisplayedChild(BookBrowserView.this.viewFlipper.indexOfChild(BookBrowserView.this.rankView));
				BookBrowserView.this.updateTabs(BookBrowserView.this.viewFlipper.indexOfChild(BookBrowserView.this.rankView));
			}
		});
		return this.rootView;
		
	}

	/**
	 * Sets tab artwork for the shown index. Shake listening is started only at index 2, and
	 * indexes 0, 1 and 3 stop it. Any other value changes nothing.
	 */
	public void updateTabs(int index) {
		// Cases are laid out 0, 2, 3, 1, and in each exactly one tab gets its _no drawable.
		// Example: index 3 gives tabFour _no and the other three _yes, then stops shake listening.
		switch (index) {
		case 0:
			this.tabOne
					.setBackgroundResource(ResourceUtils
							.getResourceId("drawable", "bookbrowser_tab11_button_no",
									this.context.getPackageName()));
			this.tabTwo
					.setBackgroundResource(ResourceUtils
							.getResourceId("drawable", "bookbrowser_tab12_button_yes",
									this.context.getPackageName()));
			this.tabThree
					.setBackgroundResource(ResourceUtils
							.getResourceId("drawable", "bookbrowser_tab13_button_yes",
									this.context.getPackageName()));
			this.tabFour
					.setBackgroundResource(ResourceUtils
							.getResourceId("drawable", "bookbrowser_tab14_button_yes",
									this.context.getPackageName()));
			this.shakeView.stopListening();
			break;
		case 2:
			this.tabOne
					.setBackgroundResource(ResourceUtils
							.getResourceId("drawable", "bookbrowser_tab11_button_yes",
									this.context.getPackageName()));
			this.tabTwo
					.setBackgroundResource(ResourceUtils
							.getResourceId("drawable", "bookbrowser_tab12_button_yes",
									this.context.getPackageName()));
			this.tabThree
					.setBackgroundResource(ResourceUtils
							.getResourceId("drawable", "bookbrowser_tab13_button_no",
									this.context.getPackageName()));
			this.tabFour
					.setBackgroundResource(ResourceUtils
							.getResourceId("drawable", "bookbrowser_tab14_button_yes",
									this.context.getPackageName()));
			this.shakeView.startListening();
			break;

		case 3:
			this.tabOne
					.setBackgroundResource(ResourceUtils
							.getResourceId("drawable", "bookbrowser_tab11_button_yes",
									this.context.getPackageName()));
			this.tabTwo
					.setBackgroundResource(ResourceUtils
							.getResourceId("drawable", "bookbrowser_tab12_button_yes",
									this.context.getPackageName()));
			this.tabThree
					.setBackgroundResource(ResourceUtils
							.getResourceId("drawable", "bookbrowser_tab13_button_yes",
									this.context.getPackageName()));
			this.tabFour
					.setBackgroundResource(ResourceUtils
							.getResourceId("drawable", "bookbrowser_tab14_button_no",
									this.context.getPackageName()));
			this.shakeView.stopListening();
			break;
		case 1:
			this.tabOne
					.setBackgroundResource(ResourceUtils
							.getResourceId("drawable", "bookbrowser_tab11_button_yes",
									this.context.getPackageName()));
			this.tabTwo
					.setBackgroundResource(ResourceUtils
							.getResourceId("drawable", "bookbrowser_tab12_button_no",
									this.context.getPackageName()));
			this.tabThree
					.setBackgroundResource(ResourceUtils
							.getResourceId("drawable", "bookbrowser_tab13_button_yes",
									this.context.getPackageName()));
			this.tabFour
					.setBackgroundResource(ResourceUtils
							.getResourceId("drawable", "bookbrowser_tab14_button_yes",
									this.context.getPackageName()));
			this.shakeView.stopListening();
		}
		
	}

	/**
	 * Every gesture callback returns false or does nothing, so no gesture is consumed here;
	 * onFling only logs to standard error.
	 */
	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1,
			MotionEvent e2, float velocityX, float velocityY) {
		System.err.println("mf " + "onFliing");
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1,
			MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Stops shake listening, and only while the shake tab at index 2 is shown. refreshActiveTab
	 * starts it again.
	 */
	public void stopShakeListening() {
		if ((this.shakeView != null)
				&& (this.viewFlipper.getDisplayedChild() == 2)) {
			this.shakeView.stopListening();
		}
	}

	/**
	 * Resumes what the shown tab needs: shake listening at index 2, or the reading record when the
	 * recommend tab is shown.
	 */
	public void refreshActiveTab() {
		if ((this.shakeView != null)
				&& (this.viewFlipper.getDisplayedChild() == 2)) {
			this.shakeView.startListening();
		}
		// Unlike the literal 2 above, the recommend check uses indexOfChild. It calls
		// recommendPanel, which buildRootView sets together with recommendView.
		if ((this.recommendView != null)
				&& (this.viewFlipper.getDisplayedChild() == this.viewFlipper
						.indexOfChild(this.recommendView))) {
			this.recommendPanel.showReadRecord();
		}
	}

	/**
	 * Gives the rank page at index 3 a chance to handle back and returns its result; for any other
	 * page it returns false so the caller handles back.
	 */
	public boolean handleBack() {
		if ((this.shakeView != null)
				&& (this.viewFlipper.getDisplayedChild() == 3)) {
			return this.rankPanel.goBack();
		}
		return false;
	}

}
