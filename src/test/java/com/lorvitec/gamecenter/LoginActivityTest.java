/*
 * Drives the login screen that openUserCenter reaches, using accounts registered in Accounts, and
 * checks toasts and the personalCenter preferences it writes. The known-user test tries an empty
 * password, a wrong one and the right one, then reopens the user centre to see it hand over to the
 * profile; quick registration and the no-network case follow.
 */
package com.lorvitec.gamecenter;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.net.ConnectivityManager;

import stubs.server.Accounts;

/** The user centre's login screen, opened from the home page. */
public class LoginActivityTest extends GameCenterTestBase {

	@Test
	public void logsInAKnownUserAndThenOpensTheProfile() throws Exception {
		Accounts.register("reader1", "secret1");
		LoginActivity login = openUserCenter();
		type(login, "browser_usercenter_login_edtName", "reader1");
		click(login, "browser_usercenter_login_btnLogin");
		// Only the name is filled, so the check fires before anything is sent and the toast can be
		// asserted at once.
		assertEquals("用户名或密码不能为空", ShadowToast.getTextOfLatestToast());

		type(login, "browser_usercenter_login_edtPass", "wrong");
		click(login, "browser_usercenter_login_btnLogin");
		// Unlike the empty-field check, the wrong password's result is waited for, and it must
		// leave isOnLine unset.
		waitUntil(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(prefs.getBoolean("isOnLine", false));

		type(login, "browser_usercenter_login_edtPass", "secret1");
		click(login, "browser_usercenter_login_btnLogin");
		waitUntil(login::isFinishing);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals("reader1", prefs.getString("userid", null));

		// Once logged in, the reopened login screen finishes itself at once and the profile screen
		// is started in its place.
		LoginActivity again = openUserCenter();
		assertTrue(again.isFinishing());
		PersonalInfoEditActivity profile = start(PersonalInfoEditActivity.class);
		assertEquals("reader1", text(profile, "browser_tv_userid"));
	}

	@Test
	public void quickRegistrationRegistersAFreshIdAndOpensTheProfile() throws Exception {
		LoginActivity login = openUserCenter();
		click(login, "browser_usercenter_login_btnquickreg");
		waitUntil(() -> prefs.getBoolean("isOnLine", false));
		String id = prefs.getString("userid", null);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		// The generated password saved in the preferences must be the one Accounts holds for the
		// new id.
		assertEquals(prefs.getString("pass", null), Accounts.get(id).password);
		assertNotEquals("111111", Accounts.get(id).password);
		PersonalInfoEditActivity profile = start(PersonalInfoEditActivity.class);
		assertEquals(id, text(profile, "browser_tv_userid"));
	}

	@Test
	public void withoutANetworkNothingIsSent() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		LoginActivity login = openUserCenter();
		click(login, "browser_usercenter_login_btnquickreg");
		assertTrue(ShadowToast.showedToast("网络连接失败，请检查网络"));
		assertFalse(prefs.getBoolean("isOnLine", false));
	}
}
