/*
 * Stores DownloadRecord rows in SQLite, keyed by DownloadManager id. Each insert, query and delete
 * opens a handle through SQLiteOpenHelper and keeps it in db, and close releases both db and the
 * last cursor, so DownloadController calls close after each use.
 */
package com.privaria.foxzone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadRecordDatabase extends SQLiteOpenHelper {
	private SQLiteDatabase db = null;
	private Cursor cursor = null;

	public DownloadRecordDatabase(Context context) {
		super(context, "download_records.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		this.db = db;
		// Column order fixes the cursor indexes queryRecord reads: _id is 0, dlid 1 through apk 5.
		db.execSQL("create table download_records(_id integer primary key autoincrement,dlid integer,appid integer,tn varchar(20),pos varchar(50),apk varchar(230));");
	}

	/**
	 * Schema version is 1, so this is never called with an older version yet.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insertRecord(DownloadRecord dr) {
		db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("dlid", dr.getDownloadId());
		values.put("appid", dr.getAppId());
		values.put("tn", dr.getTn());
		values.put("pos", dr.getPos());
		values.put("apk", dr.getApkName());
		db.insert("download_records", null, values);
	}

	public DownloadRecord queryRecord(long downloadId) {
		DownloadRecord dr = null;
		db = getReadableDatabase();
		cursor = db.query("download_records", null, "dlid=" + downloadId, null,
				null, null, null);
		if (cursor != null) {
			// If several rows share a dlid, the last one read wins; no match leaves dr null.
			while (cursor.moveToNext()) {
				dr = new DownloadRecord();
				dr.setDownloadId(cursor.getLong(1));
				dr.setAppId(cursor.getInt(2));
				dr.setTn(cursor.getString(3));
				dr.setPos(cursor.getString(4));
				dr.setApkName(cursor.getString(5));
			}
			cursor.close();
		}
		return dr;
	}

	public void deleteRecord(long downloadId) {
		if (db == null) {
			db = getWritableDatabase();
		}
		db.delete("download_records", "dlid=?",
				new String[] { String.valueOf(downloadId) });
	}

	@Override
	public void close() {
		if (cursor != null) {
			cursor.close();
		}
		if (db != null) {
			db.close();
		}
	}
}
