/*
 * Holds the logged-in user's identity and account details as one process-wide instance. verify
 * sets token and userId only after checking a time-limited signature, and clear drops just those
 * two, leaving username, account, balance and merchant number in place.
 */
package com.privaria.usertraffic.app.f;

import com.lorvitec.Book2.utils.Md5Util;

final public class LoginSession {

	private static LoginSession instance;

	private String token;
	private String userId;
	private String username;
	private String account;
	/**
	 * Starts at -1 until setBalance is called.
	 */
	private double balance=-1;// 用户账户余额
	private String merchantNo;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public String getUserId() {
		return userId;
	}

	public String getMerchantNo() {
		return merchantNo;
	}

	public void setMerchantNo(String merchantNo) {
		this.merchantNo = merchantNo;
	}

	public static LoginSession getInstance() {
		if (instance == null) {
			instance = new LoginSession();
		}
		return instance;
	}

	public String getToken() {
		return token;
	}

	public void clear() {
		token = null;
		userId = null;
	}

	public boolean verify(String token, String userId, long time,
			String signature) {

		// Accepts time only within 3000 ms of the device clock, in either direction: for time
		// 10000, a clock of 12500 passes and a clock of 13001 fails.
		if (Math.abs(System.currentTimeMillis() - time) <= 3000L) {
			// The signed text is the decimal time reversed, then token and userId, joined by
			// hyphens. For example, time 1234 gives md5("4321-" + token + "-" + userId).
			StringBuffer sb = new StringBuffer(time + "");
			sb.reverse();
			String localSignature = Md5Util.md5(sb + "-" + token + "-"
					+ userId);
			// On a mismatch or a stale time, the earlier token and userId stay unchanged.
			if (localSignature.equals(signature)) {
				this.userId = userId;
				this.token = token;
				return true;
			}
		}
		return false;

	}
}
