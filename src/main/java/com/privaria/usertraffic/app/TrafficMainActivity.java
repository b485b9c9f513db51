/*
 * Hosts the recharge, exchange, navigation and bind-mail fragments under a header that shows the
 * user name and balance, and returns a JSON result to the code that launched it. start registers
 * the caller's ResultCallback and RechargeCallback in static maps under one nanoTime key and
 * passes that key in the intent. finishWithResult later looks the result callback up, calls it,
 * removes it and finishes. onDestroy sends an empty JSON object if no result was sent, and drops
 * the recharge callback. refreshUserInfo runs BalanceTask, which fetches the balance, stores it in
 * LoginSession and redraws the header.
 */
package com.privaria.usertraffic.app;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.privaria.usertraffic.app.net.UserApiClient;
import com.privaria.usertraffic.app.f.ResourceUtil;
import com.privaria.usertraffic.app.f.Logger2;
import com.privaria.usertraffic.app.f.LoginSession;
import com.privaria.usertraffic.app.util.ResultCodes;

import java.util.HashMap;

import org.json.JSONObject;

public class TrafficMainActivity extends FragmentActivity {

	private FragmentManager fragmentManager;
	private FragmentTransaction transaction;
    private Fragment currentFragment;
    private Fragment accountFragment;
    private RechargeFragment rechargeFragment;
    private Fragment navFragment;
    private Fragment exchangeFragment;
    private Fragment activeFragment;
    private String exchangeOrder = null;
    private String callBackKey = null;
    private String rechargeCallBackKey = null;
    /**
     * Static, so the launching code and the new activity instance share them. Entries stay until
     * finishWithResult or onDestroy removes them.
     */
    protected static HashMap<String, ResultCallback> callbacks = new HashMap<String, ResultCallback>();
    protected static HashMap<String, RechargeCallback> rechargeCallbacks = new HashMap<String, RechargeCallback>();
    
    /**
     * -1 means no balance is known yet; updateUserInfo keeps this field as the last shown value.
     */
    private double balance = -1;
    
    /**
     * Set by finishWithResult so that onDestroy does not report a second result.
     */
    private boolean callbackSent = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent arg = getIntent();
        int fragment = arg.getIntExtra("default_fragment", -1);
        // The keys are read before any check, so even a refused launch can reach its callback.
        callBackKey = arg.getStringExtra("call_back_key");
        rechargeCallBackKey = arg.getStringExtra("recharge_call_back_key");
        // Only fragments 1 to 4 exist. Any other value is refused with -303 before a layout is
        // set.
        if (fragment < 1 || fragment > 4) {
        	finishWithResult(ResultCodes.toJson(-303));
        	return;
        } 
        // The exchange screen needs both the signed order and a callback key to report to.
        if (fragment == 2) {
        	if (arg == null ||
        		TextUtils.isEmpty(arg.getStringExtra("exchange_order")) ||
        		TextUtils.isEmpty(arg.getStringExtra("call_back_key"))) {
        		finishWithResult(ResultCodes.toJson(-303));
            	return;
        	}
        }
        // Recharge needs a user id; without one, the bind-mail screen opens instead.
        if (fragment == 1) {
        	if (TextUtils.isEmpty(LoginSession.getInstance().getUserId())) {
        		fragment = 4;
        	}
        }
        exchangeOrder = arg.getStringExtra("exchange_order");
        setContentView(ResourceUtil.getId(this, "vee_head_base", "layout"));
        // activeFragment remembers the first screen; onBackPressed closes the activity when back
        // is pressed on it.
        activeFragment = this.switchFragment(fragment);
        // Shows the session's cached name and balance at once, then refreshUserInfo starts a fresh
        // balance fetch.
        updateUserInfo(LoginSession.getInstance().getToken(), LoginSession.getInstance().getBalance());
        refreshUserInfo();
        
        Button checkBut = (Button)findViewById(ResourceUtil.getId(this, "vee_check_recharge_record", "id"));
        checkBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RecordActivity.start(TrafficMainActivity.this, LoginSession.getInstance().getToken(), LoginSession.getInstance().getMerchantNo(), LoginSession.getInstance().getAccount());
				
			}
        });
        
    }
    
    /**
     * Opens this screen on fragment 1 to 4 (recharge, exchange, navigation, bind e-mail).
     * exchangeOrder is the order that fragment 2 shows (LoginChecker.parseParams, signed with
     * SignUtil); callback gets the result JSON and rechargeCallback each recharge (either may be
     * null).
     */
    public static void start(Context context, int defaultFragment, String exchangeOrder,
            ResultCallback callback, RechargeCallback rechargeCallback) {
        String key = String.valueOf(System.nanoTime());
        callbacks.put(key, callback);
        rechargeCallbacks.put(key, rechargeCallback);
        context.startActivity(new Intent(context, TrafficMainActivity.class)
                .putExtra("default_fragment", defaultFragment).putExtra("exchange_order", exchangeOrder)
                .putExtra("call_back_key", key).putExtra("recharge_call_back_key", key));
    }

    public Fragment getActiveFragment() {
    	return activeFragment;
    }
    
    private void updateUserInfo ( final String name, double blance) {
        TextView nameView = (TextView) findViewById(ResourceUtil.getId(this, "vee_user_name", "id"));
        final String unloginlabel = getString(ResourceUtil.getId(this, "vee_unlogin_name_label", "string"));
        // Callers pass the session token as name, so a missing token shows the not-logged-in
        // label.
        final String displayName = TextUtils.isEmpty(name)?unloginlabel:name;
        nameView.setText(displayName);
        TextView balanceView = (TextView) findViewById(ResourceUtil.getId(this, "vee_user_blances", "id"));
        final String unknowLabel = getString(ResourceUtil.getId(this, "vee_unknow_label", "string"));
        // keep the last known balance when no new value is available
        if (blance < 0 && this.balance > 0) {
        	blance = this.balance;
        } else {
        	this.balance = blance;
        }
  
        // A stored 12.5 with an incoming -1 still shows 12.5. A stored 0 with an incoming -1
        // stores -1 and shows the unknown label, because only a positive stored value is kept.
        final String balanceText = blance<0?unknowLabel:""+blance;
        final String balancelabel = String.format(getString(ResourceUtil.getId(this, "vee_blance_label", "string")), balanceText);
        balanceView.setText(balancelabel);
	}
    
    /**
     * Called on create, on every resume, and from ExchangeFragment after an exchange. Without a
     * token nothing changes; without a merchant number only the name is redrawn and no fetch
     * starts.
     */
    public void refreshUserInfo() {
    	final String name = LoginSession.getInstance().getToken();
    	final String merchantNo = LoginSession.getInstance().getMerchantNo();
    	Logger2.error(true, "xyh", "name="+name+"appName"+merchantNo);
        if (!TextUtils.isEmpty(name)) {
        	updateUserInfo(name, -1);
        	if (!TextUtils.isEmpty(merchantNo)) {
        		new BalanceTask().execute();
        	}
        }
	}

    
	@Override
	protected void onResume() {
		super.onResume();
		Log.e("xyh", "onResume");
		this.refreshUserInfo();
	}
	 
	@Override
	protected void onPause() {
		super.onPause();
		Log.e("xyh", "onPause");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on a visible exchange screen reports -305, like its cancel button. On the recharge
		// screen, handleBack gets the chance to consume the key first.
		if (KeyEvent.KEYCODE_BACK == keyCode && exchangeFragment != null && exchangeFragment.isVisible()) {
			Logger2.debug(true, "TrafficMainActivity", "callBack 1");
			finishWithResult(ResultCodes.toJson(-305));
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode && rechargeFragment != null && rechargeFragment.isVisible() && rechargeFragment.handleBack()) {
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

    protected Fragment switchFragment(int index) {
    	return switchFragment(index, true);
    }
    
    /**
     * Each fragment is created once and reused, so its arguments are set only on first creation
     * and later switches keep the earlier order and keys. The previous current fragment is removed
     * before the new one replaces the container content.
     */
    protected Fragment switchFragment(int index, boolean addToBackStack) {
    	if (fragmentManager == null) {
    		fragmentManager = getSupportFragmentManager();
    	}
    	int fcontainer = ResourceUtil.getId(this, "vee_content", "id");
    	
    	transaction = fragmentManager.beginTransaction();
    	Fragment fragment = currentFragment;
    	if (fragment != null) {
    		transaction.remove(fragment);
            transaction.hide(fragment);
    	}
    	switch (index) {
        case 2:
            if (exchangeFragment == null) {
            	exchangeFragment = new ExchangeFragment();
            	Bundle arg = new Bundle();
            	arg.putString("exchange_order", exchangeOrder);
            	arg.putString("call_back_key", callBackKey);
            	exchangeFragment.setArguments(arg);
            }
            fragment = exchangeFragment;
            transaction.replace(fcontainer, fragment, "123");
            break;
            
        case 1:
            if (rechargeFragment == null) {
            	rechargeFragment = new RechargeFragment();
            	Bundle arg = new Bundle();
            	arg.putString("recharge_call_back_key", rechargeCallBackKey);
            	rechargeFragment.setArguments(arg);
            }
            fragment = rechargeFragment;
            transaction.replace(fcontainer, fragment, "123");
            break;
        case 3:
            if (navFragment == null) {
            	navFragment = new NavFragment();
            }
            fragment = navFragment;
            transaction.replace(fcontainer, fragment, "123");
            break;
        case 4:
            if (accountFragment == null) {
            	accountFragment = new BindMailFragment();
            }
            fragment = accountFragment;
            transaction.replace(fcontainer, fragment, "123");
            break;
    	}
    	
    	if (fragment != null) {
    		transaction.show(fragment);
    	}

    	// Both branches add the transaction to the back stack.
    	if (accountFragment != null && accountFragment.isVisible() || fragment == accountFragment) {
           	transaction.addToBackStack(null);
    	} else {
    		Logger2.debug(true, "xyh", "addToBackStack success mCurrent=" + fragment);
            transaction.addToBackStack(null);
    	}
    	
        transaction.commit();
    	currentFragment = fragment;
		return fragment;
    }
    
    /**
     * Synchronized, and the callback is removed after it is called, so each key gets at most one
     * result. callbackSent is set even when no callback was registered.
     */
    protected synchronized void finishWithResult(JSONObject json) {
    	callbackSent  = true;
    	ResultCallback cb = callbacks.get(callBackKey);
    	if (cb != null) {
            cb.callBack(json.toString());
            callbacks.remove(callBackKey);
    	}
    	finish();
    	Logger2.debug(true, "TrafficMainActivity", "callBack cb=" + cb);
    }
    
    /**
     * Fetches the exchange balance for the session token and merchant number off the main thread,
     * then stores it in LoginSession and redraws the header on the main thread.
     */
    class  BalanceTask extends AsyncTask{
    	
		@Override
		protected Object doInBackground(Object... params) {
			return loadBalance(params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			applyBalance((Double)result);
		}



		protected Double loadBalance(Object... params) {
			final String token = LoginSession.getInstance().getToken();
			final String merchantNo = LoginSession.getInstance().getMerchantNo();
			double money = UserApiClient.getInstance().getExchangeMoney(token, merchantNo);
			Logger2.debug(true, "xyh", "money=" + money);
			return money;
		}
		
		protected void applyBalance(Double result) {
			super.onPostExecute(result);
			LoginSession.getInstance().setBalance(result);
			updateUserInfo(LoginSession.getInstance().getToken(), LoginSession.getInstance().getBalance());
		}
    }
    
    @Override
    public void onBackPressed() {
    	// Back on the first screen, or with no first screen recorded, closes the activity, and
    	// onDestroy then sends an empty result if none was sent. Otherwise the back stack is
    	// popped and the current fragment is removed in a new transaction.
    	if ((activeFragment != null && activeFragment.isVisible())
    			|| activeFragment == null) {
	    	finish();
    	} else {
    		try {
    			super.onBackPressed();
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    		transaction = fragmentManager.beginTransaction();
    		transaction.remove(currentFragment);
            transaction.commit();
    	}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// A caller whose screen closes without a result still gets one call, with an empty JSON
    	// object.
    	if (!this.callbackSent) {
        	finishWithResult(new JSONObject());
    	}
    	// Only the recharge callback map is cleaned here; the result map is cleaned in
    	// finishWithResult.
    	if (rechargeCallbacks != null && rechargeCallBackKey != null) {
    		rechargeCallbacks.remove(rechargeCallBackKey);
    	}
    } 
}
