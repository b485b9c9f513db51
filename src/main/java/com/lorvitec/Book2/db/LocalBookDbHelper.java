/*
 * Opens the shelf's SQLite database under the file name it is given. When the file is first
 * created, it makes the single localbook table.
 */
package com.lorvitec.Book2.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 书架图书数据库：type 1 内建图书，2 下载的图书；now 为 1 表示正在阅读
 */
public class LocalBookDbHelper extends SQLiteOpenHelper {

	public LocalBookDbHelper(Context context, String name) {
		// The cursor factory is null, so the default one is used. Schema version 1 means that
		// raising it runs the empty onUpgrade and leaves the table as it is.
		super(context, name, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE localbook (parent TEXT, path TEXT, type INTEGER, now INTEGER, ready TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
