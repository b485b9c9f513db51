/*
 * Runs the version check off the main thread: doInBackground casts its parameters to a Context
 * array, and the task yields whether VersionChecker reports an update for the current version
 * code.
 */
package com.lorvitec.Book2.utils;

import android.content.Context;
import android.os.AsyncTask;

/**
 * 通过这个类来判断是否有最新的版本
 */
public class OnlineCheckTask extends AsyncTask {

    private VersionChecker helper;
    
    protected Boolean checkOnline(Context... param) {
    	Context context = param[0];
    	helper = VersionChecker.getInstance();
    	
    	if(helper.needUpdate(context, VersionChecker.getVersionCode(context))){
    		return true;
    	}
    	return false;
    }

	@Override
	protected Object doInBackground(Object... params) {
		return checkOnline((Context[]) params);
	}

}
