package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory user accounts of the stand-in servers: the account/billing stand-in and the Hessian
 * UserService stand-in keep their users here, so both see the same accounts.
 */
public class Accounts {
	public static class User {
		public final String name;
		public String password;
		public String email;
		public String phone;
		/** yundou */
		public double balance;
		/** rows {order, money, time, status} */
		public final List<String[]> recharges = new ArrayList<String[]>();
		/** rows {order, yundou, status} */
		public final List<String[]> exchanges = new ArrayList<String[]>();

		User(String name, String password) {
			this.name = name;
			this.password = password;
		}
	}

	private static final Map<String, User> users = new LinkedHashMap<String, User>();

	public static synchronized User get(String name) {
		return users.get(name);
	}

	/** Adds a user; null when the name is taken. */
	public static synchronized User register(String name, String password) {
		if (users.containsKey(name)) {
			return null;
		}
		User user = new User(name, password);
		users.put(name, user);
		return user;
	}

	/** The user whose e-mail is email, or null. */
	public static synchronized User byEmail(String email) {
		for (User user : users.values()) {
			if (email.equals(user.email)) {
				return user;
			}
		}
		return null;
	}

	public static synchronized void clear() {
		users.clear();
	}
}
