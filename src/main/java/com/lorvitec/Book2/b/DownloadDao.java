/*
 * Stores download records in a SQLite table named "download", reached through the inherited
 * dbHelper, and is used as a single shared instance from getInstance. Every public method is
 * synchronized on that instance, opens a database, runs one statement, and then closes both the
 * helper and the database, so no connection stays open between calls. insert deletes any row with
 * the same URL before adding the new one, and every read maps rows back through cursorToEntity.
 * Several column names differ from the item fields they hold; for example, "downloadpath" holds
 * the item's name and "downloadScale" holds its local path, and writes and reads use the same
 * pairing.
 */
package com.lorvitec.Book2.b;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.util.Log;

import com.lorvitec.db.BaseDbHelper;
import com.lorvitec.download.DownloadItem;

import java.util.ArrayList;

public class DownloadDao extends BaseDbHelper {
    /**
     * Tag for every log line written by this class.
     */
    public static final String TAG = DownloadDao.class.getSimpleName();
    private Context context;

    /**
     * Created on the first getInstance call and returned by every call after that.
     */
    private static DownloadDao instance;

    /**
     * Only the context passed on the first call is used; later calls return the existing instance
     * and ignore their argument.
     */
    public static DownloadDao getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new DownloadDao(context);
        }

        return instance;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private DownloadDao(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Adds the entity as a new row after removing any existing row with its URL, so inserts made
     * here leave at most one row per URL. Insert failures are logged and swallowed, and the caller
     * cannot tell them from success.
     */
    public synchronized void insert(DownloadItem entity)
    {
        SQLiteDatabase db = null;
        // A null entity is logged and ignored, and nothing is deleted.
        if(entity == null)
        {
            Log.d(TAG, "insert throws exception:entity is game!  ");
            return;
        }

        //1.先删除库里相同url的记录
        deleteByUrl(entity.getUrl());

        //2.把新的记录插入到库里
        try
        {
            // Columns are filled by pairing: downloadpath gets the name, downloadcost the
            // progress, downloadDetail the state, freePage the speed, downloadScale the local
            // path, and downloaSupplier the image URL. cursorToEntity reverses exactly this
            // pairing.
            ContentValues cv = new ContentValues();
            cv.put("name", entity.getTitle());
            cv.put("url", entity.getUrl());
            cv.put("size", entity.getSize());
            cv.put("downloadstatus", entity.getStatus());
            cv.put("downloadedsize", entity.getDownloadedSize() );
            cv.put("downloadtime", entity.getDownloadTime());
            cv.put("downloadpath",entity.getName() );
            cv.put("downloadcost", entity.getProgress());
            cv.put("downloadDetail", entity.getState());
            cv.put("freePage", entity.getSpeed());
            cv.put("downloadScale", entity.getLocalPath());
            cv.put("downloaSupplier", entity.getImageUrl());

            // deleteByUrl has already closed the helper and its database, so a fresh writable
            // database is opened here for the insert.
            db = dbHelper.getWritableDatabase();
            db.insert("download", null, cv);

        }catch (Exception e)
        {
            e.printStackTrace();
            Log.d(TAG, "insert throws exception ");
        }finally
        {
            // Runs on success and on failure; db is still null if getWritableDatabase threw.
            dbHelper.close();
            if (db != null)
            {
                db.close();
            }
            
        }
    }
    
    /**
     * 查询已下载的游戏
     */
    public synchronized ArrayList<DownloadItem> queryUnfinishedTasks()
    {
        // The list stays null on the early-return path, so an empty result reaches the caller as
        // null, not as an empty list.
        ArrayList<DownloadItem> list = null;

        StringBuffer sb = new StringBuffer();
        sb.append("select * from download ");
        // Produces "where downloadstatus in ( 6 , 3 )", the same filter as
        // queryUnfinishedTasksOrdered but with no ordering.
        sb.append("where downloadstatus in ( ").append(6);
        sb.append(" , ").append(3).append(" )");

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(sb.toString(), null);
        }catch (Exception e)
        {
            e.printStackTrace();
            Log.d(TAG, "queryById throws exception ");
        }

        // Covers both a failed query (cursor still null) and a query that matched zero rows; each
        // returns null after closing everything.
        if (cursor == null || cursor.getCount() < 1)
        {
            if (cursor != null)
            {
                cursor.close();
            }
            dbHelper.close();
            if (db != null)
            {
                db.close();
            }
            return list;
        }

        list = new ArrayList<DownloadItem>();

        while (cursor.moveToNext())
        {
            DownloadItem entity = cursorToEntity(cursor);
            // Rows that cursorToEntity could not read come back as null and are dropped here,
            // unlike in the other list queries.
            if (entity != null)
            {
                list.add(entity);
            }
        }

        cursor.close();
        dbHelper.close();
        if (db != null)
        {
            db.close();
        }

        return list;
    }
    
    /**
     * Returns the item stored for this URL, or null if there is none or the query fails.
     */
    public synchronized DownloadItem queryByUrl(String url)
    {
        DownloadItem entity = null;

        StringBuffer sb = new StringBuffer();
        sb.append("select * from download ");
        sb.append("where url = ?");

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = dbHelper.getReadableDatabase();
            // The URL is bound as an argument, so its characters are never parsed as SQL.
            cursor = db.rawQuery(sb.toString(), new String[]{url});
        }catch (Exception e)
        {
            e.printStackTrace();
            Log.d(TAG, "queryById throws exception ");
        }

        if (cursor != null)
        {
            // The result of moveToFirst is not checked. With zero matching rows the column reads
            // in cursorToEntity throw, and that method catches the error and returns null. With
            // several matches, only the first row is used.
            cursor.moveToFirst();
            entity = cursorToEntity(cursor);
            cursor.close();
            dbHelper.close();
            if (db != null)
            {
                db.close();
            }
        }else
        {
            dbHelper.close();
            if (db != null)
            {
                db.close();
            }
        }

        return entity;
    }

    /**
     * 查询
     *
     * @param url
     */
    public synchronized DownloadItem findByUrl(String url) {
        // Runs the same query with the same cursor handling as queryByUrl and gives the same
        // result, including null when no row matches.
        DownloadItem entity = null;

        StringBuffer sb = new StringBuffer();
        sb.append("select * from download ");
        sb.append("where url = ?");

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(sb.toString(), new String[]{url});
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "queryById throws exception ");
        }

        if (cursor != null) {
            cursor.moveToFirst();
            entity = cursorToEntity(cursor);
            cursor.close();
            dbHelper.close();
            if (db != null) {
                db.close();
            }
        } else {
            dbHelper.close();
            if (db != null) {
                db.close();
            }
        }

        return entity;
    }
    
    /**
     * 根据url更新文件大小、下载状态和路径
     * 
     * 
     * @param url 下载地址
     * @param size 文件大小
     * @param status 下载状态
     * @param downloadedSize 当前已下载的大小
     * @param downloadpath 文件磁盘路径
     * @return 本次更新受影响的行数
     */
    public synchronized int updateDownloadProgress(String url, long size, int status, long downloadedSize, String downloadpath)
    {
        // Overwrites size, status, downloaded size and the downloadpath column on every row whose
        // url matches. It returns the number of rows changed, which is 0 both when nothing matches
        // and when the update throws. Note that downloadpath is read back as the item's name, not
        // its local path.
        SQLiteDatabase db = null;
        
        ContentValues cv = new ContentValues();
        cv.put("size", size);
        cv.put("downloadstatus", status);
        cv.put("downloadedsize", downloadedSize );
        cv.put("downloadpath",downloadpath);
        
        /**
         * where语句后面的参数一定要用 ？，
         * 不能用where手动拼接的值
         */
        String where = "url=?";
        
        try
        {
            db = dbHelper.getWritableDatabase();
            // The return value is computed before the finally block closes the database, so the
            // count still reaches the caller.
            return db.update("download", cv, where, new String[]{url});
        }catch (Exception e)
        {
            e.printStackTrace();
            Log.d(TAG, "updateGameSizeById throws exception ");
            return 0;
        }finally
        {
            dbHelper.close();
            if (db != null)
            {
                db.close();
            }
            
        }

    }
    
    /**
     * Changes only the status column of the matching rows; the return value follows the same rules
     * as updateDownloadProgress.
     */
    public synchronized int updateStatusByUrl(String url, int status)
    {
        SQLiteDatabase db = null;
        
        ContentValues cv = new ContentValues();
        cv.put("downloadstatus", status);
        
        String where = "url=?";
        
        try
        {
            db = dbHelper.getWritableDatabase();
            return db.update("download", cv, where, new String[]{url});
        }catch (Exception e)
        {
            e.printStackTrace();
            Log.d(TAG, "updateGameSizeById throws exception ");
            return 0;
        }finally
        {
            dbHelper.close();
            if (db != null)
            {
                db.close();
            }
            
        }
    }
    
    /**
     * Writes doctype into downloadDetail, which cursorToEntity reads back as the item's state.
     */
    public synchronized int updateDetailByUrl(String url, int doctype)
    {
        SQLiteDatabase db = null;
        
        ContentValues cv = new ContentValues();
        cv.put("downloadDetail", doctype );
        
        String where = "url=?";
        
        try
        {
            db = dbHelper.getWritableDatabase();
            return db.update("download", cv, where, new String[]{url});
        }catch (Exception e)
        {
            e.printStackTrace();
            Log.d(TAG, "updateGameSizeById throws exception ");
            return 0;
        }finally
        {
            dbHelper.close();
            if (db != null)
            {
                db.close();
            }
        }
    }
    
    /**
     * 硬盘中所有已下载的文件,按下载的时间排序
     */
    public synchronized ArrayList<DownloadItem> queryUnfinishedTasksOrdered()
    {
        // Unlike queryUnfinishedTasks, this returns an empty list when no rows match and null only
        // if the query throws. Unreadable rows are added as null elements, not skipped.
        ArrayList<DownloadItem> list = null;

        StringBuffer sb = new StringBuffer();
        sb.append("select * from download ");
        sb.append(" where downloadstatus=6 OR downloadstatus=3");
        // Sorts by descending _id, so rows with a higher _id come first.
        sb.append(" order by _id DESC ");
        
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(sb.toString(), null);
        }catch (Exception e)
        {
            e.printStackTrace();
            // Forces the failure case into the else branch below, which closes everything and
            // returns null.
            cursor = null;
        }

        if (cursor != null)
        {
            list = new ArrayList<DownloadItem>();

            while (cursor.moveToNext())
            {
                list.add(cursorToEntity(cursor));
            }
            cursor.close();
            dbHelper.close();
            if (db != null)
            {
                db.close();
            }
        }else
        {
            dbHelper.close();
            if (db != null)
            {
                db.close();
            }
        }
        
        return list;
    }
    
    /**
     * Every row, in the table's natural order. Same rules as queryUnfinishedTasksOrdered: an empty
     * list when the table is empty, null if the query throws, and possible null elements.
     */
    public synchronized ArrayList<DownloadItem> queryAll()
    {
        ArrayList<DownloadItem> list = null;

        StringBuffer sb = new StringBuffer();
        sb.append("select * from download ");

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(sb.toString(), null);
        }catch (Exception e)
        {
            e.printStackTrace();
            cursor = null;
        }

        if (cursor != null)
        {
            list = new ArrayList<DownloadItem>();
            while (cursor.moveToNext())
            {
                list.add(cursorToEntity(cursor));
            }
            cursor.close();
            dbHelper.close();
            if (db != null)
            {
                db.close();
            }
        }else
        {
            dbHelper.close();
            if (db != null)
            {
                db.close();
            }
        }
        
        return list;
    }
    
    /**
     * Only rows with status 1, newest _id first. Same empty, null and null-element rules as
     * queryUnfinishedTasksOrdered.
     */
    public synchronized ArrayList<DownloadItem> queryDownloadedTasks()
    {
        ArrayList<DownloadItem> list = null;
        SystemClock.uptimeMillis();

        StringBuffer sb = new StringBuffer();
        sb.append("select * from download ");
        sb.append(" where downloadstatus=1");
        sb.append(" order by _id DESC ");
        
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(sb.toString(), null);
        }catch (Exception e)
        {
            e.printStackTrace();
            Log.d(TAG, "deleteById throws exception ");
        }

        if (cursor != null)
        {
            list = new ArrayList<DownloadItem>();
            while (cursor.moveToNext())
            {
                list.add(cursorToEntity(cursor));
            }
            cursor.close();
            dbHelper.close();
            if (db != null)
            {
                db.close();
            }
        }else
        {
            dbHelper.close();
            if (db != null)
            {
                db.close();
            }
        }
        
        return list;
    }
    
    /**
     * <p>
     * 根据url删除本地记录
     * </p>
     * 
     * 
     * @param url
     * @return 删除的行数
     */
    public synchronized int deleteByUrl(String url)
    {
        // Removes every row whose url equals the argument and returns how many were removed, or 0
        // if the delete throws. insert calls it first, and because both methods synchronize on the
        // same instance, that nested call does not block.
        SQLiteDatabase db = null;

        StringBuffer where = new StringBuffer();

        where.append("url").append("=?");

        try
        {
            db = dbHelper.getWritableDatabase();
            return db.delete("download", where.toString(), new String[]{url});
        }catch (Exception e)
        {
            e.printStackTrace();
            Log.d(TAG, "deleteById throws exception ");
            return 0;
        }finally
        {
            dbHelper.close();
            if (db != null)
            {
                db.close();
            }
        }
    }

    /**
     * Reads the cursor's current row by column name into a new item. It returns null if the cursor
     * is null or if any read throws, for example when the cursor is not on a row or a column is
     * missing.
     */
    private synchronized DownloadItem cursorToEntity(Cursor cursor) {
        DownloadItem entity = null;

        if (cursor == null)
        {
            return entity;
        }

        try
        {
            // only handed out once every column was read
            DownloadItem item = new DownloadItem();
            item.setTitle(cursor.getString(cursor.getColumnIndex("name")));
            item.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            item.setSize(cursor.getInt(cursor.getColumnIndex("size")));
            item.setStatus(cursor.getInt(cursor.getColumnIndex("downloadstatus")));
            item.setDownloadedSize(cursor.getInt(cursor.getColumnIndex("downloadedsize")));
            item.setDownloadTime(cursor.getInt(cursor.getColumnIndex("downloadtime")));
            item.setProgress(cursor.getDouble(cursor.getColumnIndex("downloadcost")));
            item.setState(cursor.getInt(cursor.getColumnIndex("downloadDetail")));
            item.setSpeed(cursor.getDouble(cursor.getColumnIndex("freePage")));
            item.setName(cursor.getString(cursor.getColumnIndex("downloadpath")));
            item.setLocalPath(cursor.getString(cursor.getColumnIndex("downloadScale")));
            item.setImageUrl(cursor.getString(cursor.getColumnIndex("downloaSupplier")));
            entity = item;

        }catch (Exception e)
        {
            e.printStackTrace();
        }

        return entity;
    }
}
