package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the account (sign-in) and yundou billing server that com.privaria.usertraffic's
 * clients call at http://buylog.example:6635/usertraffic/<action>: a form post in, a JSON object
 * out. Users, balances and records live in Accounts. Payments always answer unpaid; only a test's
 * call to credit() adds yundou.
 */
public class AccountServer {
	private static boolean started;
	private static int orders;
	/** The last form each action received. */
	public static final Map<String, Map<String, String>> received = new java.util.concurrent.ConcurrentHashMap<>();

	public static synchronized void start() throws IOException {
		if (started) {
			return;
		}
		Ports.on(6635).createContext("/usertraffic/", exchange -> {
			String action = exchange.getRequestURI().getPath().substring("/usertraffic/".length());
			byte[] body;
			Map<String, String> form = StatsServer.parseForm(exchange.getRequestBody());
			received.put(action, form);
			try {
				body = answer(action, form).toString()
						.getBytes(StandardCharsets.UTF_8);
			} catch (JSONException e) {
				throw new IOException(e);
			}
			BookServer.send(exchange, 200, "application/json; charset=utf-8", body);
		});
		started = true;
	}

	/** Takes the path down, as when the server cannot be reached; start() puts it back. */
	public static synchronized void stop() throws IOException {
		Ports.on(6635).removeContext("/usertraffic/");
		started = false;
	}

	/** Test-only: the user pays in amount yundou. */
	public static synchronized void credit(String name, double amount) {
		Accounts.User user = Accounts.get(name);
		user.balance += amount;
		user.recharges.add(new String[] { "T" + ++orders, "" + amount, now(), "充值成功" });
	}

	static synchronized JSONObject answer(String action, Map<String, String> form) throws JSONException, IOException {
		JSONObject out = new JSONObject();
		String name = form.get("name");
		String password = form.get("password");
		String email = form.get("email");
		Accounts.User user = name == null ? null : Accounts.get(name);
		switch (action) {
		case "login": // 3 logged in, 1 failed
			boolean ok = user != null && user.password.equals(password);
			out.put("code", ok ? 3 : 1).put("email", ok ? user.email : null);
			break;
		case "check": // 1 taken, 2 free
			out.put("code", user != null ? 1 : 2);
			break;
		case "register": // 8 registered, 1 taken, 0 bad length
			if (name == null || name.length() < 5 || name.length() > 40 || password == null || password.length() < 5) {
				out.put("code", 0);
			} else {
				out.put("code", Accounts.register(name, password) == null ? 1 : 8);
			}
			break;
		case "bindmail": // 3 bound, 5 bound to another user, 1 no such user, -1 no address
			Accounts.User owner = email == null || email.isEmpty() ? null : Accounts.byEmail(email);
			int code = email == null || email.isEmpty() ? -1 : user == null ? 1 : owner != null && owner != user ? 5 : 3;
			if (code == 3) {
				user.email = email;
			}
			out.put("code", code);
			break;
		case "forget": // 111 mail sent, 107 no user, 108 incomplete, 109 other address, 110 none bound
			out.put("code", name == null || email == null ? 108 : user == null ? 107 : user.email == null ? 110
					: !user.email.equals(email) ? 109 : 111);
			break;
		case "balance":
			out.put("balance", user == null ? -1 : user.balance);
			break;
		case "records":
		case "exrecords":
			JSONArray rows = new JSONArray();
			for (String[] row : user == null ? List.<String[]>of() : action.equals("records") ? user.recharges : user.exchanges) {
				rows.put(new JSONObject().put("order", row[0]).put("money", row[1]).put("time", row[2])
						.put("status", row[row.length - 1]));
			}
			out.put("records", rows);
			break;
		case "order": // a mobile recharge order
			out.put("PayFlag", 111).put("orderId", unpaidOrder(user, form)).put("notify_url", "");
			break;
		case "payorder": // a Tenpay order
			unpaidOrder(user, form);
			out.put("PayFlag", 111).put("success",
					"<root><token_id>" + UUID.randomUUID().toString().replace("-", "") + "</token_id></root>");
			break;
		case "pay": // Alipay and card recharges
			unpaidOrder(user, form);
			out.put("error_code", 4000).put("error_message", "订单未支付");
			break;
		case "exchange": // errno 100 done, 101 balance too low, 102 no such user
			double cost = Integer.parseInt(form.get("total_fee")) / 100.0;
			int errno = user == null ? 102 : user.balance < cost ? 101 : 100;
			if (errno == 100) {
				user.balance -= cost;
				user.exchanges.add(new String[] { form.get("order_id"), "" + cost, "兑换成功" });
				// a book bought with yundou: the book server hears of it at the order's notify_url
				String notify = String.valueOf(form.get("notify_url"));
				if (notify.startsWith("http://buylog.example:6635/platform-guide/buy?")) {
					BookServer.purchase(name, StatsServer.parseForm(notify.substring(notify.indexOf('?') + 1)).get("book"));
				}
			}
			out.put("errno", errno).put("sign", md5(form.get("order_id") + "&" + form.get("total_fee") + "&"
					+ errno + "&" + form.get("game_key")));
			break;
		default:
			out.put("code", -1);
		}
		return out;
	}

	private static String unpaidOrder(Accounts.User user, Map<String, String> form) {
		String order = "P" + ++orders;
		if (user != null) {
			user.recharges.add(new String[] { order, form.get("amount"), now(), "未支付" });
		}
		return order;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
