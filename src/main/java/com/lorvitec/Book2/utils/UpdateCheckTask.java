/*
 * Wraps the background version check with UI. Unless silent, a progress dialog shows before the
 * check and is cancelled after it. When an update is found, a dialog offers to open the download
 * address in MainActivity; otherwise a toast says the app is current, again only when not silent.
 * onPostExecute and onProgressUpdate hand their untyped arguments to typed helpers.
 */
package com.lorvitec.Book2.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.lorvitec.ui.activities.MainActivity;
import com.lorvitec.utils.ResourceUtils;

public class UpdateCheckTask extends OnlineCheckTask {

    private ProgressDialog progressDialog;
    private Context context;
    /**
     * When true, neither the progress dialog nor the up-to-date toast appears, but the update
     * dialog still does.
     */
    private boolean silent;
    private VersionChecker helper2;

    public UpdateCheckTask(Context context, boolean silent) {
    	helper2 = VersionChecker.getInstance();
        this.context = context;
        this.silent = silent;
    }
    
    @Override
    protected Boolean checkOnline(Context... param) {
    	return super.checkOnline(param);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is only created here, and showResult cancels it under the same condition, so
        // silent runs never touch the field.
        if(!silent) {
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("正在检测新版本");
            progressDialog.show();
        }
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        handleProgress((String[])values);
    }
    
    protected void handleProgress(String... values) {
    	super.onProgressUpdate(values);
    }

    
    @Override
    protected void onPostExecute(Object o) {
    	showResult((Boolean)o);
    }
    
    
    protected void showResult(Boolean result) {
    	super.onPostExecute(result);
        if(!silent) {
            progressDialog.cancel();
        }


        if(result) {            
            new AlertDialog.Builder(this.context)
                    .setTitle("新版本下载")
                    .setMessage("有新的版本可以下载，是否下载？")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The download address is the server host followed by the app key,
                            // opened through the shared MainActivity instance.
                            MainActivity.instance.loadUrl(String.valueOf(Common.serverHost) + Common.appKey, false);
                        }
                    })
                    .setNegativeButton(ResourceUtils.getResourceId("string","browser_Cancel",this.context.getPackageName()), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
        }else{
        	if (!silent) {
        		Toast i = Toast.makeText(this.context, "已经是最新版本", Toast.LENGTH_LONG);
            	i.show();
			}

        }
    }

}
