package com.lorvitec.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The browser's WebView. Its settings are applied on creation and again by refresh(). The loading
 * flag is kept by CustomWebViewClient (page started and finished) and by the progress steps that
 * MainActivity's WebChromeClient passes to updateProgress.
 */
public class CustomWebView extends WebView {

	/**
	 * Hides the elements whose id or class names an ad or a banner, and the frames loaded from
	 * another host.
	 */
	private static final String AD_FILTER = "javascript:(function(){"
			+ "var r=/(^|[\\s_-])(ads?|advert\\w*|banner)([\\s_-]|$)/i;"
			+ "var e=document.querySelectorAll('iframe,[id],[class]');"
			+ "for(var i=0;i<e.length;i++){var n=e[i];"
			+ "if(r.test(n.id)||r.test(typeof n.className=='string'?n.className:'')"
			+ "||(n.tagName=='IFRAME'&&n.src&&n.src.indexOf(location.host)<0))"
			+ "n.style.display='none';}})()";

	private boolean loading = false;

	public CustomWebView(Context context) {
		super(context);
		refresh();
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		refresh();
	}

	/**
	 * Applies the settings again. Multiple windows are on so that links opening a new window reach
	 * WebChromeClient.onCreateWindow, which opens them in a new tab.
	 */
	public void refresh() {
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(true);
		settings.setSupportZoom(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
	}

	/**
	 * A page is loading until its progress reaches 100.
	 */
	public void updateProgress(int progress) {
		loading = progress < 100;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public boolean isLoading() {
		return loading;
	}

	public void pauseWebView() {
		onPause();
	}

	public void resumeWebView() {
		onResume();
	}

	/**
	 * Runs the ad filter on the page shown.
	 */
	public void blockAds() {
		loadUrl(AD_FILTER);
	}
}
