/*
 * A record screen that swaps between two fragments in one container and keeps each fragment alive
 * after it is first created. onCreate reads three intent extras, builds the views and opens the
 * first tab. Checking either tab button calls showTab, which hides and detaches the current
 * fragment, then attaches and shows the chosen one. The extras are exposed through getters, and
 * start packs them into the launching intent.
 */
package com.privaria.usertraffic.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.privaria.usertraffic.app.f.ResourceUtil;

/**
 * Shows two record tabs inside vee_content: recharge (RechargeRecordFragment) and exchange
 * (RecordFragment). Requires the name, appid and appkey extras.
 */
public class RecordActivity extends FragmentActivity {

    private FragmentManager fragmentManager;
    /**
     * Holds only the transaction from the latest showTab call, which is committed before that call
     * returns.
     */
    private FragmentTransaction transaction;

    private Fragment rechargeFragment;
    private Fragment exchangeFragment;
    /**
     * The fragment now shown in the container, or null before the first showTab.
     */
    private Fragment currentFragment;

    private String appName;
    private String appId;
    private String appKey;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() == null) finish();
        appName = getIntent().getStringExtra("name");
        appId = getIntent().getStringExtra("appid");
        appKey = getIntent().getStringExtra("appkey");


        // Any missing or empty extra closes the screen. finish() only marks the activity for
        // closing and does not end this method, so initViews and showTab(0) still run.
        if (TextUtils.isEmpty(appName) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            finish();
        }

        initViews();
        showTab(0);

    }

    protected String getAppName() {
        return appName;
    }

    protected String getAppId() {
        return appId;
    }

    private void initViews() {
        setContentView(ResourceUtil.getIdentifier(this, "vee_record", "layout"));

        Button back = (Button) findViewById(ResourceUtil.getIdentifier(this, "vee_back", "id"));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordActivity.this.finish();
            }
        });

        final RadioButton rechargeButton = (RadioButton) findViewById(ResourceUtil.getIdentifier(this, "vee_recharge", "id"));
        final RadioButton exchangeButton = (RadioButton) findViewById(ResourceUtil.getIdentifier(this, "vee_exchange", "id"));

        // Only the button that becomes checked reacts. A callback with isChecked false is ignored,
        // so each switch runs showTab once.
        rechargeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The checked tab gets the darker of the two grays and the other tab gets the
                    // lighter one.
                    rechargeButton.setTextColor(0xff767676);
                    exchangeButton.setTextColor(0xffB6B6B6);
                    showTab(0);
                }

            }
        });
        exchangeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    exchangeButton.setTextColor(0xff767676);
                    rechargeButton.setTextColor(0xffB6B6B6);
                    showTab(1);
                }
            }
        });


    }

    /**
     * 切换Fragment
     */
    private void showTab(int tab) {
        int vee_content = ResourceUtil.getIdentifier(this, "vee_content", "id");

        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }

        transaction = fragmentManager.beginTransaction();
        // The outgoing fragment is hidden as well as detached, and the incoming one is shown at
        // the end even if it was hidden earlier.
        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }

        switch (tab) {
            case 0:
                // Created and added only on the first visit, with the tag "0"; later visits reuse
                // the same instance.
                if (rechargeFragment == null) {
                    rechargeFragment = new RechargeRecordFragment();
                    transaction.add(vee_content, rechargeFragment, "" + tab);
                }

                // When showTab is called for the tab already shown, that same fragment is detached
                // and then reattached within this one transaction.
                if (currentFragment != null) {
                    transaction.detach(currentFragment);
                }

                currentFragment = rechargeFragment;
                transaction.attach(rechargeFragment);
                break;
            case 1:
                if (exchangeFragment == null) {
                    exchangeFragment = new RecordFragment();
                    transaction.add(vee_content, exchangeFragment, "" + tab);
                }
                if (currentFragment != null) {
                    transaction.detach(currentFragment);
                }
                currentFragment = exchangeFragment;
                transaction.attach(exchangeFragment);
                break;

        }

        // This is null only if tab is neither 0 nor 1 and no tab has been shown yet.
        if (currentFragment != null) {
            transaction.show(currentFragment);
        }

        transaction.commit();
    }


    public static void start(Context context, String name, String appid, String appkey) {

        // appkey is not checked here. An empty one reaches onCreate, which then finishes the
        // activity.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(appid)) {
            return;
        }

        Intent intent = new Intent(context, RecordActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("appid", appid);
        intent.putExtra("appkey", appkey);

        context.startActivity(intent);
    }

    public String getAppKey() {
        return appKey;
    }

}
