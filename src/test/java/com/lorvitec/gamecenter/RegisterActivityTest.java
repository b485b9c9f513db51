/*
 * Registers through RegisterActivity, opened from the login screen, in three passes: mismatched
 * passwords, a name already in Accounts, and a new name. The last pass logs the user in and leads
 * to the profile screen.
 */
package com.lorvitec.gamecenter;

import static org.junit.Assert.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Accounts;

/** Normal registration, from the login screen's register button. */
public class RegisterActivityTest extends GameCenterTestBase {

	@Test
	public void registersANewNameAndRefusesATakenOneOrMismatchedPasswords() throws Exception {
		Accounts.register("taken1", "secret1");
		click(openUserCenter(), "browser_usercenter_login_btnnormalreg");
		RegisterActivity register = start(RegisterActivity.class);
		type(register, "browser_register_passid", "reader2");
		type(register, "browser_register_password", "secret2");
		// The two passwords differ, so the check stops the form before any request and the toast
		// can be asserted at once.
		type(register, "browser_register_passwordAgain", "secret3");
		click(register, "browser_register_button");
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());

		type(register, "browser_register_passid", "taken1");
		type(register, "browser_register_passwordAgain", "secret2");
		click(register, "browser_register_button");
		waitUntil(() -> "用户已存在".equals(ShadowToast.getTextOfLatestToast()));
		// Refusing a taken name must leave its existing password untouched.
		assertEquals("secret1", Accounts.get("taken1").password);

		type(register, "browser_register_passid", "reader2");
		click(register, "browser_register_button");
		waitUntil(register::isFinishing);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		assertEquals("secret2", Accounts.get("reader2").password);
		// A successful registration also leaves the user online.
		assertTrue(prefs.getBoolean("isOnLine", false));
		assertEquals("reader2", text(start(PersonalInfoEditActivity.class), "browser_tv_userid"));
	}
}
