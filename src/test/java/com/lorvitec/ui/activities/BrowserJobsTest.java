/*
 * Exercises the browser's page jobs as a user reaches them from MainActivity: the URL bar with the
 * back and forward buttons, full screen, the page's context menu, links from other apps,
 * downloads, voice search, JavaScript dialogs, night mode with the exit prompt, and the volume-key
 * setting. Each test opens a page, acts through views, menus and keys, and checks the web view's
 * loaded URL, started intents, toasts, dialogs or stored rows.
 */
package com.lorvitec.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lorvitec.Book2.b.DownloadDao;
import com.lorvitec.ui.activities.preferences.PreferencesActivity;
import com.lorvitec.ui.components.CustomWebView;
import com.lorvitec.utils.AppConfig;

import stubs.host.AppHost;

/** The browser's jobs on a web page, as a user reaches them from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class BrowserJobsTest extends BrowserTestBase {

	/**
	 * Gives the resource id the button's current drawable was created from, which tells the
	 * forward button's enabled and disabled icons apart.
	 */
	private static int icon(ImageButton button) {
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void urlBarLoadsPagesAndTheButtonsFollowTheHistory() throws Exception {
		MainActivity activity = open(PAGES + "a.html");
		// Two loads build a two-entry history for the buttons to follow.
		assertEquals("Page a.html", load(activity));
		type(activity, "library.example:6090/b.html");
		assertEquals("Page b.html", load(activity));
		assertTrue(served.contains("/b.html"));
		ImageButton back = view(activity, "browser_PreviousBtn"), forward = view(activity, "browser_NextBtn");
		// After two pages only back is enabled, and forward shows its disabled icon.
		assertTrue(back.isEnabled());
		assertFalse(forward.isEnabled());
		assertEquals(id("drawable", "browser_btn_goright_disabled"), icon(forward));

		// Going back swaps the states: forward becomes enabled, with its normal icon.
		back.performClick();
		finished(activity);
		assertEquals(PAGES + "a.html", activity.getCurrentWebView().getUrl());
		assertFalse(back.isEnabled());
		assertTrue(forward.isEnabled());
		assertEquals(id("drawable", "browser_btn_goright_normal"), icon(forward));
		forward.performClick();
		finished(activity);
		assertEquals(PAGES + "b.html", activity.getCurrentWebView().getUrl());

		// Text that is not an address becomes a search query, with the space encoded as +.
		type(activity, "free books");
		assertEquals("http://www.google.com/search?q=free+books", web(activity).getLastLoadedUrl());
		menu(activity, "browser_menu_refresh");
		// Refresh must reload the current page exactly once.
		assertEquals(1, web(activity).getReloadInvocations());

		// The home button hides the bar layout and shows the home page's first tab.
		view(activity, "browser_MainPageBtn").performClick();
		idle();
		assertEquals(View.GONE, view(activity, "browser_BarLayout").getVisibility());
		assertTrue(view(activity, "bookbrowser_tab1").isShown());
	}

	@Test
	public void screenButtonAndItsPopupTurnFullScreenOnAndOff() throws Exception {
		MainActivity activity = open(PAGES + "a.html");
		load(activity);
		// One press hides the bar, sets FLAG_FULLSCREEN and shows a popup; the popup's full-screen
		// button closes it and undoes the other two.
		view(activity, "browser_ScreenBtn").performClick();
		assertEquals(View.GONE, view(activity, "browser_BarLayout").getVisibility());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());

		popup.getContentView().findViewById(id("id", "browser_fullScreen")).performClick();
		assertFalse(popup.isShowing());
		assertEquals(View.VISIBLE, view(activity, "browser_BarLayout").getVisibility());
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/** Long-presses the page and picks the context menu item with that string. */
	private static void contextItem(MainActivity activity, int type, String extra, String item) {
		// The hit-test result gives the context menu the link, image or address it acts on.
		web(activity).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
		activity.getCurrentWebView().showContextMenu(); // as the engine does on a long press
		pick(item);
	}

	@Test
	public void pageContextMenuOpensCopiesSendsAndShares() throws Exception {
		MainActivity activity = open(PAGES + "a.html");
		load(activity);
		String link = PAGES + "b.html";
		contextItem(activity, WebView.HitTestResult.ANCHOR_TYPE, link, "browser_Main_MenuOpen");
		assertEquals(link, web(activity).getLastLoadedUrl());
		int tabs = activity.getTabFlipper().getChildCount();
		CustomWebView first = activity.getCurrentWebView();
		// A new tab raises the count by one and is shown at index tabs, the old count. It loads
		// the link there, while the first tab keeps its own link.
		contextItem(activity, WebView.HitTestResult.SRC_ANCHOR_TYPE, PAGES + "c.html", "browser_Main_MenuOpenNewTab");
		assertEquals(tabs + 1, activity.getTabFlipper().getChildCount());
		assertEquals(tabs, activity.getTabFlipper().getDisplayedChild());
		assertEquals(PAGES + "c.html", web(activity).getLastLoadedUrl());
		assertEquals(link, shadowOf(first).getLastLoadedUrl());

		// Copying an image URL puts it on the clipboard and confirms with a toast.
		contextItem(activity, WebView.HitTestResult.IMAGE_TYPE, PAGES + "d.png", "browser_Main_MenuCopyImageUrl");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(PAGES + "d.png", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(string("browser_Commons_UrlCopyToastMessage"), ShadowToast.getTextOfLatestToast());

		// The email item starts a VIEW intent on a mailto: URI; sharing a link wraps a SEND intent
		// that carries the URL as text.
		contextItem(activity, WebView.HitTestResult.EMAIL_TYPE, "reader@books.example", "browser_Main_MenuSendEmail");
		Intent email = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, email.getAction());
		assertEquals("mailto:reader@books.example", email.getDataString());
		contextItem(activity, WebView.HitTestResult.ANCHOR_TYPE, link, "browser_Main_MenuShareLinkUrl");
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));

		// The download item records a row whose title is the URL's last path segment.
		contextItem(activity, WebView.HitTestResult.ANCHOR_TYPE, PAGES + "e.zip", "browser_Main_MenuDownload");
		assertEquals("e.zip", DownloadDao.getInstance(activity).queryByUrl(PAGES + "e.zip").getTitle());
	}

	@Test
	public void linkFromAnotherAppOpensInANewTab() throws Exception {
		MainActivity activity = open(PAGES + "a.html");
		load(activity);
		CustomWebView first = activity.getCurrentWebView();
		// A VIEW intent from outside adds a third tab and shows it at index 2, leaving the first
		// tab on its page.
		main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(PAGES + "b.html")));
		idle();
		assertEquals(3, activity.getTabFlipper().getChildCount());
		assertEquals(2, activity.getTabFlipper().getDisplayedChild());
		assertEquals(PAGES + "b.html", web(activity).getLastLoadedUrl());
		assertEquals(PAGES + "a.html", first.getUrl());
	}

	@Test
	public void downloadFromAPageGoesToTheDownloadService() throws Exception {
		MainActivity activity = open(PAGES + "a.html");
		load(activity);
		String url = PAGES + "files/novel.txt";
		// The row is written at once, with the file name as title; the test then waits for status
		// 1 before reading the file named in the row.
		web(activity).getDownloadListener().onDownloadStart(url, "WebView", null, "text/plain", 10);
		DownloadDao rows = DownloadDao.getInstance(activity);
		assertEquals("novel.txt", rows.queryByUrl(url).getTitle());
		assertTrue(AppHost.idleUntil(() -> rows.queryByUrl(url).getStatus() == 1, 20000));
		File file = new File(rows.queryByUrl(url).getName());
		// The file lands in AppConfig.novelCacheDir and holds the body served for that path.
		assertEquals(new File(AppConfig.novelCacheDir, "novel.txt"), file);
		assertEquals("<html><head><title>Page files/novel.txt</title></head><body></body></html>",
				new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	@Test
	public void voiceSearchLoadsAResultOrOffersTheEngine() throws Exception {
		MainActivity activity = open(PAGES + "a.html");
		View voice = view(activity, "browser_voiceBtn");
		// With no recognizer installed, touching the voice button offers the engine download, and
		// accepting loads the engine's URL.
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		idle();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("下载语音识别引擎？", shadowOf(offer).getMessage());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("http://voice.example/engine/voice.apk", web(activity).getLastLoadedUrl());

		// Installing the recognizer package and resolving its intent makes the next touch start
		// recognition for a result.
		ShadowPackageManager packages = shadowOf(activity.getPackageManager());
		PackageInfo engine = new PackageInfo();
		engine.packageName = "com.google.android.voicesearch";
		packages.installPackage(engine);
		packages.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
				ShadowResolveInfo.newResolveInfo("voice", "com.google.android.voicesearch", "Recognizer"));
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		// Two results come back, so a list of two is shown; picking the first, an address without
		// a scheme, loads it as a page URL.
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("library.example:6090/v.html", "books"))));
		ListView results = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(2, results.getAdapter().getCount());
		results.performItemClick(null, 0, 0);
		assertEquals(PAGES + "v.html", web(activity).getLastLoadedUrl());
	}

	@Test
	public void javaScriptAlertConfirmAndPromptAskTheUser() throws Exception {
		MainActivity activity = open(PAGES + "a.html");
		load(activity);
		WebChromeClient chrome = web(activity).getWebChromeClient();
		final List<String> answers = new ArrayList<String>();
		// Records "ok" for a plain result and the entered text for a prompt result.
		JsResult.ResultReceiver receiver = new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult result) {
				answers.add(result instanceof JsPromptResult ? ((JsPromptResult) result).getStringResult() : "ok");
			}
		};
		chrome.onJsAlert(activity.getCurrentWebView(), PAGES + "a.html", "Saved", new JsResult(receiver));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Saved", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		JsResult confirm = new JsResult(receiver);
		chrome.onJsConfirm(activity.getCurrentWebView(), PAGES + "a.html", "Delete?", confirm);
		// Pressing the negative button must cancel the confirm's JsResult.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(shadowOf(confirm).wasCancelled());
		chrome.onJsPrompt(activity.getCurrentWebView(), PAGES + "a.html", "Name?", "Ann", new JsPromptResult(receiver));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The prompt's field starts with the page's default value, and the text typed there is
		// what the page receives.
		EditText input = dialog.findViewById(id("id", "browser_JavaScriptPromptInput"));
		assertEquals("Ann", input.getText().toString());
		input.setText("Bo");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList("ok", "Bo"), answers);
	}

	@Test
	public void nightModeGoesOnAndOffAndBackAsksBeforeExit() throws Exception {
		MainActivity activity = open(PAGES + "a.html");
		load(activity);
		ShadowWindowManagerImpl windows = Shadow.extract(activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
		// Runs twice, with on = 1 and then 0. Each click toggles night mode, so after resuming the
		// overlay count is 1 the first time and 0 the second; it drops to 0 while the app is
		// stopped and comes back on restart.
		for (int on = 1; on >= 0; on--) {
			menu(activity, "browser_menu_setting");
			PreferenceActivity settings = start(PreferencesActivity.class, shadowOf(activity).getNextStartedActivity());
			click(settings, "PREFERENCES_NIGHTFLAG");
			main.pause().resume();
			idle();
			assertEquals(on, overlays(windows));
			inFront(false); // the home key
			main.pause().stop();
			assertEquals(0, overlays(windows));
			inFront(true);
			main.restart().resume();
			assertEquals(on, overlays(windows));
		}

		Thread.sleep(200); // a back key right after a resume is not the user's
		key(activity, KeyEvent.KEYCODE_BACK); // no page to go back to: the home page
		assertTrue(view(activity, "bookbrowser_tab1").isShown());
		// On the home page a second back asks to confirm leaving, and accepting finishes
		// MainActivity.
		key(activity, KeyEvent.KEYCODE_BACK);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出" + string("bookbrowser_app_name") + "？", shadowOf(exit).getMessage());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void volumeKeysFollowTheirSetting() throws Exception {
		MainActivity activity = open(PAGES + "a.html");
		load(activity);
		type(activity, "library.example:6090/b.html");
		load(activity);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up)); // DEFAULT: the system's volume
		assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, up));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// HISTORY makes volume up go back a page and volume down go forward.
		prefs.edit().putString("GeneralVolumeKeysBehaviour", "HISTORY").commit();
		key(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(PAGES + "a.html", activity.getCurrentWebView().getUrl());
		key(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(PAGES + "b.html", activity.getCurrentWebView().getUrl());

		// SWITCH_TABS makes up show the previous tab and down the next one, with a toast that
		// numbers the tab from 1.
		prefs.edit().putString("GeneralVolumeKeysBehaviour", "SWITCH_TABS").commit();
		key(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(0, activity.getTabFlipper().getDisplayedChild());
		assertEquals(String.format(string("browser_Main_ToastTabSwitchMessage"), 1), ShadowToast.getTextOfLatestToast());
		key(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(1, activity.getTabFlipper().getDisplayedChild());

		prefs.edit().putString("GeneralVolumeKeysBehaviour", "SCROLL").commit();
		// SCROLL makes the activity consume both key down and key up.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up));
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, up));
	}
}
