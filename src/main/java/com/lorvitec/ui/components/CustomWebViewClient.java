/*
 * Connects each page step in a CustomWebView to its MainActivity. Page start reports the URL,
 * commit-visible reports that the page is ready, and finish reports completion. Start and finish
 * also set and clear the view's loading flag, so the WebView passed in must be a CustomWebView.
 * Only http and https addresses load in the view; any other scheme goes to openExternalUrl. HTTP
 * auth reuses saved credentials, or asks for them in a dialog.
 */
package com.lorvitec.ui.components;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.InputType;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lorvitec.ui.activities.MainActivity;
import com.lorvitec.utils.ResourceUtils;

/**
 * Keeps the tab's loading flag and reports the page's steps back to MainActivity. Addresses that
 * are not http or https go to the application that handles them.
 */
public class CustomWebViewClient extends WebViewClient {

	private MainActivity mainActivity;

	public CustomWebViewClient(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		((CustomWebView) view).setLoading(true);
		mainActivity.onNavigationChanged(url);
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageCommitVisible(WebView view, String url) {
		mainActivity.onPageReady(url);
		super.onPageCommitVisible(view, url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		((CustomWebView) view).setLoading(false);
		mainActivity.onPageFinished(url);
		super.onPageFinished(view, url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return false;
		}
		// For example, a "tel:" link goes to MainActivity, and returning true stops the WebView
		// from trying to load it.
		mainActivity.openExternalUrl(url);
		return true;
	}

	/**
	 * Uses the name and password saved for the host and realm when the server allows it;
	 * otherwise asks for them and saves what is given.
	 */
	@Override
	public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler,
			final String host, final String realm) {
		// The saved pair is {name, password}. The handler refuses stored credentials once the
		// server has rejected them for this request, so a bad saved pair leads to the dialog
		// instead of a retry loop.
		String[] saved = view.getHttpAuthUsernamePassword(host, realm);
		if (saved != null && handler.useHttpAuthUsernamePassword()) {
			handler.proceed(saved[0], saved[1]);
			return;
		}
		String packageName = mainActivity.getPackageName();
		final EditText nameInput = new EditText(mainActivity);
		nameInput.setHint(ResourceUtils.getResourceId("string", "browser_screen_HttpAuthName", packageName));
		final EditText passwordInput = new EditText(mainActivity);
		passwordInput.setHint(ResourceUtils.getResourceId("string", "browser_screen_HttpAuthPassword", packageName));
		// Masks the typed password.
		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		LinearLayout layout = new LinearLayout(mainActivity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(nameInput);
		layout.addView(passwordInput);

		// The title string resource is a format with the host put into it.
		new AlertDialog.Builder(mainActivity)
				.setTitle(String.format(mainActivity.getString(ResourceUtils.getResourceId("string", "browser_screen_HttpAuthTitle", packageName)), host))
				.setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String name = nameInput.getText().toString();
						String password = passwordInput.getText().toString();
						// Stores the pair through MainActivity before proceeding, so a later
						// request for the same host and realm can use it without the dialog.
						mainActivity.setHttpAuth(host, realm, name, password);
						handler.proceed(name, password);
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The Cancel button and a dismissal by back or outside touch both cancel
						// the request, so the handler never stays unanswered.
						handler.cancel();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						handler.cancel();
					}
				}).create().show();
	}
}
