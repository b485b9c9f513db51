package com.lorvitec.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The browser's two lists of host names, in names.db: names (pages the ad blocker leaves alone)
 * and othernames (pages opened through the mobilizer proxy).
 */
public class NameStore extends SQLiteOpenHelper {

	private SQLiteDatabase db;

	public NameStore(Context context) {
		super(context, "names.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE names (name TEXT NOT NULL)");
		db.execSQL("CREATE TABLE othernames (name TEXT NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void open() {
		db = getReadableDatabase();
	}

	public List<String> queryNames() {
		return query("names");
	}

	public List<String> queryOtherNames() {
		return query("othernames");
	}

	private List<String> query(String table) {
		List<String> list = new ArrayList<String>();
		Cursor cursor = db.query(table, new String[] { "name" }, null, null, null, null, null);
		while (cursor.moveToNext()) {
			list.add(cursor.getString(0));
		}
		cursor.close();
		return list;
	}
}
