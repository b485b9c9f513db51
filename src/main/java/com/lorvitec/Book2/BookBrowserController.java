/*
 * Sets up the book browser's shared configuration and wraps a BookBrowserView in a ViewFlipper for
 * its host. The constructor runs initConfig, which reads or creates a per-install uuid, derives
 * the static AppConfig paths from the package name, and copies six values from the
 * bookbrowser_config.xml asset into Common. A controller must therefore exist before any
 * BookBrowserView, whose constructor reads AppConfig.novelCacheDir. After createView, the back and
 * refresh calls reach the browser view only while it is the shown child.
 */
package com.lorvitec.Book2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ViewFlipper;

import com.lorvitec.Book2.utils.Common;
import com.lorvitec.Book2.utils.PersonalPrefs;
import com.lorvitec.ui.activities.MainActivity;
import com.lorvitec.utils.AppConfig;
import com.lorvitec.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

public class BookBrowserController {
	private Context context;
	private SharedPreferences preferences;
	private ViewFlipper viewFlipper;
	private BookBrowserView mainView;

	public BookBrowserController(Context context) {
		this.context = context;
		initConfig();
	}

	public View createView() {
		String str = PersonalPrefs.getUserId(this.context);
		// Session sync runs only for a non-blank stored user id while online.
		if ((StringUtils.isNotBlank(str))
				&& (PersonalPrefs.isOnline(this.context))) {
			com.privaria.usertraffic.app.UserSession.syncSession(str, null);
		}
		this.viewFlipper = new ViewFlipper(this.context);
		// The cast requires the controller's context to be a MainActivity.
		this.mainView = new BookBrowserView((MainActivity) this.context);
		this.viewFlipper.addView(this.mainView);
		this.viewFlipper.setBackgroundColor(Color.WHITE);
		this.viewFlipper.setDisplayedChild(this.viewFlipper
				.indexOfChild(this.mainView));
		return this.viewFlipper;
	}

	/**
	 * Returns false before createView has run, as viewFlipper is then null; otherwise it returns
	 * the browser view's answer while that view is shown.
	 */
	public boolean handleBack() {
		if ((this.viewFlipper != null)
				&& (this.viewFlipper.getDisplayedChild() == this.viewFlipper
						.indexOfChild(this.mainView))) {
			return this.mainView.handleBack();
		}
		return false;
	}

	/**
	 * Only pauses shake listening; this method and refreshActivePage need createView to have run,
	 * since viewFlipper is used without a null check.
	 */
	public void refreshPage() {
		if (this.viewFlipper.getDisplayedChild() == this.viewFlipper
				.indexOfChild(this.mainView)) {
			this.mainView.stopShakeListening();
		}
	}

	public void refreshActivePage() {
		if (this.viewFlipper.getDisplayedChild() == this.viewFlipper
				.indexOfChild(this.mainView)) {
			this.mainView.refreshActiveTab();
		}
	}

	private void saveUuid(String paramString) {
		SharedPreferences.Editor localEditor = this.preferences.edit();
		localEditor.putString("uuid", paramString);
		localEditor.commit();
	}

	private void initConfig() {
		
		if (this.preferences == null) {
			this.preferences = this.context.getSharedPreferences("systemsetting", 0);
		}
		// The uuid is created once and reused, so novelCacheDir stays the same across launches.
		String str = this.preferences.getString("uuid", null);
		if (TextUtils.isEmpty(str)) {
			str = UUID.randomUUID().toString();
			saveUuid(str);
		}
		// String.replace is literal, not a regex. For package com.example.app, appDirName is
		// comexampleapp, databaseName is comexampleapp.db and the cache dir is
		// /sdcard/comexampleapp/download/<uuid>/.
		AppConfig.appDirName = this.context.getPackageName().replace(".", "");
		AppConfig.databaseName = AppConfig.appDirName + ".db";
		AppConfig.novelCacheDir = "/sdcard/" + AppConfig.appDirName + "/download/" + str + "/";
		AppConfig.imageCacheDir = "/sdcard/" + AppConfig.appDirName + "/images/";
		
		// If the asset cannot be opened, the error is only logged and the Common fields keep their
		// prior values.
		try {
			InputStream configStream = this.context.getResources().getAssets()
					.open("bookbrowser_config.xml");
			String[] keys = new String[] { "bookbrowser_server",
					"bookbrowser_json", "bookbrowser_file",
					"bookbrowser_packagename",
					"bookbrowser_booktype", "foxcenter_url" };
			try {
				String[] values = readConfig(configStream, keys);
				// Fields take values by position in keys, so reordering keys reassigns them; a key
				// missing from the file gives an empty string.
				Common.serverHost = values[0];
				Common.serverPath = values[1];
				Common.appKey = values[2];
				Common.channelId = values[3];
				Common.appName = values[4];
				Common.defaultText = values[5];

			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the caller's array itself, so afterwards keys no longer holds the key names.
	 */
	public String[] readConfig(InputStream in,
			String[] keys) throws Exception {
		Properties properties = new Properties();
		properties.loadFromXML(in);

		int i = 0;

		// Each key is replaced in place by its configured value.
		while (i < keys.length) {
			keys[i] = properties.getProperty(
					keys[i], "");
			i++;
		}

		if (in != null) {
			in.close();
		}

		return keys;
	}
}
