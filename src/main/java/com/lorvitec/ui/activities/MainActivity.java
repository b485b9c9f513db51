/*
 * The browser's main screen. It builds a tab flipper whose child 0 is a home flipper (a link-tile
 * grid above the book browser controller) and whose later children are inflated web-view tab
 * layouts. The webViews list is kept index-aligned with those children by a placeholder web view
 * at index 0. loadUrl normalises typed text and sends it to the current tab. The chrome client and
 * CustomWebViewClient report progress, titles and page ends back into refreshNavigation,
 * updateToolbar and onPageFinished. Per-tab state such as fullscreen flags, home-page numbers and
 * URL-bar labels lives in static AppConfig collections keyed by AppConfig.currentTab. Downloads
 * are recorded through DownloadDao, handed to DownloadServiceManager, and their status returns
 * through a "status_change" broadcast.
 */
package com.lorvitec.ui.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lorvitec.Book2.BookBrowserController;
import com.lorvitec.Book2.b.DownloadDao;
import com.lorvitec.Book2.utils.PersonalPrefs;
import com.lorvitec.Book2.utils.UpdateCheckTask;
import com.lorvitec.browser.DownloadEntry;
import com.lorvitec.browser.ui.UrlSuggestionAdapter;
import com.lorvitec.browser.ui.VoiceResultAdapter;
import com.lorvitec.browser.model.DownloadResult;
import com.lorvitec.cache.CacheManager;
import com.lorvitec.download.DownloadItem;
import com.lorvitec.download.DownloadService;
import com.lorvitec.download.DownloadServiceManager;
import com.lorvitec.download.views.DownloadActivity;
import com.lorvitec.event.EventDispatcher;
import com.lorvitec.event.EventListener;
import com.lorvitec.gamecenter.LoginActivity;
import com.lorvitec.providers.BrowserProvider;
import com.lorvitec.skin.BookItemAdapter;
import com.lorvitec.ui.activities.base.BaseActivity;
import com.lorvitec.ui.activities.preferences.PreferencesActivity;
import com.lorvitec.ui.components.CustomWebView;
import com.lorvitec.ui.components.CustomWebViewClient;
import com.lorvitec.ui.tasks.AutoHideBarsTask;
import com.lorvitec.ui.tasks.FaviconSaver;
import com.lorvitec.ui.tasks.HistoryRecorder;
import com.lorvitec.ui.view.BookmarkGrid;
import com.lorvitec.utils.AnimationFactory;
import com.lorvitec.utils.AppConfig;
import com.lorvitec.utils.BrowserConfig;
import com.lorvitec.utils.LogUtils;
import com.lorvitec.utils.ResourceUtils;
import com.lorvitec.utils.StatisticsReporter;
import com.lorvitec.utils.StorageUtils;
import com.lorvitec.utils.StringUtils;
import com.lorvitec.utils.UrlUtils;
import com.lorvitec.xml.LinkParser;
import com.lorvitec.xml.LinkWriter;
import com.privaria.usertraffic.app.ExchangeListener;
import com.privaria.usertraffic.app.UserSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;

/**
 * EventListener brings onEvent, which receives download-finished events once onCreate registers
 * the activity with EventDispatcher. ActionCallback brings performAction, which clears barsTimer
 * after the auto-hide delay.
 */
public class MainActivity extends BaseActivity implements EventListener, ActionCallback {
    /**
     * Static, so it is shared by every instance of the activity; initViews opens it only once,
     * from the "swich" preferences file.
     */
    private static SharedPreferences switchPrefs;
    private static String browserTag = "BROWSER";
    /**
     * Set in onCreate to the newest activity. It is the listener object given to EventDispatcher,
     * and the voice button and update task reach the activity through it.
     */
    public static MainActivity instance = null;
    protected LayoutInflater layoutInflater = null;
    /**
     * Set true when the URL bar gains focus on a web tab and swaps the title for the full URL.
     * onPageFinished sets it false again.
     */
    protected boolean urlChanged;
    /**
     * Counts ACTION_DOWN touches on the URL bar since it last lost focus. Only the first of these
     * selects all text and opens the keyboard; see the touch listener in initViews.
     */
    protected int urlTouchCount;
    private int resumeCount = 0;
    private int menuCount = 0;
    private int loadCount = 0;
    private int updateCount = 0;
    /**
     * Child 0 is homeFlipper and each later child is a web tab layout. Index i here matches index
     * i in webViews, which loadUrl, the tab-switch methods and resetTabHandler all rely on.
     */
    private ViewFlipper tabFlipper;
    private GestureDetector gestureDetector;
    /**
     * Index 0 holds a placeholder CustomWebView so that web tab views line up with their
     * tabFlipper child index. When the home page is displayed, the tab-switch methods make this
     * placeholder the currentWebView.
     */
    private List<CustomWebView> webViews;
    private CustomWebView currentWebView;
    private LinearLayout bottomBar;
    private RelativeLayout topBar;
    private AutoHideBarsTask barsTimer;
    private TextWatcher urlWatcher;
    /**
     * Held in a field for two reasons: it stays reachable while registered, since
     * SharedPreferences keeps its listeners weakly, and onDestroy must unregister this same
     * object.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    /**
     * Index 0 styles the back button from backEnabled and index 1 styles the forward button from
     * forwardEnabled; any other index does nothing. Callers set those flags first, as
     * refreshNavigation, onPageFinished and showHomePage do.
     */
    protected void updateNavButton(int buttonIndex) {
        switch (buttonIndex) {
            case 0:
                if (backEnabled) {
                    previousButton.setImageResource(ResourceUtils.getResourceId("drawable", "browser_btn_goleft_normal", appPackage));
                } else {
                    previousButton.setImageResource(ResourceUtils.getResourceId("drawable", "browser_btn_goleft_disabled", appPackage));
                }
                break;
            case 1:
                if (forwardEnabled) {
                    nextButton.setImageResource(ResourceUtils.getResourceId("drawable", "browser_btn_goright_normal", appPackage));
                } else {
                    nextButton.setImageResource(ResourceUtils.getResourceId("drawable", "browser_btn_goright_disabled", appPackage));
                }
                break;
            default:
                break;
        }

    }

    private void initDatabase() {
        downloadDatabase = DownloadDao.getInstance(MainActivity.this);
    }

    /**
     * The per-tab fullscreen flags are static in AppConfig and can outlive a finished activity.
     * Clearing them here makes every tab start with the normal progress bar and bars shown.
     */
    private void resetPageFlags() {
        for (int i = 0; i < AppConfig.fullScreenTabs.length; i++) {
            AppConfig.fullScreenTabs[i] = false;
        }
    }

    /**
     * Shared by showCustomView for both the black container and the video view inside it.
     */
    protected static final FrameLayout.LayoutParams fullScreenParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    private RelativeLayout topBarLayout;
    private LinearLayout bottomBarLayout;
    private RelativeLayout backgroundLayout;
    /**
     * Non-null only while the "leave fullscreen" popup exists. toggleFullScreen(true) dismisses it
     * and sets it back to null, and showMorePopup creates it only from null.
     */
    protected PopupWindow fullScreenPopup;
    private ViewFlipper homeFlipper;
    public BookBrowserController homePage;
    private SharedPreferences systemPrefs;
    private String appPackage;
    private boolean barsEnabled;
    private int loadIndex = 0;
    /**
     * While true, performAction skips its bar handling.
     */
    private boolean suppressBars = false;
    private boolean unusedFlag = false;
    /**
     * Starts at BOTH but is replaced from preferences by loadSwitchTabMethod during onCreate and
     * refreshWebViews.
     */
    private TabSwitchMethod tabSwitchMethod = TabSwitchMethod.BOTH;

    /**
     * commit writes synchronously, so the id is stored before onCreate builds the download path
     * from it.
     */
    private void saveUuid(String uuid) {
        SharedPreferences.Editor editor = systemPrefs.edit();
        editor.putString("uuid", uuid);
        editor.commit();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appPackage = getPackageName();
        instance = this;
        if (systemPrefs == null) {
            systemPrefs = getSharedPreferences("systemsetting", MODE_PRIVATE);
        }
        // A random per-install id is created only when none is stored. It names the download
        // folder: package "a.b.c" gives appDirName "abc", database "abc.db" and novel cache
        // "/sdcard/abc/download/<uuid>/".
        String uuid = systemPrefs.getString("uuid", null);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            saveUuid(uuid);
        }
        AppConfig.appDirName = getPackageName().replace(".", "");
        AppConfig.databaseName = AppConfig.appDirName + ".db";
        AppConfig.novelCacheDir = "/sdcard/" + AppConfig.appDirName + "/download/" + uuid + "/";
        AppConfig.imageCacheDir = "/sdcard/" + AppConfig.appDirName + "/images/";
        BrowserConfig.linkIconsDir = getFilesDir() + "/linkicons";
        BrowserConfig.skinsDir = getFilesDir() + "/skins";
        CacheManager.getInstance().setPreferences(PreferenceManager.getDefaultSharedPreferences(this));
        // Window flags and requestWindowFeature must be set before setContentView; the platform
        // refuses feature requests once content has been added.
        if (CacheManager.getInstance().getPreferences().getBoolean("GeneralFullScreen", false)) { // 全屏
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (CacheManager.getInstance().getPreferences().getBoolean("GeneralHideTitleBars", true)) { // 是否隐藏标题栏
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setProgressBarVisibility(true);
        setContentView(ResourceUtils.getResourceId("layout", "browser_main", appPackage)); // 加载布局文件
        // Runs before startStatistics because it fills StatisticsReporter.gameId and extraInfo
        // from the assets file.
        loadAppConfig();
        StatisticsReporter.startStatistics(this, null);
        seedDefaultData();
        initDatabase();
        resetPageFlags();
        // Removed again in onDestroy. Until then, download-finished events reach onEvent.
        EventDispatcher.getInstance().addListener(instance);
        barsTimer = null;
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // initViews must run before the intent handling below, because addTab, loadUrl and
        // showHomePage use tabFlipper, urlText, menuTopPart and homePage.
        initViews(); // 初始化视图
        loadSwitchTabMethod(); // 加载切换标签的方式
        loadBookmarksDatabase();
        registerPrefsListener();
        Intent intent = getIntent();
        // A launch carrying a URL opens a new tab at the end and loads it with fromExternal true.
        // The back key can then offer to exit instead of returning to the home page.
        if ((intent.getData() != null)) {
            if (newIntent == null) {
                addTab(false);
                loadUrl(intent.getDataString(), true);
            }
        } else {
            boolean isSetCurrent = false;
            // 记录当前版本号
            int versionCode = ResourceUtils.getVersionCode(instance);
            // The default of -1 makes the first run always differ from the current version code,
            // so the version is stored.
            int lastVersionCode = PreferenceManager.getDefaultSharedPreferences(instance).getInt("LastVersionCode", -1);
            if (versionCode != lastVersionCode) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(instance).edit();
                editor.putInt("LastVersionCode", versionCode);
                editor.commit();
            }

            // 重新打开上次退出时的页面
            if (PreferenceManager.getDefaultSharedPreferences(instance).getBoolean("PREFERENCES_BROWSER_RESTORE_LAST_PAGE", false) && (savedInstanceState != null)) {
                String url = savedInstanceState.getString("EXTRA_SAVED_URL");
                if (url != null) {
                    addTab(false);
                    loadUrl(url, false);
                    isSetCurrent = true;
                }
            }
            if (!isSetCurrent) {
                // With only homeFlipper present, getChildCount() - 1 is 0. The new tab is
                // therefore inserted at index 1 in both tabFlipper and webViews, right after the
                // home page and the placeholder. showHomePage(2) then creates this tab's home-page
                // slot and displays the home page.
                addWebViewTab(false, getTabFlipper().getChildCount() - 1);
                showHomePage(2);
            }
        }

        openIconDatabase();

        applySkin();
        // Login is tried only on the first run and only when no user id is stored. On success, the
        // session id is saved as the user id, the user is marked online and a toast confirms it;
        // cancelling shows a different toast.
        if (PersonalPrefs.isFirstRun(this) && !StringUtils.isNotBlank(PersonalPrefs.getUserId(this))) {
            PersonalPrefs.setFirstRun(this, false);
            try {
                UserSession.login(this, new ExchangeListener() {

                    @Override
                    public void success() {
                        PersonalPrefs.setUserId(MainActivity.this, UserSession.getSessionId());
                        PersonalPrefs.setOnline(MainActivity.this, true);
                        Toast.makeText(MainActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void cancle() {
                        Toast.makeText(MainActivity.this, "登录取消", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Every other start resumes the session with the stored user id.
            UserSession.syncSession(PersonalPrefs.getUserId(this), null);
        }
    }

    /**
     * Open the icon database.
     */
    private void openIconDatabase() {
        // The icon store lives in the app-private "icons" directory. onDestroy closes the same
        // singleton, and onPageFinished asks it to keep each finished page's icon.
        WebIconDatabase.getInstance().open(getDir("icons", MODE_PRIVATE).getPath());
    }

    /**
     * Runs once per install. It copies the addlinklist.xml asset into internal storage, where the
     * site picker reads it. The first-run flag is cleared before the copy, so a copy that throws
     * is not tried again on the next start.
     */
    private void seedDefaultData() {
        if (StorageUtils.isFirstRun(getApplicationContext()) == true) {
            StorageUtils.setFirstRun(getApplicationContext(), false);
            // WebsiteActivity's list of sites to add
            try {
                com.lorvitec.Book2.utils.StorageUtils.writeFile(this, com.lorvitec.Book2.utils.StorageUtils.readStream(getAssets().open("addlinklist.xml")), "addlinklist.xml");
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.e("XXXXXXXX", "默认数据插入完毕");
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onStart.
        unregisterReceiver(downloadReceiver);
        // Close the database
        WebIconDatabase.getInstance().close();
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PrivacyClearCacheOnExit", false)) {
            // The WebView cache belongs to the whole application, so clearing it through the
            // current view covers every tab.
            currentWebView.clearCache(true);
        }
        EventDispatcher.getInstance().removeListener(this);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(prefsListener);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // onCreate reads this URL back when the "restore last page" preference is on.
        outState.putString("EXTRA_SAVED_URL", currentWebView.getUrl());
        super.onSaveInstanceState(outState);
    }

    /**
     * Sizes the popup to the intrinsic size of the fullscreen drawable. Its only button leaves
     * fullscreen through toggleFullScreen(true), which also dismisses and drops the popup.
     */
    protected void createMorePopup() {
        View morePopupView = getLayoutInflater().inflate(ResourceUtils.getResourceId("layout", "browser_pop_morebutton", appPackage), null, false);
        ImageButton fullScreenButton = (ImageButton) morePopupView.findViewById(ResourceUtils.getResourceId("id", "browser_fullScreen", appPackage));
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleFullScreen(true);
            }
        });
        fullScreenPopup = new PopupWindow(morePopupView, getResources().getDrawable(ResourceUtils.getResourceId("drawable", "browser_fullscreen2", appPackage)).getIntrinsicWidth(),
                getResources().getDrawable(ResourceUtils.getResourceId("drawable", "browser_fullscreen2", appPackage)).getIntrinsicHeight(), true);
        fullScreenPopup.setAnimationStyle(ResourceUtils.getResourceId("style", "browser_AnimationFade", appPackage));
        fullScreenPopup.setOutsideTouchable(true);
        // The popup was built as focusable and is switched to non-focusable here, so key input
        // keeps going to the page while it is shown.
        fullScreenPopup.setFocusable(false);
    }

    /**
     * showMorePopup calls this only when fullScreenPopup is null, so on that path it always
     * creates the popup.
     */
    private void toggleMorePopup() {
        if (fullScreenPopup != null) {
            fullScreenPopup.dismiss();
        } else {
            createMorePopup();
        }
    }

    private void initViews() {
        backgroundLayout = (RelativeLayout) findViewById(ResourceUtils.getResourceId("id", "browser_bg_main", appPackage));
        // The detector gets every touch through dispatchTouchEvent; its SwipeListener turns
        // horizontal flings into tab switches.
        gestureDetector = new GestureDetector(this, new SwipeListener());
        barsEnabled = true;
        webViews = new ArrayList<CustomWebView>();
        // CacheManager keeps the same list object, so tabs added later are visible through it too.
        CacheManager.getInstance().setWebViews(webViews);
        tabFlipper = new ViewFlipper(this);
        topBarLayout = (RelativeLayout) findViewById(ResourceUtils.getResourceId("id", "browser_BarLayout", appPackage));
        topBar = (RelativeLayout) findViewById(ResourceUtils.getResourceId("id", "browser_topbar", appPackage));

        bottomBarLayout = (LinearLayout) findViewById(ResourceUtils.getResourceId("id", "browser_BottomBarLayout", appPackage));
        bottomBar = (LinearLayout) findViewById(ResourceUtils.getResourceId("id", "browser_BottomBar", appPackage));
        // Consuming every touch stops taps in the gaps of the bottom bar from reaching the page
        // underneath.
        bottomBar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        tabFlipper.removeAllViews();
        // The placeholder at index 0 pairs with homeFlipper at tabFlipper child 0. Every web view
        // added later then sits at the same index as its layout.
        webViews.add(new CustomWebView(instance));


        if (switchPrefs == null) {
            switchPrefs = getSharedPreferences("swich", MODE_PRIVATE);
        }
        homePage = new BookBrowserController(this);
        RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Keeps the tab area between the top and bottom bars.
        viewParams.addRule(RelativeLayout.ABOVE, bottomBarLayout.getId());
        viewParams.addRule(RelativeLayout.BELOW, topBarLayout.getId());
        homeFlipper = new ViewFlipper(instance);
        LinearLayout homeLayout = new LinearLayout(instance);
        homeLayout.setOrientation(LinearLayout.VERTICAL);
        homeLayout.addView(createBookmarkGrid());
        // A height of 0 with weight 1 lets the book browser view take whatever height the tile
        // grid leaves.
        homeLayout.addView(homePage.createView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        homeFlipper.addView(homeLayout);
        tabFlipper.addView(homeFlipper);
        tabFlipper.setLayoutParams(viewParams);
        backgroundLayout.addView(tabFlipper);

        String[] from = new String[]{
                "URL_SUGGESTION_TITLE",
                "URL_SUGGESTION_URL"};

        int[] to = new int[]{
                ResourceUtils.getResourceId("id", "browser_AutocompleteTitle", appPackage),
                ResourceUtils.getResourceId("id", "browser_AutocompleteUrl", appPackage)};

        // Maps the two suggestion columns onto the title and URL text views of each drop-down row.
        UrlSuggestionAdapter adapter = new UrlSuggestionAdapter(this,
                ResourceUtils.getResourceId("layout", "browser_url_autocomplete_line", appPackage),
                null,
                from,
                to);
        // When a suggestion is picked, its URL, not its title, is put into the box.
        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            public CharSequence convertToString(Cursor cursor) {
                return cursor.getString(cursor.getColumnIndex("URL_SUGGESTION_URL"));
            }
        });
        // Runs for each filter pass. A null or empty constraint passes null to the query, and any
        // text is passed as the filter. The PREFERENCE_USE_WEAVE flag is also passed to
        // queryBookmarks on both paths.
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence searchConstraint) {
                Cursor cursor = null;
                if ((searchConstraint != null) && (searchConstraint.length() > 0)) {
                    cursor = BrowserProvider.queryBookmarks(getContentResolver(), searchConstraint.toString(), PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("PREFERENCE_USE_WEAVE", false));
                } else {
                    cursor = BrowserProvider.queryBookmarks(getContentResolver(), null, PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("PREFERENCE_USE_WEAVE", false));
                }

                return cursor;
            }
        });
        urlText = (AutoCompleteTextView) findViewById(ResourceUtils.getResourceId("id", "browser_UrlText", appPackage));
        // Suggestions start after one typed character.
        urlText.setThreshold(1);
        urlText.setAdapter(adapter);
        // Enter loads whatever is typed; loadUrl decides whether the text is a URL or a search.
        urlText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    loadUrl(urlText.getText().toString(), false);
                    handled = true;
                }
                return handled;
            }
        });
        // On the first ACTION_DOWN since focus was lost, the bar takes focus, selects all and
        // shows the keyboard, and the count becomes 1. While the count is 1, every touch event is
        // consumed, so the widget cannot move the cursor and drop the selection. A second
        // ACTION_DOWN raises the count to 2 and returns false, and from then on touches reach the
        // widget normally. Losing focus resets the count to 0.
        urlText.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (v.getId() == ResourceUtils.getResourceId("id", "browser_UrlText", appPackage)) {
                            if (urlTouchCount == 0) {
                                urlText.requestFocus();
                                selectUrlText();
                                showKeyboard();
                                urlTouchCount++;
                                break;
                            } else {
                                // Later touch-downs return unhandled at once so that normal
                                // editing, such as placing the cursor, works.
                                urlTouchCount++;
                                return handled;
                            }
                        }
                        break;
                    default:
                        break;
                }

                if (urlTouchCount == 1) {
                    handled = true;
                }
                return handled;
            }
        });
        urlText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        // Any change to the text refreshes the toolbar. refreshNavigation detaches this watcher
        // while it writes the bar itself.
        urlWatcher = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                updateToolbar();
            }
        };
        urlText.addTextChangedListener(urlWatcher);
        // On a web tab, gaining focus replaces the shown title with the page URL for editing. On
        // the home page the bar is left as it is. Losing focus resets urlTouchCount, so the next
        // touch selects all again.
        urlText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (tabFlipper.getDisplayedChild() != tabFlipper.indexOfChild(homeFlipper)) {
                        urlText.setText(currentWebView.getUrl());
                        urlChanged = true;
                    }
                } else {
                    urlTouchCount = 0;
                }
            }
        });
        urlText.setCompoundDrawablePadding(5);

        bookmarkButton = (ImageView) findViewById(ResourceUtils.getResourceId("id", "browser_bookmarkBtn", appPackage));
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openBookmarksHistory();
            }
        });

        voiceButton = (ImageView) findViewById(ResourceUtils.getResourceId("id", "browser_voiceBtn", appPackage));
        // Voice input starts on touch-down. Every event is consumed, so no click follows.
        voiceButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        MainActivity.instance.startVoiceInput();
                        break;

                    default:
                        break;
                }
                return true;
            }
        });
        progressBar = (ProgressBar) findViewById(ResourceUtils.getResourceId("id", "browser_WebViewProgress", appPackage));
        // A range of 100 matches WebView progress, which runs from 0 to 100.
        progressBar.setMax(100);

        // This second bar stands in for progressBar while the current tab is in fullscreen mode;
        // it starts hidden.
        fullScreenProgress = (ProgressBar) findViewById(ResourceUtils.getResourceId("id", "browser_WebViewProgress2", appPackage));
        fullScreenProgress.setVisibility(View.GONE);
        fullScreenProgress.setMax(100);

        previousButton = (ImageButton) findViewById(ResourceUtils.getResourceId("id", "browser_PreviousBtn", appPackage));
        previousButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps while disabled are ignored. backEnabled is refreshed from canGoBack on
                // navigation.
                if (backEnabled) {
                    goBack();
                }
            }
        });

        nextButton = (ImageButton) findViewById(ResourceUtils.getResourceId("id", "browser_NextBtn", appPackage));
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (forwardEnabled) {
                    goForward();
                }
            }
        });

        final RelativeLayout firstLayout = (RelativeLayout) findViewById(ResourceUtils.getResourceId("id", "browser_MainPageLayout", appPackage));
        mainPageButton = (ImageButton) findViewById(ResourceUtils.getResourceId("id", "browser_MainPageBtn", appPackage));
        // showHomePage(0) resets this tab to the configured default home page and then stores the
        // displayed home child in currentMenuIndex.
        mainPageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentMenuIndex = 0;
                showHomePage(0);
            }
        });

        // Passes at least 1: an empty window list reports 1, otherwise the list size.
        if (AppConfig.windowList.size() == 0) {
            onPageIndexChanged(AppConfig.windowList.size() + 1);
        } else {
            onPageIndexChanged(AppConfig.windowList.size());
        }

        // The weight sum follows the number of visible slots in the bottom bar: 4 with the home
        // button hidden, 5 with it shown.
        if (!AppConfig.showHomeButton) {
            bottomBar.setWeightSum(4);
            firstLayout.setVisibility(View.GONE);
        } else {
            bottomBar.setWeightSum(5);
            firstLayout.setVisibility(View.VISIBLE);
        }

        screenButton = (ImageButton) findViewById(ResourceUtils.getResourceId("id", "browser_ScreenBtn", appPackage));

        menuInflater = LayoutInflater.from(this);
        // The custom menu is built once and reused by showMenu from the settings button and the
        // system menu key.
        menuView = menuInflater.inflate(ResourceUtils.getResourceId("layout", "browser_menu", appPackage), null);
        menuTopPart = (LinearLayout) menuView.findViewById(ResourceUtils.getResourceId("id", "browser_menu_toppart", appPackage));
        menuPopup = new PopupWindow(menuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // A background drawable is set because PopupWindow only dismisses on outside touches and
        // the back key when it has one.
        menuPopup.setBackgroundDrawable(new BitmapDrawable());
        menuPopup.setFocusable(true);
        menuPopup.setOutsideTouchable(true);
        menuPopup.update();
        menuView.setFocusableInTouchMode(true);
        // The menu key toggles the popup closed while it has focus.
        menuView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                    menuPopup.dismiss();
                    handled = true;
                }
                return handled;
            }
        });

        settingsButton = (ImageButton) findViewById(ResourceUtils.getResourceId("id", "browser_SettingBtn", appPackage));
        // The menu opens on touch-down, and only if it is not already showing. Every event is
        // consumed.
        settingsButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!menuPopup.isShowing()) {
                            showMenu();
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        menuBookmark = (LinearLayout) menuView.findViewById(ResourceUtils.getResourceId("id", "browser_menu_bookmark", appPackage));
        menuBookmark.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menuPopup.dismiss();
                openBookmarkList();
            }
        });

        menuDownload = (LinearLayout) menuView.findViewById(ResourceUtils.getResourceId("id", "browser_menu_download", appPackage));
        menuDownload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menuPopup.dismiss();
                openDownloads();
            }
        });
        menuBookmarkAdd = (LinearLayout) menuView.findViewById(ResourceUtils.getResourceId("id", "browser_menu_bmadd", appPackage));
        menuBookmarkAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menuPopup.dismiss();
                openAddBookmark();
            }
        });

        menuHistory = (LinearLayout) menuView.findViewById(ResourceUtils.getResourceId("id", "browser_menu_history", appPackage));
        menuHistory.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menuPopup.dismiss();
                openHistoryList();
            }
        });
        menuSettings = (LinearLayout) menuView.findViewById(ResourceUtils.getResourceId("id", "browser_menu_setting", appPackage));
        menuSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menuPopup.dismiss();
                openSettings();
            }
        });

        menuSkin = (LinearLayout) menuView.findViewById(ResourceUtils.getResourceId("id", "browser_menu_skin", appPackage));
        menuSkin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menuPopup.dismiss();
                openSkinChooser();
            }
        });

        // Each menu entry dismisses the popup before acting, so the popup is not left over the
        // activity that opens.
        menuUpdate = (LinearLayout) menuView.findViewById(ResourceUtils.getResourceId("id", "browser_menu_update", appPackage));
        menuUpdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menuPopup.dismiss();
                (new UpdateCheckTask(instance, false)).execute(new Context[]{instance});
            }
        });

        menuRefresh = (LinearLayout) menuView.findViewById(ResourceUtils.getResourceId("id", "browser_menu_refresh", appPackage));
        menuRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menuPopup.dismiss();
                currentWebView.reload();
            }
        });

        menuExit = (LinearLayout) menuView.findViewById(ResourceUtils.getResourceId("id", "browser_menu_exit", appPackage));
        // Exit unbinds the download service, deletes the WebView cache files and databases, resets
        // tab state and finishes. This is the same sequence confirmExit runs.
        menuExit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menuPopup.dismiss();
                // 关闭下载任务、下载线程池
                releaseDownloadManager();

                // 清除缓存
                clearBrowserData();

                finish();
            }
        });
    }

    /**
     * The home page's link tiles; the last one, "add", opens WebsiteActivity (request 4), whose
     * picks onActivityResult puts before it. Both tile lists end with "add", as saveLinkLists needs.
     * The tiles saved last time come first.
     */
    private BookmarkGrid createBookmarkGrid() {
        // Tiles saved by saveLinkLists are read from the internal linklist.xml. A missing file
        // raises IOException, and the grid then starts with only the add tile.
        try {
            ArrayList<DownloadEntry> saved = LinkParser.parseLinks(openFileInput("linklist.xml"));
            for (int i = 0; saved != null && i < saved.size(); i++) {
                bookmarkItems.add(saved.get(i));
                // Each saved tile is also cached by URL in BrowserConfig.cachedItems, which
                // onActivityResult fills the same way for new picks.
                BrowserConfig.cachedItems.put(saved.get(i).getUrl(), saved.get(i));
            }
        } catch (IOException e) {
            // nothing saved yet
        }
        // The add tile is appended to the speed-dial list here as well. saveLinkLists and
        // onActivityResult expect both lists to end with it.
        bookmarkItems.add(new DownloadEntry("add", "add", "添加"));
        speedDialItems.add(new DownloadEntry("add", "add", "添加"));
        bookmarkGrid = new BookmarkGrid(this);
        // Five tiles per row.
        bookmarkGrid.setNumColumns(5);
        bookmarkGrid.setAdapter(new BookItemAdapter(this, bookmarkItems));
        bookmarkGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Because the add tile is always last, the last position starts the site picker
                // and every other position loads its tile's URL.
                if (position == bookmarkItems.size() - 1) {
                    startActivityForResult(new Intent(MainActivity.this, WebsiteActivity.class), 4);
                } else {
                    loadUrl(bookmarkItems.get(position).getUrl(), false);
                }
            }
        });
        return bookmarkGrid;
    }

    protected void selectUrlText() {
        urlText.selectAll();
    }

    public boolean onGestureTouch(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onPageIndexChanged(int count) {
    }

    /**
     * The item is recorded in the download database before the service is told about its URL.
     */
    public void startDownload(DownloadItem entryInfo) {
        downloadDatabase.insert(entryInfo);
        DownloadServiceManager.sendCommand(entryInfo.getUrl());
    }

    public ViewFlipper getTabFlipper() {
        return tabFlipper;
    }

    public void setCurrentWebView(CustomWebView webView) { // 设置当前显示的webview
        this.currentWebView = webView;
    }

    private void registerPrefsListener() {
        // Only a change to the bookmarks-database setting is acted on; it switches
        // BrowserProvider's database type at once.
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals("PREFERENCE_BOOKMARKS_DATABASE")) {
                    loadBookmarksDatabase();
                }
            }
        };
        PreferenceManager.getDefaultSharedPreferences(MainActivity.this).registerOnSharedPreferenceChangeListener(prefsListener);
    }

    /**
     * Re-reads the tab-switch setting, then refreshes every web view, the index-0 placeholder
     * included.
     */
    public void refreshWebViews() {
        loadSwitchTabMethod();
        for (CustomWebView webView : webViews) {
            webView.refresh();
        }
    }

    /**
     * "buttons", "fling" and "both" map to their enum values. Any other text falls back to
     * BUTTONS, which turns off fling switching in SwipeListener.
     */
    private void loadSwitchTabMethod() {
        String method = PreferenceManager.getDefaultSharedPreferences(this).getString("GeneralSwitchTabMethod", "buttons");
        if (method.equals("buttons")) {
            tabSwitchMethod = TabSwitchMethod.BUTTONS;
        } else if (method.equals("fling")) {
            tabSwitchMethod = TabSwitchMethod.FLING;
        } else if (method.equals("both")) {
            tabSwitchMethod = TabSwitchMethod.BOTH;
        } else {
            tabSwitchMethod = TabSwitchMethod.BUTTONS;
        }
    }

    /**
     * "STOCK" and "INTERNAL" select the provider database; any other value leaves the current type
     * unchanged.
     */
    private void loadBookmarksDatabase() {
        String type = PreferenceManager.getDefaultSharedPreferences(this).getString("PREFERENCE_BOOKMARKS_DATABASE", "INTERNAL");
        if (type.equals("STOCK")) {
            BrowserProvider.setDatabaseType(BrowserProvider.DatabaseType.STOCK);
        } else if (type.equals("INTERNAL")) {
            BrowserProvider.setDatabaseType(BrowserProvider.DatabaseType.INTERNAL);
        }
    }

    // show 为 true 时退出全屏
    private void setFullScreen(boolean show) {
        // Passing 0 under the fullscreen mask clears that flag; the other branch sets it.
        if (show) {
            getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Shows the "leave fullscreen" popup at the bottom-right of the tab area, and only when none
     * exists yet.
     */
    private void showMorePopup() {
        if (fullScreenPopup == null) {
            toggleMorePopup();
            fullScreenPopup.showAtLocation(tabFlipper, Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
        }
    }

    /**
     * Wires the client, chrome client, context menu and download listener onto whatever view is
     * currently in currentWebView. Callers assign the new view first: addWebViewTab and
     * resetTabHandler both inflate the view and then call this.
     */
    private void setupWebView() {
        currentWebView.setWebViewClient(new CustomWebViewClient(this));
        currentWebView.setFocusable(true);
        currentWebView.requestFocus();
        currentWebView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        // The context menu carries the hit target's URL in an EXTRA_ID_URL intent extra.
        // onContextItemSelected reads it back by item id: 11 open, 12 open in new tab, 13
        // download, 14 copy, 16 share. Id 15 carries a ready mailto intent instead.
        currentWebView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                WebView.HitTestResult result = ((WebView) view).getHitTestResult();
                int type = result.getType();
                // All four anchor hit types, plain and image links, get the link menu.
                if ((type == WebView.HitTestResult.ANCHOR_TYPE) || (type == WebView.HitTestResult.IMAGE_ANCHOR_TYPE) || (type == WebView.HitTestResult.SRC_ANCHOR_TYPE) || (type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_ID_URL", result.getExtra());
                    menu.add(0, 11, 0, ResourceUtils.getResourceId("string", "browser_Main_MenuOpen", appPackage)).setIntent(intent);
                    menu.add(0, 12, 0, ResourceUtils.getResourceId("string", "browser_Main_MenuOpenNewTab", appPackage)).setIntent(intent);
                    menu.add(0, 14, 0, ResourceUtils.getResourceId("string", "browser_Main_MenuCopyLinkUrl", appPackage)).setIntent(intent);
                    menu.add(0, 13, 0, ResourceUtils.getResourceId("string", "browser_Main_MenuDownload", appPackage)).setIntent(intent);
                    menu.add(0, 16, 0, ResourceUtils.getResourceId("string", "browser_Main_MenuShareLinkUrl", appPackage)).setIntent(intent);
                    menu.setHeaderTitle(result.getExtra());
                } else if (type == WebView.HitTestResult.IMAGE_TYPE) {
                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_ID_URL", result.getExtra());
                    // Images get the same ids as links, so the view, copy, download and share
                    // actions share one handler.
                    menu.add(0, 11, 0, ResourceUtils.getResourceId("string", "browser_Main_MenuViewImage", appPackage)).setIntent(intent);
                    menu.add(0, 14, 0, ResourceUtils.getResourceId("string", "browser_Main_MenuCopyImageUrl", appPackage)).setIntent(intent);
                    menu.add(0, 13, 0, ResourceUtils.getResourceId("string", "browser_Main_MenuDownloadImage", appPackage)).setIntent(intent);
                    menu.add(0, 16, 0, ResourceUtils.getResourceId("string", "browser_Main_MenuShareImageUrl", appPackage)).setIntent(intent);
                    menu.setHeaderTitle(result.getExtra());
                } else if (type == WebView.HitTestResult.EMAIL_TYPE) {
                    Intent email = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + result.getExtra()));
                    // the menu starts it from the window's context, which is not this activity
                    email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    menu.add(0, 15, 0, ResourceUtils.getResourceId("string", "browser_Main_MenuSendEmail", appPackage)).setIntent(email);
                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_ID_URL", result.getExtra());
                    menu.add(0, 14, 0, ResourceUtils.getResourceId("string", "browser_Main_MenuCopyEmailUrl", appPackage)).setIntent(intent);
                    menu.add(0, 16, 0, ResourceUtils.getResourceId("string", "browser_Main_MenuShareEmailUrl", appPackage)).setIntent(intent);
                    menu.setHeaderTitle(result.getExtra());
                }
            }
        });

        // Created lazily, once, and kept for all tabs.
        if (random == null) {
            random = new Random();
        }
        // Downloads found by the page go through addDownload, which takes its title from the URL
        // alone.
        currentWebView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                addDownload(url, userAgent, contentDisposition, mimetype, contentLength);
            }
        });

        final MainActivity mainActivity = this;
        currentWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public Bitmap getDefaultVideoPoster() {
                // The poster bitmap is decoded on first request and then reused for all videos.
                if (defaultVideoPoster == null) {
                    defaultVideoPoster = BitmapFactory.decodeResource(MainActivity.this.getResources(), ResourceUtils.getResourceId("drawable", "browser_default_video_poster", appPackage));
                }
                return defaultVideoPoster;
            }

            @Override
            public View getVideoLoadingProgressView() {
                if (videoLoadingView == null) {
                    LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                    videoLoadingView = inflater.inflate(ResourceUtils.getResourceId("layout", "browser_video_loading_progress", appPackage), null);
                }
                return videoLoadingView;
            }

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                showCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                hideCustomView();
            }

            // The reporting view stores its own progress. The bars, though, show currentWebView's
            // progress: the fullscreen bar when the current tab's fullscreen flag is set, the
            // normal bar otherwise. The bar is visible only strictly between 0 and 100: at 45 it
            // shows 45, while at 0 or 100 it is hidden.
            public void onProgressChanged(WebView view, int progress) {
                CustomWebView webView = (CustomWebView) view;
                webView.updateProgress(progress);
                if (AppConfig.fullScreenTabs[AppConfig.currentTab] == true) {
                    progressBar.setVisibility(View.GONE);
                    if ((currentWebView.getProgress() > 0) && (currentWebView.getProgress() < 100)) {
                        fullScreenProgress.setVisibility(View.VISIBLE);
                    } else {
                        fullScreenProgress.setVisibility(View.GONE);
                    }
                    fullScreenProgress.setProgress(currentWebView.getProgress());
                } else {
                    fullScreenProgress.setVisibility(View.GONE);
                    if ((currentWebView.getProgress() > 0) && (currentWebView.getProgress() < 100)) {
                        progressBar.setVisibility(View.VISIBLE);
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                    progressBar.setProgress(currentWebView.getProgress());
                }
            }

            public void onReceivedIcon(WebView view, Bitmap icon) {
                // Favicons are stored on a new thread so the UI thread does no storage work.
                Thread faviconThread = new Thread(new FaviconSaver(MainActivity.this, view.getUrl(), view.getOriginalUrl(), icon));
                faviconThread.start();

                super.onReceivedIcon(view, icon);
            }

            // A page's request for a new window opens a tab right after the displayed one;
            // addWebViewTab makes it the current view. That view is handed back through the
            // transport, and sending the message completes the request.
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;

                addWebViewTab(false, tabFlipper.getDisplayedChild());
                transport.setWebView(currentWebView);
                resultMsg.sendToTarget();

                return true;
            }

            public void onReceivedTitle(WebView view, String title) {
                // The activity title becomes the app-name format filled with the page title, and
                // the visit is written to history.
                setTitle(String.format(getResources().getString(ResourceUtils.getResourceId("string", "browser_ApplicationNameUrl", appPackage)), title));
                saveHistory(title, currentWebView.getUrl(), currentWebView.getOriginalUrl());

                super.onReceivedTitle(view, title);
            }

            // The dialog cannot be cancelled, so it closes only through OK, which confirms the
            // JsResult the page is waiting on.
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(mainActivity).setTitle(ResourceUtils.getResourceId("string", "browser_Commons_JavaScriptDialog", appPackage)).setMessage(message).setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setCancelable(false).create().show();

                return true;
            }

            // OK confirms and Cancel cancels the page's pending confirm().
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(MainActivity.this).setTitle(ResourceUtils.getResourceId("string", "browser_Commons_JavaScriptDialog", appPackage)).setMessage(message).setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                }).create().show();

                return true;
            }

            // The prompt shows the page's message and default value. OK returns the edited text,
            // and both Cancel and dismissing the dialog cancel the result.
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                LayoutInflater factory = LayoutInflater.from(MainActivity.this);
                final View promptView = factory.inflate(ResourceUtils.getResourceId("layout", "browser_javascript_prompt_dialog", appPackage), null);
                TextView promptMessage = (TextView) promptView.findViewById(ResourceUtils.getResourceId("id", "browser_JavaScriptPromptMessage", appPackage));
                promptMessage.setText(message);
                EditText promptInput = (EditText) promptView.findViewById(ResourceUtils.getResourceId("id", "browser_JavaScriptPromptInput", appPackage));
                promptInput.setText(defaultValue);

                new AlertDialog.Builder(MainActivity.this).setTitle(ResourceUtils.getResourceId("string", "browser_Commons_JavaScriptDialog", appPackage)).setView(promptView).setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String value = ((EditText) promptView.findViewById(ResourceUtils.getResourceId("id", "browser_JavaScriptPromptInput", appPackage))).getText().toString();
                        result.confirm(value);
                    }
                }).setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                }).setOnCancelListener(new AlertDialog.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                }).show();

                return true;
            }
        });
    }

    public void addDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Toast.makeText(this, "已添加到下载列表", Toast.LENGTH_LONG).show();
        DownloadItem item = new DownloadItem();
        item.setUrl(url);
        if (url.contains("/")
                && (url.lastIndexOf("/") < url.length() - 1)) {
            item.setTitle(url.substring(url.lastIndexOf("/") + 1));
        } else {
            item.setTitle(url);
        }
        startDownload(item);
    }

    /**
     * Adds a tab at the end of both tabFlipper and webViews.
     */
    private void addTab(boolean manualAdd) {
        addWebViewTab(manualAdd, -1);
    }

    // 读取 app_config.xml 中的 appid 和 maxinstall
    private void loadAppConfig() {
        // Keys missing from the assets file read as "". If the file cannot be opened or parsed,
        // the values stay unset and only a stack trace is printed.
        try {
            InputStream is = getResources().getAssets().open("app_config.xml");
            String[] appInfo = new String[]{"appid", "maxinstall"};
            try {
                appInfo = readProperties(is, appInfo);
                // appid goes into both AppConfig.currentUrl and StatisticsReporter.gameId;
                // maxinstall becomes extraInfo.
                AppConfig.currentUrl = StatisticsReporter.gameId = appInfo[0];
                StatisticsReporter.extraInfo = appInfo[1];
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces each key in the array with its value, in place, and returns the same array:
     * {"appid","maxinstall"} comes back holding the two values. The stream is closed only when
     * loadFromXML succeeds.
     */
    public String[] readProperties(InputStream is, String[] appInfo) throws Exception {
        Properties pros = new Properties();
        pros.loadFromXML(is);
        for (int i = 0; i < appInfo.length; i++) {
            appInfo[i] = pros.getProperty(appInfo[i], "");
        }
        is.close();
        return appInfo;
    }

    /**
     * Inflates a tab layout, makes its web view current and configures it. With previousChild -1
     * the tab goes at the end; otherwise it goes right after previousChild, so previousChild 2
     * puts it at index 3 in both tabFlipper and webViews. The new tab is then displayed.
     */
    public void addWebViewTab(boolean manualAdd, int previousChild) {
        newTabLayout = (RelativeLayout) layoutInflater.inflate(ResourceUtils.getResourceId("layout", "browser_webview", appPackage), tabFlipper, false);
        currentWebView = (CustomWebView) newTabLayout.findViewById(ResourceUtils.getResourceId("id", "browser_webview", appPackage));
        setupWebView();

        synchronized (tabFlipper) {
            // Both inserts happen inside one lock on tabFlipper, the same lock resetTabHandler
            // takes when it swaps a tab, which keeps the two lists aligned.
            if (previousChild != -1) {
                webViews.add(previousChild + 1, currentWebView);
                tabFlipper.addView(newTabLayout, previousChild + 1);
            } else {
                webViews.add(currentWebView);
                tabFlipper.addView(newTabLayout);
            }

            tabFlipper.setDisplayedChild(tabFlipper.indexOfChild(newTabLayout));
        }
        // Clearing focus lets the URL-bar focus handler reset urlTouchCount.
        urlText.clearFocus();
    }

    public CustomWebView getCurrentWebView() {
        return currentWebView;
    }

    private void beforeFullScreenToggle() {
        if (menuPopup != null && menuPopup.isShowing()) {
            menuPopup.dismiss();
        }
        hideKeyboard();
    }

    /**
     * true leaves fullscreen: it drops the popup, clears the window flags, slides both bars back
     * in and clears the tab's flag. false does the reverse. The per-tab flag decides which
     * progress bar onProgressChanged and updateToolbar use.
     */
    private void toggleFullScreen(boolean fromPopup) {
        beforeFullScreenToggle();
        if (fromPopup) {
            fullScreenPopup.dismiss();
            fullScreenPopup = null;
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            // Clearing FLAG_FULLSCREEN through the attributes brings the status bar back; removing
            // FLAG_LAYOUT_NO_LIMITS keeps content out from under it.
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            topBarLayout.startAnimation(AnimationFactory.getInstance().getTopBarShowAnimation());
            bottomBarLayout.startAnimation(AnimationFactory.getInstance().getBottomBarShowAnimation());
            topBarLayout.setVisibility(View.VISIBLE);
            bottomBarLayout.setVisibility(View.VISIBLE);
            AppConfig.fullScreenTabs[AppConfig.currentTab] = false;
        } else {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            topBarLayout.startAnimation(AnimationFactory.getInstance().getTopBarHideAnimation());
            bottomBarLayout.startAnimation(AnimationFactory.getInstance().getBottomBarHideAnimation());
            topBarLayout.setVisibility(View.GONE);
            bottomBarLayout.setVisibility(View.GONE);

            AppConfig.fullScreenTabs[AppConfig.currentTab] = true;
        }
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(urlText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(urlText.getWindowToken(), 0);
    }

    /**
     * Only one auto-hide timer runs at a time: the old one is cancelled before a new one starts on
     * its own thread.
     */
    private void restartBarsTimer() {
        if (barsTimer != null) {
            barsTimer.cancel();
        }
        // The duration preference is stored as text, so it must hold an integer for parseInt. Zero
        // or a negative value falls back to 3000 ms.
        int duration = Integer.parseInt(CacheManager.getInstance().getPreferences().getString("GeneralBarsDuration", "3000"));
        if (duration <= 0) {
            duration = 3000;
        }
        barsTimer = new AutoHideBarsTask(this, duration);
        (new Thread(barsTimer)).start();
    }

    @Override
    public void performAction() {
        if (barsEnabled && !urlText.hasFocus() && !suppressBars) {
            currentWebView.isLoading();
        }
        // Clearing the field means the next restartBarsTimer has nothing to cancel.
        barsTimer = null;
    }

    /**
     * Pages with no URL are not recorded; the others are written on a separate thread.
     */
    private void saveHistory(String title, String url, String originalUrl) {
        if (url != null && url.length() > 0) {
            Thread historyThread = new Thread(new HistoryRecorder(MainActivity.this, title, url, originalUrl));
            historyThread.start();
        }
    }

    /**
     * Unbinds only when onResume managed to bind.
     */
    private void releaseDownloadManager() {
        if (downloadRegistration != null) {
            DownloadServiceManager.unbindService(downloadRegistration);
        }
    }

    public void setUrlText(String url) {
        urlText.setText(url);
    }

    /**
     * Both bars and the menu's top part are shown again because showHomePage hides them. A null or
     * empty url does nothing beyond that. Otherwise valid URLs are fixed up and other text becomes
     * a search or URL through UrlUtils. The result is loaded into the current web tab and
     * displayed.
     */
    public void loadUrl(String url, boolean fromExternal) {
        menuTopPart.setVisibility(View.VISIBLE);
        homePage.refreshPage();
        bottomBarLayout.setVisibility(View.VISIBLE);
        topBarLayout.setVisibility(View.VISIBLE);
        if (url != null && url.length() > 0) {
            if (UrlUtils.isValidUrl(url)) {
                url = UrlUtils.fixUrl(url);
            } else {
                url = UrlUtils.toSearchOrUrl(this, url);
            }
            // The prefix check keeps an already wrapped URL from being wrapped a second time when
            // UrlUtils asks for the proxy.
            if (!(url.startsWith("http://www.google.com/gwt/x?u=")) && UrlUtils.needsGoogleProxy(this, url)) {
                url = String.format("http://www.google.com/gwt/x?u=%s", url);
            }
            // If the current view is the index-0 placeholder, or is not in the list at all (-1),
            // the tab for AppConfig.currentTab is used instead. Tab 0 maps to webViews index 1,
            // which is also its tabFlipper child.
            if (webViews.indexOf(getCurrentWebView()) < 1) {
                setCurrentWebView(webViews.get(AppConfig.currentTab + 1));
            }
            // Works because each web view's index in webViews equals its child index in
            // tabFlipper.
            tabFlipper.setDisplayedChild(webViews.indexOf(getCurrentWebView()));

            setUrlText(url);
            setPageUrl(url);
            currentWebView.loadUrl(url);
            // showHomePage stores home pages 1-based, so 0 marks this tab as showing a web page.
            // An empty list gets its first slot added; otherwise the current slot is overwritten.
            if (AppConfig.tabHomePages.size() == 0) {
                AppConfig.tabHomePages.add(AppConfig.currentTab, 0);
            } else {
                AppConfig.tabHomePages.set(AppConfig.currentTab, 0);
            }

            // On a web page the screen button enters fullscreen and shows the popup for leaving
            // it; showHomePage switches it back to the user-centre action.
            screenButton.setImageResource(ResourceUtils.getResourceId("drawable", "browser_fullscreen", appPackage));
            screenButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showMorePopup();
                    toggleFullScreen(false);
                }
            });

            // The back key reads this flag. A tab opened from outside, with no home button shown,
            // offers to exit instead of going to the home page.
            AppConfig.openedFromOutside[AppConfig.currentTab] = fromExternal;
        }
    }

    public void setHttpAuth(final String host, final String realm, final String name, final String password) {
        currentWebView.setHttpAuthUsernamePassword(host, realm, name, password);
    }

    /**
     * A null or empty name gives false, and so does an unknown package, whose
     * NameNotFoundException is swallowed.
     */
    public boolean isPackageInstalled(Context context, String packageName) {
        boolean installed = false;
        if ((packageName != null) && !"".equals(packageName)) {
            try {
                context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return installed;
    }

    private void startVoiceSearch() {
        if (getPackageManager().queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() != 0) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "请说出要搜的单词");
            // Request code 1000 brings the recognised phrases back to onActivityResult, which
            // lists them for the user to pick.
            startActivityForResult(intent, 1000);
        } else {
            Toast.makeText(MainActivity.this, "当前语音识别设备不可用...", 5).show();
        }
    }

    /**
     * 启动语音识别
     **/
    public void startVoiceInput() {
        // Without the voice search package, the user is offered a download of a speech engine,
        // loaded as a page; otherwise recognition starts.
        if (!isPackageInstalled(MainActivity.this, "com.google.android.voicesearch")) {
            promptVoiceDownload();
        } else {
            startVoiceSearch();
        }
    }

    private void promptVoiceDownload() {
        new AlertDialog.Builder(MainActivity.this).setMessage("下载语音识别引擎？").setPositiveButton("确定", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                loadUrl("http://voice.example/engine/voice.apk", false);
            }
        }).setNegativeButton("取消", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Only download-finished events are handled. A result with no error shows the finished
     * message, and any error text is put into the error message.
     */
    @Override
    public void onEvent(String event, final Object data) {
        if (event.equals("EVT_DOWNLOAD_ON_FINISHED")) {
            DownloadResult result = (DownloadResult) data;

            if (result.getError() == null) {
                Toast.makeText(this, getString(ResourceUtils.getResourceId("string", "browser_Main_DownloadFinishedMsg", appPackage)), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(ResourceUtils.getResourceId("string", "browser_Main_DownloadErrorMsg", appPackage), result.getError()), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void setCurrentMenuIndex(int currentMenuIndex) {
        this.currentMenuIndex = currentMenuIndex;
    }

    /**
     * The null checks let this run before either grid has been built.
     */
    private void refreshBookmarkGrids(int resId) {
        if (bookmarkGrid != null) {
            bookmarkGrid.refresh();
        }

        if (speedDialGrid != null) {
            speedDialGrid.refresh();
        }
    }

    /**
     * Only skins of type "internal" are applied. Their drawables are found by name, so skin "blue"
     * needs browser_bg_mainpage_blue. Every skin other than "default" shares the "other" bar
     * backgrounds.
     */
    private void applySkin() {
        String skinName = PreferenceManager.getDefaultSharedPreferences(this).getString("SkinName", "default");
        String skinType = PreferenceManager.getDefaultSharedPreferences(this).getString("SkinType", "internal");
        if (skinType.equals("internal")) {
            backgroundLayout.setBackgroundResource(ResourceUtils.getResourceId("drawable", "browser_bg_mainpage_" + skinName, appPackage));
            if (skinName.equals("default")) {
                topBarLayout.setBackgroundResource(ResourceUtils.getResourceId("drawable", "browser_tb_background_topbar_default", appPackage));
                bottomBarLayout.setBackgroundResource(ResourceUtils.getResourceId("drawable", "browser_tb_background_bottom_default", appPackage));
            } else {
                topBarLayout.setBackgroundResource(ResourceUtils.getResourceId("drawable", "browser_tb_background_topbar_other", appPackage));
                bottomBarLayout.setBackgroundResource(ResourceUtils.getResourceId("drawable", "browser_tb_background_bottom_other", appPackage));
            }
            refreshBookmarkGrids(ResourceUtils.getResourceId("drawable", "browser_bg_cubes_" + skinName, appPackage));
        }
    }

    /**
     * Each touch goes to the gesture detector first. Its result is ignored, so normal dispatch
     * still happens and flings do not block taps.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        onGestureTouch(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Only items that carry an intent are handled here; the rest go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        if (item == null || item.getIntent() == null) {
            return super.onContextItemSelected(item);
        }
        Bundle b = item.getIntent().getExtras();

        switch (item.getItemId()) {
            case 11:
                if (b != null) {
                    loadUrl(b.getString("EXTRA_ID_URL"), false);
                }
                handled = true;
                break;
            // Opens the link in a new tab right after the displayed one, which addWebViewTab makes
            // current, so loadUrl loads into it.
            case 12:
                if (b != null) {
                    addWebViewTab(false, tabFlipper.getDisplayedChild());
                    loadUrl(b.getString("EXTRA_ID_URL"), false);
                }
                handled = true;
                break;
            case 13:
                if (b != null) {
                    addDownload(b.getString("EXTRA_ID_URL"), null, null, null, 0);
                }
                handled = true;
                break;
            case 14:
                if (b != null) {
                    ResourceUtils.copyToClipboard(this, b.getString("EXTRA_ID_URL"), getString(ResourceUtils.getResourceId("string", "browser_Commons_UrlCopyToastMessage", appPackage)));
                }
                handled = true;
                break;
            case 16:
                if (b != null) {
                    ResourceUtils.shareUrl(this, "", b.getString("EXTRA_ID_URL"));
                }
                handled = true;
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * A long press on back is consumed so it does nothing.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                handled = true;
                break;
            default:
                handled = super.onKeyLongPress(keyCode, event);
                break;
        }

        return handled;
    }

    /**
     * The back key is acted on at key-up.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // A back key-up arriving while paused, or less than 200 ms after onResume, is left
                // unhandled. A key released on the previous screen therefore does not also act
                // here: resume at t and release at t+150 ms passes it on.
                if (!paused && (System.currentTimeMillis() - lastResumeTime) >= 200) {
                    // hide the custom view if visible
                    if (customView != null) {
                        hideCustomView();
                    }
                    // On the home page, back first goes to the book browser controller; only when
                    // that does not handle it is the exit dialog shown.
                    if (tabFlipper.getDisplayedChild() == tabFlipper.indexOfChild(homeFlipper)) {
                        if (!homePage.handleBack()) {
                            confirmExit();
                        }
                    } else if (currentWebView.canGoBack()) {
                        // On a web tab, page history is walked back before anything else.
                        currentWebView.goBack();
                    } else if (tabFlipper.getDisplayedChild() != tabFlipper.indexOfChild(homeFlipper)) {
                        // When history is exhausted, a tab opened from outside with no home button
                        // offers to exit; any other tab returns to the default home page.
                        if (AppConfig.showHomeButton == false && (AppConfig.openedFromOutside[AppConfig.currentTab] == true)) {
                            confirmExit();
                        } else {
                            showHomePage(0);
                        }
                    } else {
                        confirmExit();
                    }
                } else {
                    handled = false;
                }
                break;
            // Volume keys are passed to the system only in DEFAULT mode. In other modes onKeyDown
            // has already acted, and the key-up is consumed.
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (PreferenceManager.getDefaultSharedPreferences(this).getString("GeneralVolumeKeysBehaviour", "DEFAULT").equals("DEFAULT")) {
                    handled = super.onKeyUp(keyCode, event);
                }
                break;
            // Search key-ups are consumed with no action.
            case KeyEvent.KEYCODE_SEARCH:
                break;
            default:
                handled = super.onKeyUp(keyCode, event);
                break;
        }

        return handled;
    }

    /**
     * Confirming runs the same shutdown as the menu's exit entry, and also refreshes the home page
     * first.
     */
    private void confirmExit() {
        new AlertDialog.Builder(this).
                setMessage("确定退出" + getResources().getString(ResourceUtils.getResourceId("string", "bookbrowser_app_name", appPackage)) + "？").
                setPositiveButton("确定", new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // 关闭下载任务、下载线程池
                        releaseDownloadManager();
                        if (homePage != null) {
                            homePage.refreshPage();
                        }
                        // 清除缓存
                        clearBrowserData();
                        finish();
                    }
                }).
                setNegativeButton("取消", new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Deletes the files directly inside the WebView cache directory, then the directory itself,
     * and then both WebView databases. Tab state is reset last.
     */
    protected void clearBrowserData() {
        File cacheDirectory = android.webkit.CacheManager.getCacheFileBaseDir();
        if (cacheDirectory != null && cacheDirectory.exists() && cacheDirectory.isDirectory()) {
            File[] childFiles = cacheDirectory.listFiles();
            // Only direct children are deleted. File.delete fails on a directory that is not
            // empty, and the result is not checked.
            for (File childFile : childFiles) {
                childFile.delete();
            }
            cacheDirectory.delete();
        }
        deleteDatabase("webview.db");
        deleteDatabase("webviewCache.db");
        // 重置Tab状态
        resetTabState();
    }

    /**
     * Resetting to tab 0 with an empty window list matches a fresh start for the next activity,
     * since both are static.
     */
    private void resetTabState() {
        AppConfig.currentTab = 0;
        AppConfig.windowList.clear();
    }

    /**
     * With any volume-key mode other than DEFAULT, volume up and down act on the page: switch
     * tabs, scroll a page, walk history, or zoom. Any unrecognised mode falls through to zoom.
     * Other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        String action = PreferenceManager.getDefaultSharedPreferences(this).getString("GeneralVolumeKeysBehaviour", "DEFAULT");

        if (!action.equals("DEFAULT")) {
            handled = true;
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (action.equals("SWITCH_TABS")) {
                        showNextTab(false);
                    } else if (action.equals("SCROLL")) {
                        currentWebView.pageUp(false);
                    } else if (action.equals("HISTORY")) {
                        currentWebView.goBack();
                    } else {
                        currentWebView.zoomOut();
                    }
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (action.equals("SWITCH_TABS")) {
                        showPreviousTab(false);
                    } else if (action.equals("SCROLL")) {
                        currentWebView.pageDown(false);
                    } else if (action.equals("HISTORY")) {
                        currentWebView.goForward();
                    } else {
                        currentWebView.zoomIn();
                    }
                    break;
                default:
                    handled = super.onKeyDown(keyCode, event);
                    break;
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * paused and lastResumeTime together gate the back key in onKeyUp.
     */
    private boolean paused;
    private long lastResumeTime;
    /**
     * Index of the home page currently displayed in homeFlipper. onActivityResult uses it to
     * choose which tile list gets the sites picked under request 4.
     */
    private int currentMenuIndex;
    /**
     * Set by onNewIntent; onCreate loads a launch URL only while this is null.
     */
    private Intent newIntent;
    private LayoutInflater menuInflater;
    private View menuView;
    private PopupWindow menuPopup;
    private ImageButton settingsButton;
    private LinearLayout menuTopPart;
    private LinearLayout menuBookmark;
    private LinearLayout menuDownload;
    private LinearLayout menuBookmarkAdd;
    private LinearLayout menuHistory;
    private LinearLayout menuSettings;
    private LinearLayout menuSkin;
    private LinearLayout menuUpdate;
    private LinearLayout menuRefresh;
    private LinearLayout menuExit;
    private AlertDialog speechDialog;
    private ImageButton nextButton;
    private ImageButton previousButton;
    private ImageButton screenButton;
    private boolean backEnabled;
    private boolean forwardEnabled;
    private ImageButton mainPageButton;
    private ImageView bookmarkButton;
    private AutoCompleteTextView urlText;
    private ImageView voiceButton;
    private ProgressBar progressBar;
    private ProgressBar fullScreenProgress;
    private BookmarkGrid bookmarkGrid;
    private BookmarkGrid speedDialGrid;
    private Random random;
    private DownloadDao downloadDatabase;
    ArrayList<Intent> intentList = new ArrayList<Intent>();
    private ArrayList<ArrayList<DownloadEntry>> linkLists = new ArrayList<ArrayList<DownloadEntry>>();
    /**
     * The home grid's tiles, with the add tile always last.
     */
    private ArrayList<DownloadEntry> bookmarkItems = new ArrayList<DownloadEntry>();
    /**
     * Same layout as bookmarkItems: saved links, then the add tile.
     */
    private ArrayList<DownloadEntry> speedDialItems = new ArrayList<DownloadEntry>();
    private boolean linksInitialized = false;
    private String[] gameActivities = {"com.privaria.easyGame.activity.LogoActivity"};
    private String[] newsActivities = {"com.privaria.project.gamenews.ui.GameNewsActivity"};
    private boolean stateFlag = false;

    /**
     * Black backdrop for a page's fullscreen video. It consumes every touch so nothing reaches the
     * page underneath.
     */
    static class BlackFrameLayout extends FrameLayout {
        public BlackFrameLayout(Context context) {
            super(context);
            setBackgroundColor(context.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true; // eat! nom! nom! nom!
        }
    }

    /**
     * BUTTONS turns off fling switching; FLING and BOTH leave it on.
     */
    private static enum TabSwitchMethod {
        BUTTONS, FLING, BOTH
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("status_change");
        // Registered on every start and unregistered in onDestroy.
        registerReceiver(downloadReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Status updates are applied only for URLs present in AppConfig.nameToDownloadMap. Missing
     * extras default to status 3, percent -1 and size 0.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("track_url");
            LogUtils.error(true, "DownReceived", url);
            if (AppConfig.nameToDownloadMap.containsKey(url)) {
                int status = intent.getIntExtra("download_status", 3);
                int progress = intent.getIntExtra("download_percent", -1);
                long fileSize = intent.getLongExtra("download_file_size", 0L);
                // Any status but 4 updates the entry's status, size and percent, and records the
                // status flag. A percent is stored in nameToIdMap only inside 0–100, so the -1
                // default never lands there.
                if (status != 4) {
                    AppConfig.nameToDownloadMap.get(url).setStatus(status);
                    AppConfig.nameToDownloadMap.get(url).setFileSize(fileSize);
                    AppConfig.nameToDownloadMap.get(url).setPercent(progress);
                    if (progress >= 0 && progress <= 100) {
                        AppConfig.nameToIdMap.put(url, progress);
                    }
                    AppConfig.nameToFlagMap.put(url, status);
                    downloadHandler.sendEmptyMessageDelayed(0, 70);
                } else if (status == 4) {
                    // Status 4 is recorded in the flag map as 5, and the entry's own fields are
                    // left as they were.
                    AppConfig.nameToFlagMap.put(url, 5);
                    downloadHandler.sendEmptyMessageDelayed(-1, 70);
                }
            }
        }
    };
    Handler downloadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    // 重建当前标签页的 WebView
    private Handler resetTabHandler = new Handler() {

        // Rebuilds the web view of tab AppConfig.currentTab. It removes child currentTab+1,
        // inflates a fresh layout and puts it in the same slot of both tabFlipper and webViews, so
        // index alignment holds. showHomePage posts this, so it runs after that call has returned.
        @Override
        public void handleMessage(Message msg) {
            // A load still in progress is stopped before the view is discarded.
            if (currentWebView.isLoading()) {
                currentWebView.pauseTimers();
                currentWebView.stopLoading();
            }
            // pauseTimers acts on every WebView in the process, so timers are resumed at once to
            // keep the other tabs running.
            currentWebView.resumeTimers();
            tabFlipper.removeViewAt(AppConfig.currentTab + 1);
            currentWebView = null;
            newTabLayout = null;
            newTabLayout = (RelativeLayout) layoutInflater.inflate(ResourceUtils.getResourceId("layout", "browser_webview", appPackage), tabFlipper, false);
            currentWebView = (CustomWebView) newTabLayout.findViewById(ResourceUtils.getResourceId("id", "browser_webview", appPackage));
            setupWebView();
            synchronized (tabFlipper) {
                Log.d("$$$$$$$$$$$$", "----" + AppConfig.currentTab);
                webViews.set(AppConfig.currentTab + 1, currentWebView);
                tabFlipper.addView(newTabLayout, AppConfig.currentTab + 1);
            }
            urlText.clearFocus();
            super.handleMessage(msg);
        }
    };

    /**
     * Undoes showCustomView: it leaves fullscreen, removes the black container from the decor
     * view, clears both fields and tells the page the view is gone.
     */
    private void hideCustomView() {
        if (customView != null) {
            setFullScreen(true);
            ((FrameLayout) getWindow().getDecorView()).removeView(fullScreenContainer);
            fullScreenContainer = null;
            customView = null;
            customViewCallback.onCustomViewHidden();
        }
    }

    /**
     * Turns a quick horizontal fling into a tab switch.
     */
    private class SwipeListener extends GestureDetector.SimpleOnGestureListener {

        public SwipeListener() {
            super();
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return super.onDoubleTap(event);
        }

        @Override
        public boolean onFling(MotionEvent start, MotionEvent finish, final float xVelocity, final float yVelocity) {
            boolean handled = true;
            // A fling counts only if it lasts at most 1200 ms and moves more than 60 px sideways.
            // Start x 100 and end x 200 within 300 ms is a right swipe, which shows the previous
            // tab. With BUTTONS selected the fling is still consumed but no tab changes.
            if ((finish.getEventTime() - start.getEventTime()) <= 1200) {
                if (finish.getX() > (start.getX() + 60)) {
                    if (tabSwitchMethod != TabSwitchMethod.BUTTONS) {
                        showPreviousTab(true);
                    }
                    return handled;
                }
                // Moving left by more than 60 px shows the next tab.
                if (finish.getX() < (start.getX() - 60)) {
                    System.out.println("going right");
                    if (tabSwitchMethod != TabSwitchMethod.BUTTONS) {
                        showNextTab(true);
                    }
                    return handled;
                }
            }
            handled = super.onFling(start, finish, xVelocity, yVelocity);

            return handled;
        }
    }

    /**
     * A pending file-chooser callback. Request code 2 in onActivityResult completes it once and
     * clears it.
     */
    private ValueCallback<Uri> fileCallback;
    private FrameLayout fullScreenContainer;
    private View customView;
    private View videoLoadingView;
    /**
     * Set together with customView; hideCustomView calls it when the video view is removed.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    private Bitmap defaultVideoPoster;

    /**
     * Anchors the popup at the bottom centre, raised by the bottom bar's height so it sits just
     * above the bar.
     */
    private void showMenu() {
        menuPopup.showAtLocation(settingsButton, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, bottomBarLayout.getHeight());
    }

    private void setDefaultTitle() {
        setTitle(getResources().getString(ResourceUtils.getResourceId("string", "browser_ApplicationName", appPackage)));
    }

    /**
     * An empty or null page title falls back to the plain application name.
     */
    private void updateTitle() {
        String title = currentWebView.getTitle();
        if (title != null && title.length() > 0) {
            setTitle(String.format(getResources().getString(ResourceUtils.getResourceId("string", "browser_ApplicationNameUrl", appPackage)), title));
        } else {
            setDefaultTitle();
        }
    }

    /**
     * Shows the progress bar that fits the tab's fullscreen state while loading, and clears the
     * URL bar's drawables when idle. It then sets the visibility again from the progress value, so
     * the final state follows the 0–100 rule used in onProgressChanged.
     */
    private void updateToolbar() {
        if (currentWebView.isLoading()) {
            if (AppConfig.fullScreenTabs[AppConfig.currentTab] == true) {
                fullScreenProgress.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            urlText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            if (AppConfig.fullScreenTabs[AppConfig.currentTab] == true) {
                fullScreenProgress.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.GONE);
            }

        }

        // This second pass overrides the first: progress of exactly 0 or 100 hides the bar even
        // while isLoading is still true.
        if (AppConfig.fullScreenTabs[AppConfig.currentTab] == true) {
            progressBar.setVisibility(View.GONE);
            if ((currentWebView.getProgress() > 0) && (currentWebView.getProgress() < 100)) {
                fullScreenProgress.setVisibility(View.VISIBLE);
            } else {
                fullScreenProgress.setVisibility(View.GONE);
            }
            fullScreenProgress.setProgress(currentWebView.getProgress());
        } else {
            fullScreenProgress.setVisibility(View.GONE);
            if ((currentWebView.getProgress() > 0) && (currentWebView.getProgress() < 100)) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
            progressBar.setProgress(currentWebView.getProgress());
        }

        // The screen button depends on what is shown. Web tabs get the fullscreen toggle, and the
        // home page gets the user-centre button, which opens LoginActivity.
        if (tabFlipper.getDisplayedChild() != tabFlipper.indexOfChild(homeFlipper)) {
            screenButton.setImageResource(ResourceUtils.getResourceId("drawable", "browser_fullscreen", appPackage));
            screenButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showMorePopup();
                    toggleFullScreen(false);
                }
            });
        } else {
            screenButton.setImageResource(ResourceUtils.getResourceId("drawable", "browser_btn_usercenter", appPackage));
            screenButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
                    instance.startActivity(loginIntent);
                }
            });
        }
    }

    /**
     * An item is added so the system treats the menu as non-empty and calls onMenuOpened.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.add("menu");
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows the custom popup menu instead, and returns false so the system menu itself does not
     * open.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        showMenu();
        return false;
    }

    /**
     * Acts only on web tabs. It shows the tab's stored URL-bar label, refreshes the back and
     * forward state, the toolbar and the title, and hides the keyboard.
     */
    public void refreshNavigation() {
        if (tabFlipper.getDisplayedChild() != tabFlipper.indexOfChild(homeFlipper)) {
            // The watcher is detached while the text is written so that afterTextChanged does not
            // run updateToolbar in the middle of this update; it is attached again right after.
            urlText.removeTextChangedListener(urlWatcher);
            // 设置当前编辑框地址如果有名称就设置成名称，而非URL
            if (AppConfig.urlBarTexts != null && AppConfig.urlBarTexts.get(AppConfig.currentTab) != null) {
                urlText.setText(AppConfig.urlBarTexts.get(AppConfig.currentTab).toString());
            }
            urlText.addTextChangedListener(urlWatcher);
            urlText.clearFocus();
            // The enabled flags are set before updateNavButton reads them to choose the drawables.
            backEnabled = currentWebView.canGoBack();
            forwardEnabled = currentWebView.canGoForward();
            previousButton.setEnabled(backEnabled);
            nextButton.setEnabled(forwardEnabled);
            updateNavButton(0);
            updateNavButton(1);
            updateToolbar();
            updateTitle();
            hideKeyboard();
        }
    }

    private void openAddBookmark() {
        Intent intent = new Intent(this, EditBookmarkActivity.class);
        // Id -1 asks the editor for a new bookmark, pre-filled with the current page's title and
        // URL.
        intent.putExtra("EXTRA_ID_BOOKMARK_ID", -1L);
        intent.putExtra("EXTRA_ID_BOOKMARK_TITLE", currentWebView.getTitle());
        intent.putExtra("EXTRA_ID_BOOKMARK_URL", currentWebView.getUrl());
        startActivity(intent);
    }

    /**
     * Request codes 0, 5 and 6 all return a URL, with an optional new-tab flag, that
     * onActivityResult loads.
     */
    private void openBookmarksHistory() {
        Intent intent = new Intent(this, BookmarksHistoryActivity.class);
        startActivityForResult(intent, 0);
    }

    private void openBookmarkList() {
        Intent intent = new Intent(this, BookmarksListActivity.class);
        startActivityForResult(intent, 5);
    }

    private void openHistoryList() {
        Intent intent = new Intent(this, HistoryListActivity.class);
        startActivityForResult(intent, 6);
    }

    public void openDownloads() {
        Intent intent = new Intent(this, DownloadActivity.class);
        startActivity(intent);
    }

    private void openSettings() {
        Intent intent = new Intent(this, PreferencesActivity.class);
        startActivity(intent);
    }

    /**
     * Request code 3 re-applies the skin when the chooser returns RESULT_OK.
     */
    private void openSkinChooser() {
        Intent intent = new Intent(this, ChangeSkinActivity.class);
        startActivityForResult(intent, 3);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Routes each request code. 0, 5 and 6 load a chosen URL, optionally in a new tab. 2 completes
     * the file chooser. 1000 lists voice results. 3 re-applies the skin. 4 adds the sites picked
     * in the site picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if ((requestCode == 5) || (requestCode == 0) || (requestCode == 6)) {
            if (intent != null) {
                Bundle b = intent.getExtras();

                if (b != null) {
                    // With the new-tab flag set, the URL loads into a tab appended at the end,
                    // which addTab makes current.
                    if (b.getBoolean("EXTRA_ID_NEW_TAB")) {
                        addTab(false);
                    }
                    loadUrl(b.getString("EXTRA_ID_URL"), false);
                }
            }
        } else if (requestCode == 2) {
            // The callback is completed only once and then dropped.
            if (fileCallback != null) {
                // A cancelled or failed pick sends null, which tells the page no file was chosen.
                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                fileCallback.onReceiveValue(result);
                fileCallback = null;
            }
        } else if (requestCode == 1000 && resultCode == RESULT_OK) {
            // The recognised phrases are listed in a dialog. Tapping one puts it in the URL bar,
            // loads it and closes the dialog.
            final ArrayList<String> resultList = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            LayoutInflater.from(this);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("选择结果").setCancelable(true);
            ListView listView = new ListView(this);
            listView.setBackgroundColor(Color.GRAY);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String url = resultList.get(position);
                    urlText.setText(url);
                    loadUrl(url, false);
                    speechDialog.dismiss();
                }
            });
            VoiceResultAdapter arrayAdapter = new VoiceResultAdapter(this, resultList);
            listView.setAdapter(arrayAdapter);
            builder.setView(listView);
            speechDialog = builder.create();
            speechDialog.show();
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            // The new skin name and type are read back from preferences.
            applySkin();
        } else if (requestCode == 4) {
            // The picks are added to the bookmark tiles when home page 0 is shown and to speed
            // dial when page 2 is shown; any other page adds nothing. In each case the add tile is
            // taken off, the picks appended and the add tile put back: [a, b, add] with picks [c]
            // becomes [a, b, c, add].
            switch (currentMenuIndex) {
                case 0:
                    // 去掉最后一个默认图标
                    bookmarkItems.remove(bookmarkItems.size() - 1);
                    // Each pick is also cached by URL, the same way createBookmarkGrid caches
                    // saved tiles.
                    for (int i = 0; i < BrowserConfig.bookmarkList.size(); i++) {
                        bookmarkItems.add(BrowserConfig.bookmarkList.get(i));
                        BrowserConfig.cachedItems.put(BrowserConfig.bookmarkList.get(i).getUrl(), BrowserConfig.bookmarkList.get(i));
                    }
                    bookmarkItems.add(new DownloadEntry("add", "add", "添加"));
                    bookmarkGrid.refresh();
                    break;
                case 2:
                    // 去掉最后一个默认图标
                    speedDialItems.remove(speedDialItems.size() - 1);
                    for (int i = 0; i < BrowserConfig.bookmarkList.size(); i++) {
                        speedDialItems.add(BrowserConfig.bookmarkList.get(i));
                        BrowserConfig.cachedItems.put(BrowserConfig.bookmarkList.get(i).getUrl(), BrowserConfig.bookmarkList.get(i));
                    }
                    speedDialItems.add(new DownloadEntry("add", "add", "添加"));
                    speedDialGrid.refresh();
                    break;
                default:
                    break;
            }
            // The lists are saved on every return from request 4, whichever page was shown.
            saveLinkLists(currentMenuIndex);
        }

    }

    /**
     * Writes both tile lists to internal linklist.xml without their trailing add tile, so [a, b,
     * add] is stored as [a, b]. Write failures are only printed.
     */
    public void saveLinkLists(int index) {
        ArrayList<ArrayList<DownloadEntry>> lists = new ArrayList<ArrayList<DownloadEntry>>();
        ArrayList<DownloadEntry> bookmarkLinks = new ArrayList<DownloadEntry>();
        bookmarkLinks.addAll(bookmarkItems);
        // Assumes the list ends with the add tile, which createBookmarkGrid and onActivityResult
        // keep true.
        bookmarkLinks.remove(bookmarkLinks.size() - 1);
        lists.add(bookmarkLinks);
        ArrayList<DownloadEntry> speedDialLinks = new ArrayList<DownloadEntry>();
        speedDialLinks.addAll(speedDialItems);
        speedDialLinks.remove(speedDialLinks.size() - 1);
        lists.add(speedDialLinks);
        try {
            LinkWriter.writeLinks(lists, getFilesDir() + File.separator + "linklist.xml");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses only the current web view. paused makes onKeyUp ignore back until onResume.
     */
    @Override
    protected void onPause() {
        if (homePage != null) {
            homePage.refreshPage();
        }
        currentWebView.pauseWebView();
        paused = true;
        super.onPause();
    }

    /**
     * A new intent with data opens a tab at the end and loads it as an external URL. It is also
     * stored in newIntent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        newIntent = intent;
        if (newIntent.getData() != null) {
            addTab(false);
            loadUrl(newIntent.getDataString(), true);
        }

        super.onNewIntent(intent);
    }

    /**
     * Resumes the current web view and refreshes the active home page. It also clears the pause
     * gate and stamps the resume time that onKeyUp uses for its 200 ms window.
     */
    @Override
    protected void onResume() {
        currentWebView.resumeWebView();
        if (homePage != null) {
            homePage.refreshActivePage();
        }
        paused = false;
        lastResumeTime = System.currentTimeMillis();
        resumeCount = 0;
        // Binds to the download service only once per activity; releaseDownloadManager undoes it.
        if (downloadRegistration == null) {
            downloadRegistration = DownloadServiceManager.bindService(getApplicationContext());
        }
        // 暂停所有下载任务
        if (downloadServiceIntent == null) {
            // The intent is kept in a field, so this start command is sent only on the first
            // resume of this activity instance.
            downloadServiceIntent = new Intent(this, DownloadService.class);
            downloadServiceIntent.setAction("download_cmd_puase_all");
            startService(downloadServiceIntent);
        }
        super.onResume();
    }

    /**
     * The toast names the displayed child plus 1, and adds the page title when there is one. Child
     * 0 is the home page, so the first web tab is reported as tab 2.
     */
    private void showTabSwitchToast() {
        if (CacheManager.getInstance().getPreferences().getBoolean("GeneralShowToastOnTabSwitch", true)) {
            Toast.makeText(this, currentWebView.getTitle() != null ? String.format(getString(ResourceUtils.getResourceId("string", "browser_Main_ToastTabSwitchFullMessage", appPackage)), tabFlipper.getDisplayedChild() + 1, currentWebView.getTitle()) : String.format(getString(ResourceUtils.getResourceId("string", "browser_Main_ToastTabSwitchMessage", appPackage)), tabFlipper.getDisplayedChild() + 1), Toast.LENGTH_SHORT).show();
        }
    }

    private Intent downloadServiceIntent;
    private DownloadServiceManager.ServiceBinding downloadRegistration;
    private RelativeLayout newTabLayout;

    /**
     * Needs at least two children. The flipper wraps around, so from child 0 it goes to the last
     * tab.
     */
    private void showPreviousTab(boolean fromFling) {
        if (tabFlipper.getChildCount() > 1) {
            currentWebView.pauseWebView();
            tabFlipper.setInAnimation(AnimationFactory.getInstance().getPrevTabInAnimation());
            tabFlipper.setOutAnimation(AnimationFactory.getInstance().getPrevTabOutAnimation());
            tabFlipper.showPrevious();
            // Works through the shared indices. When the home page comes into view, the index-0
            // placeholder becomes currentWebView.
            currentWebView = webViews.get(tabFlipper.getDisplayedChild());
            currentWebView.resumeWebView();

            if (fromFling) {
                restartBarsTimer();
            }
            showTabSwitchToast();
            refreshNavigation();
        }
    }

    /**
     * Matches by substring: a URL counts if it contains any name in CacheManager's list. Null
     * gives false.
     */
    private boolean isAdUrl(String url) {
        boolean isAd = false;
        if (url == null)
            return false;
        List<String> list = CacheManager.getInstance().getNames(this);
        Iterator<String> iterator = list.iterator();
        while (iterator.hasNext() && !isAd) {
            String adUrl = iterator.next();
            if (url.contains(adUrl)) {
                return true;
            }
        }
        return isAd;
    }

    /**
     * Only one custom view at a time. A second request is ended at once through its own callback,
     * and the first stays shown.
     */
    private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // if a view already exists then immediately terminate the new one
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        // The container is added over the decor view, so it covers both bars and the tab area.
        FrameLayout content = (FrameLayout) getWindow().getDecorView();
        fullScreenContainer = new BlackFrameLayout(MainActivity.this);
        fullScreenContainer.addView(view, fullScreenParams);
        content.addView(fullScreenContainer, fullScreenParams);
        customView = view;
        setFullScreen(false);
        customViewCallback = callback;
    }

    /**
     * Go to next tab and, after a fling, restart the auto-hide bars timer.
     */
    private void showNextTab(boolean fromFling) {
        if (tabFlipper.getChildCount() > 1) {
            currentWebView.pauseWebView();
            tabFlipper.setInAnimation(AnimationFactory.getInstance().getNextTabInAnimation());
            tabFlipper.setOutAnimation(AnimationFactory.getInstance().getNextTabOutAnimation());
            tabFlipper.showNext();
            // As in showPreviousTab, the web view is looked up at the displayed child's index,
            // which is the index-0 placeholder when the home page is reached.
            currentWebView = webViews.get(tabFlipper.getDisplayedChild());
            currentWebView.resumeWebView();

            if (fromFling) {
                restartBarsTimer();
            }
            showTabSwitchToast();
            refreshNavigation();
        }
    }

    /**
     * Navigation events only trigger a refresh; refreshNavigation itself skips the home page.
     */
    public void onNavigationChanged(String url) {
        refreshNavigation();
    }

    /**
     * When a page finishes, the URL bar shows the page title (empty on the home page), and that
     * text becomes the tab's stored label. The navigation buttons are refreshed, focus goes to the
     * page, ads may be blocked, the page icon is kept, and the auto-hide timer restarts when bars
     * are enabled.
     */
    public void onPageFinished(String url) {
        if (tabFlipper.getDisplayedChild() != tabFlipper.indexOfChild(homeFlipper)) {
            urlText.setText(currentWebView.getTitle());
        } else {
            urlText.setText("");
        }
        // This label is what refreshNavigation shows when the user returns to this tab.
        AppConfig.urlBarTexts.put(AppConfig.currentTab, urlText.getText().toString());
        urlChanged = false;
        urlText.clearFocus();
        backEnabled = currentWebView.canGoBack();
        forwardEnabled = currentWebView.canGoForward();
        previousButton.setEnabled(backEnabled);
        nextButton.setEnabled(forwardEnabled);
        updateNavButton(0);
        updateNavButton(1);
        currentWebView.requestFocus();
        currentWebView.setFocusable(true);
        // blockAds runs only when the AdBlockerEnable preference (on by default) is set and the
        // page URL contains none of the names isAdUrl checks.
        if (CacheManager.getInstance().getPreferences().getBoolean("AdBlockerEnable", true) && !isAdUrl(currentWebView.getUrl())) {
            currentWebView.blockAds();
        }
        // Keeps the icon store's entry for this page's icon.
        WebIconDatabase.getInstance().retainIconForPageUrl(currentWebView.getUrl());
        if (barsEnabled) {
            restartBarsTimer();
        }
    }

    /**
     * loadUrl stores the raw URL as the tab's label until onPageFinished replaces it with the
     * title.
     */
    public void setPageUrl(String url) {
        AppConfig.urlBarTexts.put(AppConfig.currentTab, url);
    }

    public void onPageReady(final String url) {
    }

    /**
     * Any failure to start a viewer shows a dialog naming the URL. The dialog's OK button only
     * closes it.
     */
    public void openExternalUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            // Reached for example when no installed app can view the URL's scheme.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(ResourceUtils.getResourceId("string", "browser_Main_VndErrorTitle", appPackage));
            builder.setMessage(String.format(getString(ResourceUtils.getResourceId("string", "browser_Main_VndErrorMessage", appPackage)), url));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.setCancelable(true);
            builder.create().show();
        }
    }

    /**
     * Switches the tab area to the home page. It hides both progress bars, disables back and
     * forward, empties the URL bar and sets the screen button to the user centre. It also posts a
     * rebuild of the current tab's web view, so returning to that tab starts from a fresh view.
     */
    public void showHomePage(int status) {
        homePage.refreshActivePage();
        // The rebuild is posted rather than run here, so it happens after the home page is on
        // screen.
        resetTabHandler.sendEmptyMessage(0);
        fullScreenProgress.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        backEnabled = false;
        forwardEnabled = false;
        updateNavButton(0);
        updateNavButton(1);
        urlText.setText("");
        urlText.clearFocus();
        screenButton.setImageResource(ResourceUtils.getResourceId("drawable", "browser_btn_usercenter", appPackage));
        screenButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
                instance.startActivity(loginIntent);
            }
        });
        // Home pages are stored 1-based per tab. Status 0 resets the tab to
        // AppConfig.defaultHomePage, 1 reuses the stored number, and 2 inserts a new slot when the
        // tab is created. A stored value of 1 shows homeFlipper child 0; any other status changes
        // no slot.
        switch (status) {
            case 0:
                AppConfig.tabHomePages.set(AppConfig.currentTab, AppConfig.defaultHomePage);
                homeFlipper.setDisplayedChild(AppConfig.tabHomePages.get(AppConfig.currentTab) - 1);
                break;
            case 1:
                homeFlipper.setDisplayedChild(AppConfig.tabHomePages.get(AppConfig.currentTab) - 1);
                break;
            case 2:
                // add rather than set, because this is the first home-page slot for the tab;
                // onCreate uses status 2 for its first tab.
                AppConfig.tabHomePages.add(AppConfig.currentTab, AppConfig.defaultHomePage);
                homeFlipper.setDisplayedChild(AppConfig.tabHomePages.get(AppConfig.currentTab) - 1);
                break;
            default:
                break;
        }
        // homeFlipper is always child 0, so this shows the home page whatever tab was displayed.
        tabFlipper.setDisplayedChild(tabFlipper.indexOfChild(homeFlipper));
        // Remembers which home page is shown for the request-4 result in onActivityResult.
        currentMenuIndex = homeFlipper.getDisplayedChild();
        if (fullScreenPopup != null && fullScreenPopup.isShowing()) {
            toggleFullScreen(true);
        }
        // The top bar and the menu's top part are hidden on the home page; loadUrl makes both
        // visible again.
        topBarLayout.setVisibility(View.GONE);
        menuTopPart.setVisibility(View.GONE);
    }

    /**
     * Both methods drop URL-bar focus and the keyboard before moving through history, so the bar
     * is not left in edit mode over the new page.
     */
    private void goBack() {
        urlText.clearFocus();
        hideKeyboard();
        currentWebView.goBack();
    }

    private void goForward() {
        urlText.clearFocus();
        hideKeyboard();
        currentWebView.goForward();
    }

}
