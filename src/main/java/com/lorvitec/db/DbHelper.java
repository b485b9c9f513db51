/*
 * Defines the SQLite schema for download records, purchased books and the book catalogue, and
 * creates all three tables when the database is first opened. On a version change it drops every
 * table and rebuilds the tables through onCreate, so stored rows do not survive an upgrade.
 */
package com.lorvitec.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorvitec.utils.LogUtils;

public class DbHelper extends SQLiteOpenHelper {
	private static final String tag = DbHelper.class.getSimpleName();

	private boolean verbose = true;

	public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every statement uses IF NOT EXISTS, so running it again from onUpgrade does not conflict
		// with tables that already exist. A SQL failure is printed and swallowed, and any table
		// after the failing one is not created.
		try {
			//下载列表    
			String sql = " CREATE TABLE IF NOT EXISTS download ( _id INTEGER PRIMARY KEY AUTOINCREMENT " + ",name VARCHAR "
					+ ", url VARCHAR "
					+ ",downloadpath VARCHAR "
					+ ",size INTEGER "  
					+ ",downloadstatus INTEGER "   
					+ ",downloadedsize INTEGER " 
					+ ",downloadcost DOUBLE "		  //下载花费
					+ ",downloadDetail INTEGER "     //下载详情
					+ ",freePage DOUBLE "  		
					+ ",downloadScale VARCHAR " //下载率
					+ ", downloaSupplier VARCHAR "  //第三方
					+ ", downloadtime INTEGER "  		
					+ ")";
			db.execSQL(sql);
			LogUtils.info(true, "DBHelper", "create Table download");
			
			//购买列表
			sql = " CREATE TABLE IF NOT EXISTS buyBookList ( _id INTEGER PRIMARY KEY AUTOINCREMENT " + ",userId VARCHAR "
					+ ", uuid VARCHAR "
					+ ", bookId VARCHAR "
					+ ", name VARCHAR "
					+ ", cost DOUBLE "		  //下载花费
					+ ", premiereDate LONG "  		
					+ ",downloadScale VARCHAR " //下载率
					+ ", downloaSupplier VARCHAR "  //第三方
					+ ", types VARCHAR "  		
					+ ")";
			//bookId 书的id  userId用户ID
			db.execSQL(sql);
			LogUtils.info(true, "DBHelper", "create Table BUYBOOK");
			
			//图书列表
			sql = " CREATE TABLE IF NOT EXISTS bookList ( name VARCHAR "
					+ ", author VARCHAR "
					+ ", imgUrl VARCHAR "+" PRIMARY KEY"
					+ ", srcUrl VARCHAR "
					+ ", cost DOUBLE "		  //下载花费
					+ ", fileSize VARCHAR "
					+ ", premiereDate LONG "  		
					+ ", types VARCHAR "
					+ ", mtype VARCHAR "
					+ ", description VARCHAR "//描述
					+ ", content VARCHAR "//内容介绍
					+ ", freePage DOUBLE "
					+ ",downloadScale VARCHAR " //下载率
					+ ", downloaSupplier VARCHAR "  //第三方
					+ ", isPayFlag INTEGER "
					+ ", chapter VARCHAR "  		
					+ ") ";  
			db.execSQL(sql);
			LogUtils.info(true, "DBHelper", "create Table BOOKLIST");	
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The drops run before onCreate so that the tables are recreated with the current column
		// set. SQLiteOpenHelper then records newVersion after this method returns.
		db.execSQL("DROP TABLE download");
		//升级后清空图书表
		db.execSQL("DROP TABLE buyBookList");
		db.execSQL("DROP TABLE bookList");
		onCreate(db);
	}

}
