/*
 * Checks the order rules behind the exchange screen and the helpers they use. refusal() opens
 * TrafficMainActivity with a fragment number and an order string, expects it to close at once, and
 * returns the error_code from the JSON given to its callback. The other tests check three helpers:
 * SignUtil.sign must ignore map iteration order and give 32 uppercase hex characters;
 * LoginChecker.parseParams must decode pairs and reject an empty key; ResultCodes must map codes
 * to messages, with a fallback for unknown codes.
 */
package com.privaria.usertraffic;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import com.privaria.usertraffic.app.TrafficMainActivity;
import com.privaria.usertraffic.app.f.LoginChecker;
import com.privaria.usertraffic.app.util.ResultCodes;
import com.privaria.usertraffic.app.util.SignUtil;

public class ExchangeRulesTest extends UserTrafficTestBase {

	private int refusal(int fragment, String order) throws Exception {
		String[] result = new String[1];
		// The callback stores the JSON in an array because a lambda cannot assign a local
		// variable.
		TrafficMainActivity.start(host, fragment, order, json -> result[0] = json, null);
		TrafficMainActivity main = Robolectric.buildActivity(TrafficMainActivity.class, nextStarted()).setup().get();
		// A refused order closes the screen during setup, before any user action.
		assertTrue(main.isFinishing());
		return new JSONObject(result[0]).getInt("error_code");
	}

	@Test
	public void badOrdersAreRefusedWithTheirCodes() throws Exception {
		Map<String, String> order = TrafficMainActivityTest.bookOrder();
		// A null order and fragment 5 with a valid order both give -303.
		assertEquals(-303, refusal(2, null));
		assertEquals(-303, refusal(5, TrafficMainActivityTest.order(order)));
		// The sign was computed over total_fee 150, so changing the text to 15 afterwards breaks
		// the signature and gives -306.
		assertEquals(-306, refusal(2, TrafficMainActivityTest.order(order).replace("total_fee=150", "total_fee=15")));
		// "subject" has no "=", so the string cannot be parsed into pairs: -304.
		assertEquals(-304, refusal(2, "game_id=g1&subject"));
		order.put("total_fee", "1.5");
		// order() re-signs with total_fee 1.5, so the signature is valid and the refusal (-304)
		// comes from the amount itself.
		assertEquals(-304, refusal(2, TrafficMainActivityTest.order(order)));
		order.put("total_fee", "150");
		order.remove("order_id");
		// With order_id missing, the order is refused even though its signature matches.
		assertEquals(-304, refusal(2, TrafficMainActivityTest.order(order)));
	}

	@Test
	public void signCoversEveryPairWhateverTheirOrder() {
		Map<String, String> params = new HashMap<String, String>(TrafficMainActivityTest.bookOrder());
		String sign = SignUtil.sign(params);
		// A TreeMap iterates in key order and a HashMap in no fixed order, so equal signs show the
		// result does not depend on iteration order.
		assertEquals(sign, SignUtil.sign(new TreeMap<String, String>(params)));
		assertTrue(sign, sign.matches("[0-9A-F]{32}"));
		params.put("game_key", "k2");
		// Changing one value changes the sign, so every pair is covered by it.
		assertNotEquals(sign, SignUtil.sign(params));
	}

	@Test
	public void ordersParseIntoDecodedPairs() throws Exception {
		// Values are URL-decoded: %26 becomes "&", "+" becomes a space, and "sign=" gives an empty
		// string, not null.
		Map<String, String> params = LoginChecker.parseParams("subject=%E7%AC%AC1%26+2&total_fee=150&sign=");
		assertEquals("第1& 2", params.get("subject"));
		assertEquals("150", params.get("total_fee"));
		assertEquals("", params.get("sign"));
		params.remove("sign"); // ExchangeFragment takes the sign out before signing again
		try {
			// A pair with an empty name is rejected with IllegalArgumentException.
			LoginChecker.parseParams("=150");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void resultCodesCarryTheirMessages() throws Exception {
		assertEquals("订单签名校验失败", ResultCodes.toJson(-306).getString("error_message"));
		assertEquals("云豆余额不足，请先充值", ResultCodes.toErrorJson(101).getString("error_message"));
		assertEquals(101, ResultCodes.toErrorJson(101).getInt("error_code"));
		// 7 is not a known code, so the fallback message is returned.
		assertEquals("未知错误", ResultCodes.toJson(7).getString("error_message"));
	}
}
