/*
 * Reads the skin list from the skins.xml asset and shows it. A tap saves the chosen skin's name
 * and type in the default preferences, then closes with RESULT_OK.
 */
package com.lorvitec.ui.activities;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.lorvitec.skin.SkinInfo;
import com.lorvitec.skin.SkinListAdapter;
import com.lorvitec.ui.activities.base.BaseListActivity;
import com.lorvitec.xml.SkinParser;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Lists the skins of assets/skins.xml. The one picked is saved as SkinName and SkinType, and
 * RESULT_OK tells MainActivity to apply it.
 */
public class ChangeSkinActivity extends BaseListActivity {

	private SkinListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<SkinInfo> skins = null;
		try {
			skins = SkinParser.parseSkins(getAssets().open("skins.xml"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If the asset can't be read, or parsing yields null, an empty list is used, giving an
		// empty screen instead of a crash.
		adapter = new SkinListAdapter(this, skins != null ? skins : new ArrayList<SkinInfo>());
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		SkinInfo skin = adapter.getSkin(position);
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("SkinName", skin.getName())
				.putString("SkinType", skin.getType()).commit();
		setResult(RESULT_OK);
		finish();
	}
}
