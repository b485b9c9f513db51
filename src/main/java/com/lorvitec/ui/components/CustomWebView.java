package com.lorvitec.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/** A browser tab's page: its settings, whether it is loading, pausing and ad hiding. */
public class CustomWebView extends WebView {

	/** Hides the elements whose id or class names them as an ad or banner. */
	private static final String HIDE_ADS = "javascript:(function(){"
			+ "var a=document.querySelectorAll('[id],[class]');"
			+ "for(var i=0;i<a.length;i++){var e=a[i];"
			+ "if(/(^|[\\s_-])(ad|ads|advert|advertisement|banner)([\\s_-]|$)/i"
			+ ".test(e.id+' '+(e.getAttribute('class')||'')))e.style.display='none';}})()";

	private boolean loading;

	public CustomWebView(Context context) {
		super(context);
		refresh();
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		refresh();
	}

	/** Applies the browser's settings; new windows (target=_blank) become new tabs. */
	public void refresh() {
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(true);
		settings.setBuiltInZoomControls(true);
		settings.setUseWideViewPort(true);
	}

	/** Called with the page's load progress, 0 to 100. */
	public void updateProgress(int progress) {
		loading = progress < 100;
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

	public void blockAds() {
		loadUrl(HIDE_ADS);
	}
}
