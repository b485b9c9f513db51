/*
 * Holds process-wide state that the browser screens share, reached through getInstance: the web
 * views, a SharedPreferences, the download list, and two host-name lists read from NameStore. Each
 * name list is loaded from the database on its first request and cached until its clear method
 * drops it; the next request then reloads it. Only the two task-removal methods are synchronized.
 */
package com.lorvitec.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lorvitec.data.NameStore;
import com.lorvitec.browser.model.DownloadResult;
import com.lorvitec.ui.components.CustomWebView;

import java.util.ArrayList;
import java.util.List;

public final class CacheManager {
	private SharedPreferences preferences;
	private List<CustomWebView> webViews;
	private List<String> names=null;
	private List<String> otherNames=null;
	private List<DownloadResult> tasks=new ArrayList<DownloadResult>();
	private CacheManager(){
		
	}
	public static CacheManager getInstance(){
		return CacheManagerHolder.instance;
	}
	public List<CustomWebView> getWebViews() {
		return webViews;
	}
	public void setWebViews(List<CustomWebView> webViews) {
		this.webViews = webViews;
	}
	
	public SharedPreferences getPreferences() {
		return preferences;
	}
	public void setPreferences(SharedPreferences preferences) {
		this.preferences = preferences;
	}
	
	public List<DownloadResult> getTasks(){
		return tasks;
	}
	
	/**
	 * Copies the unfinished tasks into a new list and swaps it in. The old list is cleared first,
	 * so any caller still holding it from getTasks now sees it empty.
	 */
	public synchronized void removeFinishedTasks(){
		List<DownloadResult> list=new ArrayList<DownloadResult>();
		for(DownloadResult result:tasks){
			if(!result.isFinished())
				list.add(result);
		}
		tasks.clear();
		tasks=list;
	}
	public synchronized void removeTask(int position){
		
		Log.d("------------","--------------");
		// position must lie within the list; List.remove(int) throws IndexOutOfBoundsException
		// otherwise.
		this.tasks.remove(position);
	}
	
	/**
	 * Holder idiom: the JVM creates the single instance when getInstance first touches this class.
	 */
	private static final class CacheManagerHolder{
		private static final CacheManager instance;
		static{
			instance=new CacheManager();
		}
	}
	
	/**
	 * The store is opened, read and closed only on the first call after a clear; ctx is used only
	 * then.
	 */
	public List<String> getNames(Context ctx){
		if(names==null){
			NameStore store=new NameStore(ctx);
			store.open();
			names=store.queryNames();
			store.close();
		}
		return names;
	}
	public void clearNames(){
		names=null;
	}
	public List<String> getOtherNames(Context ctx){
		if(otherNames==null){
			NameStore store=new NameStore(ctx);
			store.open();
			otherNames=store.queryOtherNames();
			store.close();
		}
		return otherNames;
	}
	public void clearOtherNames(){
		otherNames=null;
	}

}
