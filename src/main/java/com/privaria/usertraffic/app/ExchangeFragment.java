/*
 * Validates a signed exchange order and, once the user confirms, submits it to the server,
 * reporting each outcome to the hosting TrafficMainActivity as result JSON. onCreate parses the
 * "exchange_order" argument, checks the required fields and the signature, and sets verified;
 * onCreateView builds the buttons and title only when verified is true. The confirm button starts
 * an ExchangeTask, which reads the order from the shared params map on a worker thread and returns
 * a Message. handleResult turns that Message into either a success result, which finishes the
 * activity via notifyResult, or a toast. The exchanging flag stops a second task from starting
 * until handleResult clears it.
 */
package com.privaria.usertraffic.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.privaria.usertraffic.app.net.ApiClient;
import com.privaria.usertraffic.app.f.ApiException;
import com.privaria.usertraffic.app.f.LoginChecker;
import com.privaria.usertraffic.app.f.LoginSession;
import com.privaria.usertraffic.app.f.Logger2;
import com.privaria.usertraffic.app.f.ResourceUtil;
import com.privaria.usertraffic.app.util.ResultCodes;
import com.privaria.usertraffic.app.util.SignUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeFragment extends Fragment {

	/**
	 * Order fields parsed from the argument. After the signature check it no longer holds "sign",
	 * and ExchangeTask reads it both for the request and for the success result.
	 */
	private Map<String, String> params;
	private TrafficMainActivity activity;
	private View rootView;
	/**
	 * Set by startExchange and cleared in handleResult, so confirm taps made while a request is
	 * running are ignored.
	 */
	private boolean exchanging = false;
	/**
	 * True only when the order passed validateParams and the signature check; both the view setup
	 * and the confirm button depend on it.
	 */
	private boolean verified = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String exchangeOrder = getArguments().getString("exchange_order");
		if (getActivity() instanceof TrafficMainActivity) {
			activity = (TrafficMainActivity)getActivity();
			// Each refusal path reports a code through the activity, which calls the caller's
			// callback and finishes. activity is assigned first because notifyResult dereferences
			// it.
			if (TextUtils.isEmpty(exchangeOrder)) {
				notifyResult(ResultCodes.toJson(-303));
				return;
	    	}
	    	try {
				params = LoginChecker.parseParams(exchangeOrder);
				if (!validateParams(params)) {
					notifyResult(ResultCodes.toJson(-304));
					return;
				} 
				// The signature covers every other field. sign is removed before SignUtil.sign so
				// it is not part of its own input, and the comparison ignores case, so "AB12"
				// matches "ab12".
				String sign = params.get("sign");
				params.remove("sign");
				String realSign = SignUtil.sign(params);
				if (!realSign.toLowerCase().equals(sign.toLowerCase())) {
					notifyResult(ResultCodes.toJson(-306));
					return;
				}
				verified = true;
			} catch (Exception e) {
				notifyResult(ResultCodes.toJson(-304));
				return;
			}
	    	Logger2.debug(true, "xyh", "ExchargeFragment oncreate mParamMap=" + params.toString());
		} else {
			// Without a TrafficMainActivity there is no finishWithResult to call, so the host is
			// just finished and activity and params stay unset.
			getActivity().finish();
			Logger2.error(true, "ExchargeFragment", "error getActivity().finish();");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View dialog = inflater.inflate(ResourceUtil.getId(getActivity(), "vee_exchange", "layout"), null);
		this.rootView = dialog;
		// A refused order has already finished the activity, and its fields may be missing.
		if (verified) {
			initViews(dialog);
		}
		return dialog;
	}
	
	@Override
	public View getView() {
		// Falls back to rootView, saved when the layout was inflated, when super.getView() returns null.
		View view = super.getView();
		if (view == null) {
			view = this.rootView;
		}
		return view;
	}
	
	/**
	 * Hands the JSON to TrafficMainActivity.finishWithResult, which passes it to the registered
	 * callback and finishes the activity.
	 */
	private void notifyResult(JSONObject jsonObject) {
		this.activity.finishWithResult(jsonObject);
	}
	
    /**
     * Requires non-empty game_id, subject, total_fee, game_key, order_id and sign, and a total_fee
     * that parses as an int above zero; "0", "-5" and "1.5" all fail. game_id and game_key are
     * stored in LoginSession as soon as game_id is present, even if a later check fails.
     */
    private boolean validateParams(Map<String, String> map) {
    	if (TextUtils.isEmpty(map.get("game_id"))) {
			return false;
    	} else {
    		LoginSession.getInstance().setMerchantNo(map.get("game_id"));
    		LoginSession.getInstance().setAccount(map.get("game_key"));
        	if (TextUtils.isEmpty(map.get("subject"))) {
    			return false;
        	} else if (TextUtils.isEmpty(map.get("total_fee"))) {
    			return false;
        	}  else if (TextUtils.isEmpty(map.get("game_key"))) {
    			return false;
        	} else if (TextUtils.isEmpty(map.get("order_id"))) {
    			return false;
        	} else {
        		try {
        			int fee = Integer.parseInt(map.get("total_fee"));
            		if (fee <= 0) {
            			return false;
            		}
        		} catch (Exception e) {
        			return false;
        		}
        		if(TextUtils.isEmpty(map.get("sign"))) {
        			return false;
        		} else {
        			return true;
        		}
        	}
    	}
    }
	/**
	 * Wires the recharge, confirm and cancel buttons and fills in the title. It reads params, so
	 * it runs only after a successful verification.
	 */
	private void initViews(View dialog) {
    	final TrafficMainActivity activity = (TrafficMainActivity) getActivity();
        Button rechargeBut = (Button) dialog.findViewById(ResourceUtil.getId(getActivity(), "vee_recharge", "id"));
        rechargeBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                RechargeFragment.openRechargeOrBind(activity);
            }
        });
		
        Button confirmBut = (Button) dialog.findViewById(ResourceUtil.getId(getActivity(), "vee_exchange", "id"));
        confirmBut.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The checks are made again at tap time: the order must be verified, LoginChecker
                // must accept the login, and no request may be in flight.
                if (!verified
                		|| !LoginChecker.checkLogin(ExchangeFragment.this.activity)
                		|| exchanging) {
                	return;
                }
                startExchange();
            }
        });
        Button cancleBut = (Button) dialog.findViewById(ResourceUtil.getId(getActivity(), "vee_cancle", "id"));
        cancleBut.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
            	// Cancelling sends -305, the same code the activity sends when back is pressed on
            	// this fragment.
            	notifyResult(ResultCodes.toJson(-305));
            }
        });
        
        TextView titleView = (TextView) dialog.findViewById(ResourceUtil.getId(getActivity(), "vee_title", "id"));
        

        // total_fee is in hundredths of the displayed amount: "250" appears as 2.5 in the title,
        // next to the subject.
        double total = Double.parseDouble(params.get("total_fee"))/100;
        final String title = "您正在兑换\"" + params.get("subject")+ "\" 共计消耗"+total+"云豆！";
        titleView.setText(title);
	}
	
	/**
	 * Marks the exchange as running before the task starts, so a quick second tap already sees the
	 * flag. The empty JSONObject array matches the cast in doInBackground.
	 */
	private synchronized void startExchange() {
    	exchanging = true;
		new ExchangeTask(activity).execute(new JSONObject[]{});
	}


	
	/**
	 * Runs one exchange request. The non-cancelable dialog covers the screen from onPreExecute
	 * until handleResult, the request runs on a worker thread, and the outcome comes back as a
	 * Message.
	 */
	public class ExchangeTask extends AsyncTask {
		private Activity activity;
		private ProgressDialog progressDialog;
		public ExchangeTask(Activity activity) {
			this.activity = activity;
			progressDialog = new ProgressDialog(this.activity);
		    progressDialog.setCancelable(false);
		    progressDialog.setMessage("正在兑换...");
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.progressDialog.show();
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			return requestExchange((JSONObject[])params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			handleResult((Message)result);
		}

		/**
		 * Builds the request from the order map and the session token; channel, server, notify_url
		 * and game_channel are never validated and may be null. what 100 carries the server JSON
		 * and 200 carries the ResultCodes JSON for the ApiException code. Other exceptions are not
		 * caught here.
		 */
		protected Message requestExchange(JSONObject... params) {
			String token = LoginSession.getInstance().getToken();
			final String gameId = ExchangeFragment.this.params.get("game_id");
			final int fee = Integer.parseInt(ExchangeFragment.this.params.get("total_fee"));
			final String key_game_key = ExchangeFragment.this.params.get("game_key");
			final String key_channel = ExchangeFragment.this.params.get("channel");
			final String key_server = ExchangeFragment.this.params.get("server");
			final String key_notify_url = ExchangeFragment.this.params.get("notify_url");
			final String key_order_id = ExchangeFragment.this.params.get("order_id");
			final String key_game_channel = ExchangeFragment.this.params.get("game_channel");
			Message message = new Message();
			message.what = 200;
			try {
				JSONObject response = ApiClient.exchange( token, gameId, fee, key_game_key, key_game_channel, key_channel, key_server, key_notify_url, key_order_id);
				message.what = 100;
				message.obj = response;
			} catch (ApiException e) {
				e.printStackTrace();
				JSONObject response = ResultCodes.toJson(e.code);
				message.what = 200;
				message.obj = response;
			}
			return message;
		}
		

		/**
		 * Runs on the main thread. exchanging is cleared first so the user can retry after any
		 * failure.
		 */
		protected void handleResult(Message message) {
			super.onPostExecute(message);
			exchanging = false;
			progressDialog.dismiss();
			int what = message.what;
			JSONObject data = (JSONObject)message.obj;
			switch(what) {
			case 100:
				try {
	        		int errno = data.getInt("errno");
	        		// Only errno 100 from the server counts as success. The result sent back
	        		// combines code 100 with the order's fee, notify URL and id, plus the server's
	        		// sign as server_sign.
	        		if (errno == 100) {
	        			int fee = Integer.parseInt(ExchangeFragment.this.params.get("total_fee"));
	        			String notifyUrl = ExchangeFragment.this.params.get("notify_url");
	        			String orderId = ExchangeFragment.this.params.get("order_id");
	        			String sign = data.getString("sign");
	        			JSONObject json = ResultCodes.toJson(100);
	        			json.put("total_fee", fee);
	        			json.put("notify_url", notifyUrl);
	        			json.put("order_id", orderId);
	        			json.put("server_sign", sign);
	        			notifyResult(json);
	        			if (getActivity() instanceof TrafficMainActivity && !getActivity().isFinishing()) {
	        				((TrafficMainActivity) getActivity()).refreshUserInfo();
	        			}
	        			
	        		} else {
	        			// Any other errno keeps the screen open and shows the message that
	        			// ResultCodes maps it to.
	        			Toast.makeText(ExchangeFragment.this.activity, ResultCodes.toErrorJson(errno).getString("error_message"), 1000).show();
	        		}
	        	} catch (JSONException e) {
	        		Toast.makeText(ExchangeFragment.this.activity, "未知错误！", 1000).show();
	        		e.printStackTrace();
	        	}
				break;
			case 200:
				try {
					// On the ApiException path, data was built with ResultCodes.toJson and is read
					// here for error_message.
					Toast.makeText(ExchangeFragment.this.activity, data.getString("error_message"), 1000).show();
				} catch (JSONException e) {
	        		Toast.makeText(ExchangeFragment.this.activity, "未知错误！", 1000).show();
	        		e.printStackTrace();
				}
			}
		}
	}

}
