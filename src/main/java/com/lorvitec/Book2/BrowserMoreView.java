/*
 * Builds an embedded browser page. createView inflates a layout looked up by name, sets up its
 * WebView for scripts, zoom and wide viewports, and loads Common.defaultText. Download responses
 * and every clicked link are routed through DownloadController, while the inner client keeps
 * navigation inside the same WebView and toggles the progress bar. goBack lets the host use the
 * Back key to step through page history; it has nothing to act on until createView has set
 * webView.
 */
package com.lorvitec.Book2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lorvitec.Book2.utils.Common;
import com.lorvitec.utils.AppConfig;
import com.privaria.foxzone.DownloadController;

public class BrowserMoreView implements DownloadListener {

    private Context context;
    private WebView webView;
    private ProgressBar progressBar;

    public BrowserMoreView(Context context) {
        this.context = context;
    }

    @SuppressLint("NewApi")
    public View createView() {
        // The layout and both view ids are resolved by name at run time with getIdentifier, so
        // they must exist in the host package under these names.
        View rootView = View.inflate(context, context.getResources().getIdentifier("bookbrowser_more_view",
                "layout", context.getPackageName()), null);
        // 加载webview组件并开启浏览器功能
        webView = (WebView) rootView.findViewById(context.getResources().getIdentifier(
                "shop_more_webview", "id", context.getPackageName()
        ));
        //进度条
        progressBar = (ProgressBar) rootView.findViewById(context.getResources().getIdentifier("shop_more_progressBar",
                "id", context.getPackageName()));

        WebSettings webSettings = webView.getSettings();
        //能够和js交互
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        //允许js自动打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //开启插件
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setPluginsEnabled(true);

        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        //自适应屏幕
        webSettings.setUseWideViewPort(true);
        //自适应屏幕
        webSettings.setLoadWithOverviewMode(true);

        // With this object registered, any response the WebView treats as a download reaches
        // onDownloadStart.
        webView.setDownloadListener(this);

        //覆盖WebView默认使用第三方或系统默认浏览器打开网页的行为，使网页用WebView打开
        webView.setWebViewClient(new BrowserWebClient());

        // 设置URL
        webView.loadUrl(Common.defaultText);

        return rootView;
    }

    /**
     * 监听下载
     */
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

        // Only the URL is used, passed together with AppConfig.currentUrl; the user agent,
        // disposition, MIME type and length are ignored.
        DownloadController.getInstance(context).startDownload(url, AppConfig.currentUrl);

    }

    class BrowserWebClient extends WebViewClient {
        // 返回true，永远使用WebView打开
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // Each link first goes to DownloadController.parseParams and is then loaded in the
            // same view; returning true tells the WebView the load is already handled, so no
            // outside browser is opened.
            DownloadController.getInstance(context).parseParams(url);

            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The bar is shown at every page start and hidden again in onPageFinished.
            progressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }
    }

    /**
     * Returns true only when the WebView exists and has history to go back through; false lets the
     * caller fall back to its own Back handling.
     */
    public boolean goBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
