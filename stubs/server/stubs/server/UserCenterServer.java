package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the user center's profile script (POST /UserCenter/changeInfo.php) that the
 * game-center's PersonalInfoEditActivity and Account.changePassword post to, on 127.0.0.1:6070
 * (the app's AccountValidator.userCenterUrl, -Dgamecenter.userCenterUrl, points there). Form fields:
 * choose (1 nickname, 2 email, 3 sex, 4 password, 5 mobile), info, userid. For a user known to
 * Accounts it keeps the value, sets a new password on the account, and answers 200.1; else 0.
 */
public class UserCenterServer {
	public static final int PORT = 6070;
	public static final String URL = "http://127.0.0.1:6070/UserCenter/changeInfo.php";
	private static final String[] FIELDS = { null, "nickname", "email", "sex", "password", "mobile" };

	/** userid -> field name (nickname, email, sex, password, mobile) -> value */
	public static final Map<String, Map<String, String>> users = new ConcurrentHashMap<String, Map<String, String>>();

	/** Serves the script on the shared port 6070; calling it again does nothing. */
	public static synchronized void start() throws IOException {
		try {
			Ports.on(PORT).createContext("/UserCenter/changeInfo.php", exchange -> {
				Map<String, String> form = StatsServer.parseForm(exchange.getRequestBody());
				byte[] body = (change(form.get("choose"), form.get("info"), form.get("userid")) ? "200.1" : "0")
						.getBytes(StandardCharsets.UTF_8);
				BookServer.send(exchange, 200, "text/plain; charset=utf-8", body);
			});
		} catch (IllegalArgumentException alreadyServed) {
		}
	}

	static boolean change(String choose, String info, String userid) {
		Accounts.User user = Accounts.get(userid);
		if (user == null || info == null || choose == null || !choose.matches("[1-5]")) {
			return false;
		}
		if (choose.equals("4")) {
			user.password = info;
		}
		users.computeIfAbsent(userid, id -> new ConcurrentHashMap<String, String>())
				.put(FIELDS[Integer.parseInt(choose)], info);
		return true;
	}
}
