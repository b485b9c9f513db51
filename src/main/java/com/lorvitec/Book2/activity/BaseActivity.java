/*
 * Lets activities look up resource ids by type and name at run time.
 */
package com.lorvitec.Book2.activity;

import android.app.Activity;

public class BaseActivity extends Activity {


    protected int getResId(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }
}
