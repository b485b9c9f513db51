/*
 * A recharge panel. The user picks one of six amounts with radio buttons and confirms; a
 * background task then asks the server for an order, using the session's merchant number, username
 * and token. On PayFlag 111, the task hands the returned orderId and a hashed auth key to
 * PayClient, and PayCallback reports the outcome through the host's handler or as a toast.
 * setActivity should be called before confirming, because the progress dialog and the toasts are
 * built from that activity.
 */
package com.privaria.usertraffic.app.wiipay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.rx.pay.PayClient;
import com.privaria.usertraffic.app.net.ApiClient;
import com.privaria.usertraffic.app.f.ApiException;
import com.privaria.usertraffic.app.f.CustomerService;
import com.privaria.usertraffic.app.f.DialogUtil;
import com.privaria.usertraffic.app.f.LoginChecker;
import com.privaria.usertraffic.app.f.LoginSession;
import com.lorvitec.Book2.utils.Md5Util;
import com.privaria.usertraffic.app.f.ResourceUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WiipayRechargeView extends LinearLayout implements OnClickListener {

	private Handler handler;
	private OnClickListener cancelListener;

	/**
	 * Keys 0 to 5 follow the order of money and orderNos, so one index selects both an amount and
	 * a code.
	 */
	HashMap<Integer, RadioButton> radioButtons = new HashMap<Integer, RadioButton>();
	/**
	 * Starts at 0, so confirming without a tap uses amount 1 with code 0001.
	 */
	private int selectedIndex;

	private Activity activity;
	private Context context;
	private ProgressDialog progressDialog;

	public WiipayRechargeView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		this.context = ctx;

		int layoutId = ResourceUtil.getResId(ctx, "vee_wiipay_recharge",
				"layout");
		LayoutInflater layoutInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(layoutId, this);

		// These are parallel to the radio buttons: index i means amount money[i] and code
		// orderNos[i]. The third button's id, vee_money_4, matches amount 4.
		int[] money = { 1, 2, 4, 6, 10, 50 };
		String[] orderNos = { "0001", "0002", "0003", "0004", "0005", "0006" };
		RadioButton rbtMoney_1 = (RadioButton) findViewById(ResourceUtil
				.getResId(ctx, "vee_money_1", "id"));
		selectedIndex = 0;
		RadioButton rbtMoney_2 = (RadioButton) findViewById(ResourceUtil
				.getResId(ctx, "vee_money_2", "id"));
		RadioButton rbtMoney_3 = (RadioButton) findViewById(ResourceUtil
				.getResId(ctx, "vee_money_4", "id"));
		RadioButton rbtMoney_4 = (RadioButton) findViewById(ResourceUtil
				.getResId(ctx, "vee_money_6", "id"));
		RadioButton rbtMoney_5 = (RadioButton) findViewById(ResourceUtil
				.getResId(ctx, "vee_money_10", "id"));
		RadioButton rbtMoney_6 = (RadioButton) findViewById(ResourceUtil
				.getResId(ctx, "vee_money_50", "id"));
		RadioButton[] checkRB = new RadioButton[money.length];
		checkRB[0] = rbtMoney_1;
		checkRB[1] = rbtMoney_2;
		checkRB[2] = rbtMoney_3;
		checkRB[3] = rbtMoney_4;
		checkRB[4] = rbtMoney_5;
		checkRB[5] = rbtMoney_6;

		// Each radio button routes to this view's onClick, which keeps the selection single by
		// hand.
		for (int i = 0; i < checkRB.length; i++) {
			checkRB[i].setOnClickListener(this);
			radioButtons.put(i, checkRB[i]);
		}

		Button btmOk = (Button) findViewById(ResourceUtil.getResId(ctx,
				"vee_ok", "id"));
		btmOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The early return needs both conditions, not logged in and an activity set; with
				// activity null, the task still starts.
				if (!LoginChecker.isLoggedIn(context) && activity != null) {
					return;
				}
				int amount = money[selectedIndex];

				OrderInfo order = new OrderInfo();
				// For example, selectedIndex 4 gives code 0005 and amount 10.
				order.orderNo = orderNos[selectedIndex];
				order.amount = amount;
				new RechargeTask(activity, order).execute();
			}
		});
		Button btnCancel = (Button) findViewById(ResourceUtil.getResId(ctx,
				"vee_cancle", "id"));
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (cancelListener != null) {
					cancelListener.onClick(v);
				}
			}
		});

		// inflate with a root returns that root, so view is this layout and this lookup matches
		// findViewById.
		Button btnKf = (Button) view.findViewById(ResourceUtil.getResId(ctx,
				"vee_kefu", "id"));
		btnKf.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				CustomerService.open(context);
			}
		});
	}

	/**
	 * Runs before a new dialog is shown and after the task ends; exceptions from dismiss are
	 * printed and ignored.
	 */
	void dismissProgress() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void release() {

	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setCancelListener(OnClickListener cancelListener) {
		this.cancelListener = cancelListener;
	}

	@Override
	public void onClick(View v) {

		// Keys run from 0 to size-1, so get(i) finds a button each time. The tapped button is
		// checked and the rest are unchecked; for example, tapping vee_money_6 sets selectedIndex
		// 3.
		for (int i = 0; i < radioButtons.size(); i++) {
			if (radioButtons.get(i).getId() == v.getId()) {
				radioButtons.get(i).setChecked(true);
				selectedIndex = i;
			} else {
				radioButtons.get(i).setChecked(false);
			}
		}
	}

	class OrderInfo {
		String orderNo;
		/**
		 * Holds the int from money widened to double and is passed unchanged to
		 * ApiClient.createOrder.
		 */
		double amount;
	}

	private class RechargeTask extends AsyncTask<Void, Void, JSONObject> {

		private Activity activity;

		private OrderInfo order;

		private RechargeTask(Activity activity, OrderInfo order) {
			this.activity = activity;
			this.order = order;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Dismissing first means a second task replaces the dialog instead of stacking
			// another.
			dismissProgress();
			progressDialog = DialogUtil.createProgressDialog(activity, null,
					"正在获取订单信息...", false, true);
			progressDialog.show();
		}

		protected JSONObject doInBackground(Void... params) {

			JSONObject orderRet = null;
			try {

				// All three values come from the shared LoginSession and are null if nothing set
				// them.
				String merchantNo = LoginSession.getInstance()
						.getMerchantNo();
				String accountNo = LoginSession.getInstance().getUsername();
				String token = LoginSession.getInstance().getToken();

				orderRet = ApiClient.createOrder(merchantNo, accountNo,
						token, order.amount);

			} catch (ApiException e) {
			}
			// Stays null on ApiException, which onPostExecute reports as no connection.
			return orderRet;
		}

		@Override
		protected void onPostExecute(JSONObject orderInfo) {

			super.onPostExecute(orderInfo);
			dismissProgress();
			if (orderInfo != null) {
				try {
					// A missing or non-numeric PayFlag throws JSONException and ends in the
					// generic error toast.
					int payFlag = orderInfo.getInt("PayFlag");
					if (payFlag == 111) {
						String orderId = orderInfo.getString("orderId");
						orderInfo.getString("notify_url");
						if (orderId == null)
							return;
						try {
							
							Log.e("xyh", "mCon="+context);
							// Built from the view's context field, not from the task's activity.
							PayClient payClient=new PayClient(context);
							Map<String, String> params =new HashMap<String, String>();
							params.put("orderId", orderId);
							// authKey is the MD5 of orderId followed by a fixed suffix.
							String authKey=Md5Util.md5(orderId+"AUTH_SALT_PLACEHOLDER");
							params.put("authKey", authKey);
							payClient.setParams(params);
							// The local code from orderNos is pay's first argument, while the
							// server orderId travels in params.
							payClient.pay(order.orderNo, new PayCallback());
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {
						// Any PayFlag other than 111 is shown unchanged in the toast.
						Toast.makeText(WiipayRechargeView.this.activity, "系统错误，错误码：" + payFlag, Toast.LENGTH_SHORT)
								.show();
					}
				} catch (JSONException e) {
					Toast.makeText(WiipayRechargeView.this.activity, "系统错误.", Toast.LENGTH_SHORT).show();
				}

			} else {
				
				Toast.makeText(WiipayRechargeView.this.activity, "无法和服务器建立连接，请选择其他充值方式...",
									Toast.LENGTH_SHORT).show();
			}

		}
	}

	class PayCallback implements PayClient.Callback {

		@Override
		public void onResult(Map<String, String> maps) {
			// The result entry must be present, or equals throws on null.
			if (maps.get("result").equals("success")) {
				String pay_result = "支付成功！";
				// price must be present and numeric; it becomes total_fee next to error_code 9000,
				// the success code in ErrorResponses.fromPayCode.
				double price = Double.parseDouble(maps.get("price").trim());
				if (handler != null) {
					Message msg = new Message();
					JSONObject jobj = new JSONObject();
					try {
						jobj.put("error_code", 9000);
						jobj.put("total_fee", price);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The handler gets the JSON as a string in msg.obj, such as
					// {"error_code":9000,"total_fee":10.0}.
					msg.obj = jobj.toString();
					handler.sendMessage(msg);
				} else {
					Toast.makeText(activity, pay_result, Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				// Any result other than "success" only shows this toast and never reaches the
				// handler.
				Toast.makeText(activity, "支付失败，请选择其他充值方式...",
						Toast.LENGTH_SHORT).show();
			}
		}

	}
}
