/*
 * Offers recharge methods in one layout with four panels (success, choice, amount form, mobile
 * view), switched by visibility. From the choice panel, pages 1 and 2 show an amount form that
 * pays through Alipay or Tenpay, page 3 shows WiipayRechargeView, and another button starts
 * ShenzhoufuRecharge, whose result arrives in onActivityResult. Payment code reports back through
 * payHandler with JSON. On error_code 9000 it shows success, notifies the callback registered
 * under callBackKey, and refreshes user info. successShown records that a non-choice panel is up,
 * so handleBack can return to the choice panel.
 */
package com.privaria.usertraffic.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.privaria.usertraffic.tenpay.TenpayRecharge;
import com.privaria.usertraffic.app.recharge.impl.AlipayRechargeManager;
import com.privaria.usertraffic.app.f.CustomerService;
import com.privaria.usertraffic.app.f.LoginChecker;
import com.privaria.usertraffic.app.f.LoginSession;
import com.privaria.usertraffic.app.f.ResourceUtil;
import com.privaria.usertraffic.app.wiipay.WiipayRechargeView;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeFragment extends Fragment {
	/**
	 * Fallback for getView when the framework's view is null; showSuccess also falls back to it
	 * when given null.
	 */
	private View rootView;
	/**
	 * True while the success panel or any payment page is showing (showPage sets it too), false on
	 * the choice panel.
	 */
	private boolean successShown = false;
	/**
	 * Key into TrafficMainActivity.rechargeCallbacks, taken from the fragment arguments.
	 */
	private String callBackKey;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs an arguments bundle; without one, getArguments() is null and this line throws
		// NullPointerException.
		callBackKey = getArguments().getString("recharge_call_back_key");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(ResourceUtil.getResId(getActivity(),
				"vee_recharge", "layout"), null);
		showChoice(view);
		rootView = view;
		return view;
	}

	@Override
	public View getView() {
		View v = super.getView();
		if (v == null) {
			v = rootView;
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Does nothing when the user is not logged in. A logged-in user with an empty user id goes to
	 * fragment index 4; any other logged-in user goes to index 1.
	 */
	public static void openRechargeOrBind(TrafficMainActivity activity) {
		if (LoginChecker.isLoggedIn(activity)) {
			if (TextUtils.isEmpty(LoginSession.getInstance().getUserId())) {
				activity.switchFragment(4);
			} else {
				activity.switchFragment(1);
			}
		}
	}

	private void showSuccess(View v, double money) {
		successShown = true;
		// A null view falls back to rootView.
		final View view = v != null ? v : rootView;
		view.findViewById(
				ResourceUtil.getResId(getActivity(), "vee_recharge_success",
						"id")).setVisibility(View.VISIBLE);
		view.findViewById(
				ResourceUtil.getResId(getActivity(), "vee_choice", "id"))
				.setVisibility(View.GONE);
		view.findViewById(
				ResourceUtil.getResId(getActivity(), "vee_recharge_main", "id"))
				.setVisibility(View.GONE);
		view.findViewById(
				ResourceUtil.getResId(getActivity(), "vee_mobile", "id"))
				.setVisibility(View.GONE);

		// 关闭按钮
		Button btn = (Button) view.findViewById(ResourceUtil.getResId(
				getActivity(), "vee_success_cancel", "id"));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChoice(getView());
			}
		});

		// 兑换按钮
		btn = (Button) view.findViewById(ResourceUtil.getResId(getActivity(),
				"vee_success_exchange", "id"));
		// Hidden by default. It appears, and switches to index 2, only when the host's active
		// fragment is an ExchangeFragment.
		btn.setVisibility(View.GONE);
		if ((getActivity() instanceof TrafficMainActivity)
				&& ((TrafficMainActivity) getActivity()).getActiveFragment() instanceof ExchangeFragment) {
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((TrafficMainActivity) getActivity()).switchFragment(2);
				}
			});
		}

		// 显示充值成功提示，金额部分标红
		TextView toastView = (TextView) view.findViewById(ResourceUtil
				.getResId(getActivity(), "vee_recharge_success_toast", "id"));
		String successStr = getString(ResourceUtil.getResId(getActivity(),
				"vee_recharge_success_label2", "string"));
		String yundouLabel = getString(ResourceUtil.getResId(getActivity(),
				"vee_yundou_label", "string"));
		// With money 10.0 the tail starts "10.0" (a double's toString), followed by the label. The
		// span runs from indexOfTail to the end, so only the amount and label are coloured opaque
		// red.
		String tail = money + yundouLabel;
		String all = successStr + tail;
		int indexOfTail = successStr.length();

		SpannableString ss = new SpannableString(all);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xffff0000);
		ss.setSpan(colorSpan, indexOfTail, ss.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		toastView.setText(ss);
	}

	/**
	 * Resets successShown, shows only the choice panel, and rebinds all four method buttons each
	 * time it is called.
	 */
	private void showChoice(View v) {
		successShown = false;
		v.findViewById(
				ResourceUtil.getResId(getActivity(), "vee_recharge_success",
						"id")).setVisibility(View.GONE);
		v.findViewById(
				ResourceUtil.getResId(getActivity(), "vee_recharge_main", "id"))
				.setVisibility(View.GONE);
		v.findViewById(
				ResourceUtil.getResId(getActivity(), "vee_mobile", "id"))
				.setVisibility(View.GONE);
		v.findViewById(ResourceUtil.getResId(getActivity(), "vee_choice", "id"))
				.setVisibility(View.VISIBLE);

		Button btn = (Button) v.findViewById(ResourceUtil.getResId(
				getActivity(), "vee_alipay", "id"));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPage(getView(), 1);
			}
		});

		btn = (Button) v.findViewById(ResourceUtil.getResId(getActivity(),
				"vee_shenzhoufu", "id"));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 0. startActivityFromFragment routes the result back to this
				// fragment's onActivityResult.
				Intent intent = new Intent(getActivity(),
						ShenzhoufuRecharge.class);
				getActivity().startActivityFromFragment(RechargeFragment.this,
						intent, 0);
			}
		});

		btn = (Button) v.findViewById(ResourceUtil.getResId(getActivity(),
				"vee_caifutong", "id"));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPage(getView(), 2);
			}
		});

		btn = (Button) v.findViewById(ResourceUtil.getResId(getActivity(),
				"vee_mobile_bt", "id"));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPage(getView(), 3);
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 200 counts as success, and the "money" extra defaults to 0. Any other
		// code, including a cancel, returns to the choice panel.
		if (resultCode == 200) {
			// 充值成功
			double money = data.getDoubleExtra("money", 0);
			showSuccess(getView(), money);
		} else {
			showChoice(getView());
		}
	}

	/**
	 * Returns true after going back to the choice panel, and false when the choice panel is
	 * already up, so the caller can apply its own back behaviour.
	 */
	public boolean handleBack() {
		boolean consumed = false;
		if (successShown) {
			showChoice(getView());
			consumed = true;
		}

		return consumed;
	}

	private void showPage(View view, int page) {
		// Set even though no success panel is shown, so back from a payment page also returns to
		// the choice panel.
		successShown = true;

		view.findViewById(
				ResourceUtil.getResId(getActivity(), "vee_recharge_success",
						"id")).setVisibility(View.GONE);
		view.findViewById(
				ResourceUtil.getResId(getActivity(), "vee_choice", "id"))
				.setVisibility(View.GONE);

		view.findViewById(
				ResourceUtil.getResId(getActivity(), "vee_recharge_main", "id"))
				.setVisibility(View.GONE);
		view.findViewById(
				ResourceUtil.getResId(getActivity(), "vee_mobile", "id"))
				.setVisibility(View.GONE);
		// Pages 1 and 2 share the amount form, and `page` picks the provider inside the click
		// listener. Page 3 shows the mobile view instead. Any other value leaves every panel
		// hidden.
		switch (page) {
		case 1:
		case 2:
			view.findViewById(
					ResourceUtil.getResId(getActivity(), "vee_recharge_main",
							"id")).setVisibility(View.VISIBLE);
			final EditText moneyEdit = (EditText) view.findViewById(ResourceUtil
					.getResId(getActivity(), "money", "id"));
			Button btn = (Button) view.findViewById(ResourceUtil.getResId(
					getActivity(), "vee_ok", "id"));
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A parse failure leaves money at 0, so the check below rejects it as well.
					// For example, "abc" becomes 0 and "-5" is rejected, while "12.5" goes on to
					// payment.
					double money = 0;
					try {
						money = Double.parseDouble(moneyEdit.getText()
								.toString());
					} catch (Exception e) {
						Toast.makeText(getActivity(), "请输入正确的金额！", 1000)
								.show();
					}
					if (money <= 0) {
						Toast.makeText(getActivity(), "请输入正确的金额！", 1000).show();
					} else {
						// Payment needs both a merchant number and a token from the session.
						if (LoginSession.getInstance().getMerchantNo() == null
								|| LoginSession.getInstance().getToken() == null) {
							Toast.makeText(getActivity(), "用户登录信息异常！", 1000)
									.show();
						} else {
							// Page 1 pays through Alipay and page 2 through Tenpay. Both report
							// back through payHandler.
							if (1 == page) {
								AlipayRechargeManager.getInstance().pay(
										getActivity(),
										LoginSession.getInstance()
												.getMerchantNo(),
										LoginSession.getInstance()
												.getUsername(),
										LoginSession.getInstance().getToken(),
										money, payHandler);
							} else {
								TenpayRecharge.getInstance().recharge(
										getActivity(),
										LoginSession.getInstance()
												.getMerchantNo(),
										LoginSession.getInstance()
												.getUsername(),
										LoginSession.getInstance().getToken(),
										money, payHandler);
							}
						}
					}
				}
			});
			btn = (Button) view.findViewById(ResourceUtil.getResId(
					getActivity(), "vee_cancle", "id"));
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
			btn = (Button) view.findViewById(ResourceUtil.getResId(
					getActivity(), "vee_kefu", "id"));
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CustomerService.openService(getActivity());
				}
			});
			break;
		case 3:
			// The mobile view is given the activity and payHandler before release() is called.
			WiipayRechargeView wpv = (WiipayRechargeView) view
					.findViewById(ResourceUtil.getResId(getActivity(),
							"vee_mobile", "id"));
			wpv.setVisibility(View.VISIBLE);
			wpv.setCancelListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					getActivity().onBackPressed();
				}
			});
			wpv.setActivity(getActivity());
			wpv.setHandler(payHandler);
			wpv.release();
			break;
		}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the fragment. msg.obj
	 * must turn into JSON with an integer error_code through toString(). Malformed JSON or a
	 * missing field ends in the generic failure toast.
	 */
	private Handler payHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject json = new JSONObject(msg.obj.toString());
				int code = json.getInt("error_code");
				// 9000 表示充值成功
				if (code == 9000) {
					double total_fee = json.getDouble("total_fee");
					// The success panel is shown before the callback and the user-info refresh
					// run.
					showSuccess(getView(), total_fee);
					// The callback is looked up on every success. A missing key or map skips the
					// notification.
					if (callBackKey != null
							&& TrafficMainActivity.rechargeCallbacks != null
							&& TrafficMainActivity.rechargeCallbacks
									.get(callBackKey) != null) {
						TrafficMainActivity.rechargeCallbacks.get(callBackKey)
								.onRecharged(total_fee);
					}
					// The refresh is skipped when the host is finishing or is not a
					// TrafficMainActivity.
					if ((getActivity() instanceof TrafficMainActivity)
							&& !getActivity().isFinishing()) {
						((TrafficMainActivity) getActivity())
								.refreshUserInfo();
					}
				} else {
					Toast.makeText(
							getActivity(),
							"充值失败：" + json.getString("error_message"),
							1000).show();
				}
			} catch (JSONException e1) {
				Toast.makeText(getActivity(), "充值失败!", 1000).show();
				e1.printStackTrace();
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();

	}
}
