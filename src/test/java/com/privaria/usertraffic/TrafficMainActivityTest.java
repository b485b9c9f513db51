/*
 * Covers TrafficMainActivity, opened by TrafficMainActivity.start with a fragment number, an order
 * string and a result callback. As the tests use it, 1 opens the recharge side (with e-mail
 * binding first for a user without one), 2 the exchange of yundou for an order, and 3 the
 * navigation panel. The static helpers loggedIn, order and bookOrder prepare a user and a signed
 * order, and ExchangeRulesTest uses them too. Tests drive the screen by view names and poll with
 * waitUntil. They then check the callback JSON, the toasts, and the balances, e-mails, recharges
 * and requests that AccountServer recorded.
 */
package com.privaria.usertraffic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.privaria.usertraffic.app.RecordActivity;
import com.privaria.usertraffic.app.ResultCallback;
import com.privaria.usertraffic.app.ShenzhoufuRecharge;
import com.privaria.usertraffic.app.TrafficMainActivity;
import com.privaria.usertraffic.app.UserSession;
import com.privaria.usertraffic.app.f.LoginSession;
import com.privaria.usertraffic.app.util.SignUtil;

import stubs.server.AccountServer;
import stubs.server.Accounts;

public class TrafficMainActivityTest extends UserTrafficTestBase {

	/** A logged-in user with a bound e-mail who has opened game g1's order before. */
	static void loggedIn(String name) {
		// The user is registered with an e-mail, so no binding step comes first. The session is
		// saved, and the merchant number and account are set to g1 and k1, matching game_id and
		// game_key in bookOrder.
		Accounts.register(name, "secret").email = name + "@mail.example";
		UserSession.saveSession(name, name + "@mail.example");
		LoginSession.getInstance().setMerchantNo("g1");
		LoginSession.getInstance().setAccount("k1");
	}

	/**
	 * Builds "key=value&" for each pair in the map's iteration order, with values URL-encoded so
	 * an "&" inside a value cannot split a pair.
	 */
	static String order(Map<String, String> params) throws Exception {
		StringBuilder order = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			order.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
		}
		// The sign is computed over the raw, unencoded values and appended as the last pair.
		return order.append("sign=").append(SignUtil.sign(params)).toString();
	}

	static Map<String, String> bookOrder() {
		// A LinkedHashMap keeps insertion order, so the order string always lists pairs in the
		// same order.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("game_id", "g1");
		params.put("subject", "第一卷 & 第二卷");
		// The fee is in hundredths of a yundou: 150 is shown and charged as 1.5.
		params.put("total_fee", "150");
		params.put("game_key", "k1");
		params.put("order_id", "o1");
		params.put("notify_url", "http://books.example:6060/notify");
		return params;
	}

	TrafficMainActivity open(int fragment, String order, ResultCallback callback) {
		TrafficMainActivity.start(host, fragment, order, callback, null);
		return Robolectric.buildActivity(TrafficMainActivity.class, nextStarted()).setup().get();
	}

	@Test
	public void exchangesYundouOnceTheBalanceCoversTheOrder() throws Exception {
		loggedIn("erin1");
		String[] result = new String[1];
		TrafficMainActivity main = open(2, order(bookOrder()), json -> result[0] = json);
		// The title quotes the decoded subject and 150 shown as 1.5.
		assertEquals("您正在兑换\"第一卷 & 第二卷\" 共计消耗1.5云豆！", text(main, "vee_title"));

		click(main, "vee_exchange");
		waitUntil(() -> "云豆余额不足，请先充值".equals(ShadowToast.getTextOfLatestToast()));
		// With a zero balance, the exchange is refused with a toast and the callback is not
		// called.
		assertNull(result[0]);

		// 2 covers the 1.5 charged, leaving 2 − 1.5 = 0.5, as checked at the end.
		AccountServer.credit("erin1", 2);
		click(main, "vee_exchange");
		waitUntil(() -> result[0] != null);
		JSONObject json = new JSONObject(result[0]);
		// 100 is the success code, and the JSON also echoes the order's fee, id and notify
		// address.
		assertEquals(100, json.getInt("error_code"));
		assertEquals(150, json.getInt("total_fee"));
		assertEquals("o1", json.getString("order_id"));
		assertEquals("http://books.example:6060/notify", json.getString("notify_url"));
		assertEquals(32, json.getString("server_sign").length());
		assertTrue(main.isFinishing());
		assertEquals(0.5, Accounts.get("erin1").balance, 1e-9);
	}

	@Test
	public void navigationPanelOpensTheRechargeChoice() throws Exception {
		loggedIn("fred1");
		TrafficMainActivity main = open(3, null, null);
		click(main, "vee_recharge");
		assertEquals(View.VISIBLE, view(main, "vee_choice").getVisibility());
		assertEquals(View.VISIBLE, view(main, "vee_alipay").getVisibility());
	}

	@Test
	public void customerServiceShowsTheContactAndCancelClosesThePanel() throws Exception {
		loggedIn("kate1");
		String[] result = new String[1];
		TrafficMainActivity.start(host, 3, null, json -> result[0] = json, null);
		// The controller is kept so the screen can be destroyed later, as Android would.
		ActivityController<TrafficMainActivity> nav = Robolectric.buildActivity(TrafficMainActivity.class, nextStarted()).setup();
		TrafficMainActivity main = nav.get();
		click(main, "vee_kefu");
		ShadowAlertDialog dialog = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("充值或兑换遇到问题，请联系客服。", dialog.getMessage().toString());

		click(main, "vee_cancle");
		assertTrue(main.isFinishing());
		nav.pause().stop().destroy(); // as Android ends a finished screen
		// "{}" reaches the callback only after the finished screen is destroyed.
		assertEquals("{}", result[0]);
	}

	@Test
	public void bindsAnEmailBeforeTheFirstRecharge() throws Exception {
		Accounts.register("gina1", "secret");
		// No e-mail, so opening fragment 1 shows the binding form first.
		UserSession.saveSession("gina1", null);
		TrafficMainActivity main = open(1, null, null);
		assertEquals(View.VISIBLE, view(main, "vee_bind_main").getVisibility());

		type(main, "vee_mail", "gina at mail");
		click(main, "vee_ok");
		// The format is checked locally, before any request is made.
		assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());

		type(main, "vee_mail", "gina@mail.example");
		AccountServer.stop();
		click(main, "vee_ok");
		waitUntil(() -> "网络错误".equals(ShadowToast.getTextOfLatestToast()));
		AccountServer.start();
		click(main, "vee_ok");
		waitUntil(() -> view(main, "vee_bind_success").getVisibility() == View.VISIBLE);
		assertEquals("gina@mail.example", text(main, "vee_mail_txt"));
		assertEquals("gina@mail.example", Accounts.get("gina1").email);
	}

	@Test
	public void closingTheScreenWhileAnEmailIsBoundKeepsTheBinding() throws Exception {
		Accounts.register("gina2", "secret");
		UserSession.saveSession("gina2", null);
		List<Runnable> requests = new ArrayList<Runnable>();
		// AsyncTask work is collected instead of run, so the screen can be destroyed before the
		// bind request is sent.
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		TrafficMainActivity.start(host, 1, null, null, null);
		ActivityController<TrafficMainActivity> screen = Robolectric.buildActivity(TrafficMainActivity.class, nextStarted()).setup();
		type(screen.get(), "vee_mail", "gina2@mail.example");
		click(screen.get(), "vee_ok");
		screen.pause().stop().destroy(); // before the bind request answers
		// The held tasks run on another thread. Idling the main looper afterwards delivers their
		// results to the destroyed screen.
		Thread request = new Thread(() -> requests.forEach(Runnable::run));
		request.start();
		request.join();
		shadowOf(Looper.getMainLooper()).idle();
		// The binding reaches the server even though the screen had closed.
		assertEquals("gina2@mail.example", Accounts.get("gina2").email);
	}

	private static void back(TrafficMainActivity main) {
		// The back key returns from a channel's form to the channel choice.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void everyRechargeChannelAnswersUnpaid() throws Exception {
		loggedIn("hank1");
		TrafficMainActivity main = open(1, null, null);
		click(main, "vee_alipay");
		type(main, "money", "10");
		click(main, "vee_ok");
		waitUntil(() -> "充值失败：订单未支付".equals(ShadowToast.getTextOfLatestToast()));

		back(main);
		click(main, "vee_caifutong");
		type(main, "money", "20");
		click(main, "vee_ok");
		waitUntil(() -> "充值失败：用户主动放弃本次支付操作".equals(ShadowToast.getTextOfLatestToast()));
		// AccountServer keeps the last parameters of each request by name. The user name is sent
		// as appid for this channel.
		assertEquals("hank1", AccountServer.received.get("payorder").get("appid"));

		back(main);
		click(main, "vee_mobile_bt");
		click(view(main, "vee_mobile"), "vee_ok");
		waitUntil(() -> "支付失败，请选择其他充值方式...".equals(ShadowToast.getTextOfLatestToast()));
		// Here the user name is sent as account.
		assertEquals("hank1", AccountServer.received.get("order").get("account"));

		back(main);
		click(main, "vee_shenzhoufu");
		ShenzhoufuRecharge card = Robolectric.buildActivity(ShenzhoufuRecharge.class, nextStarted()).setup().get();
		type(card, "vee_card_num", "1234567890");
		type(card, "vee_card_pwd", "0000");
		// Cleared because the alipay step already showed the same unpaid toast, which would
		// otherwise satisfy the wait at once.
		ShadowToast.reset();
		click(card, "vee_recharge");
		waitUntil(() -> "充值失败：订单未支付".equals(ShadowToast.getTextOfLatestToast()));

		assertEquals(0, Accounts.get("hank1").balance, 0);
		// Four recharges, one per channel, are recorded, and none of them paid, so the balance
		// stays 0.
		assertEquals(4, Accounts.get("hank1").recharges.size());
	}

	@Test
	public void headerShowsTheNameAndBalance() throws Exception {
		loggedIn("ivy01");
		AccountServer.credit("ivy01", 12);
		TrafficMainActivity main = open(3, null, null);
		assertEquals("ivy01", text(main, "vee_user_name"));
		// The balance is fetched asynchronously after the name is shown, and a credit of 12 is
		// displayed as "12.0".
		waitUntil(() -> "余额：12.0".equals(text(main, "vee_user_blances")));
	}

	@Test
	public void listsRechargeAndExchangeRecords() throws Exception {
		loggedIn("jack1");
		AccountServer.credit("jack1", 5);
		// An exchange record is {order id, amount, status}.
		Accounts.get("jack1").exchanges.add(new String[] { "o9", "1.5", "兑换成功" });
		TrafficMainActivity main = open(3, null, null);
		click(main, "vee_check_recharge_record");
		RecordActivity records = Robolectric.buildActivity(RecordActivity.class, nextStarted()).setup().get();
		waitUntil(() -> view(records, "vee_record").getVisibility() == View.VISIBLE);
		ListView list = view(records, "vee_record");
		View row = list.getAdapter().getView(0, null, list);
		// A recharge of 5 is listed as "5.0元" with the success status.
		assertEquals("5.0元", ((TextView) view(row, "vee_money")).getText().toString());
		assertEquals("充值成功", ((TextView) view(row, "vee_status")).getText().toString());

		((RadioButton) view(records, "vee_exchange")).setChecked(true);
		// Switching to exchanges replaces the ListView with a new instance, so the wait requires a
		// different, visible list.
		waitUntil(() -> view(records, "vee_record") != list && view(records, "vee_record").getVisibility() == View.VISIBLE);
		ListView exchanges = view(records, "vee_record");
		row = exchanges.getAdapter().getView(0, null, exchanges);
		// The row shows its position from 1, the order id and the amount: "1.o9 兑换1.5云豆".
		assertEquals("1.o9 兑换1.5云豆", ((TextView) view(row, "vee_order")).getText().toString());
	}
}
