/*
 * Gives subclasses a shared DbHelper opened on the configured database name at schema version 3.
 */
package com.lorvitec.db;

import android.content.Context;

import com.lorvitec.utils.AppConfig;

public abstract class BaseDbHelper {
	protected DbHelper dbHelper = null;

	protected BaseDbHelper(Context context) {
		dbHelper = new DbHelper(context, AppConfig.databaseName, null,
				3);
	}
}
