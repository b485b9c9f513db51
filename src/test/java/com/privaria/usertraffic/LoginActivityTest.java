/*
 * Exercises the login screen opened through UserSession.login. Its listener appends "success;" or
 * "cancel;" to heard, so a test can check which callback ran and how many times. Accounts are set
 * up in the Accounts registry that AccountServer answers from. Fields are typed and views clicked
 * by resource name, and waitUntil polls for the results of server calls. The tests cover
 * validation, a wrong password, a stopped server and a successful login with its saved session and
 * name; picking an earlier saved name from the spinner; quick sign-in; and password recovery.
 */
package com.privaria.usertraffic;

import static org.junit.Assert.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privaria.usertraffic.app.ExchangeListener;
import com.privaria.usertraffic.app.UserSession;
import com.privaria.usertraffic.app.f.LocalFileStore;
import com.privaria.usertraffic.app.f.LoginSession;
import com.privaria.usertraffic.ui.FindMyPasswdActivity;
import com.privaria.usertraffic.ui.LoginActivity;

import stubs.server.AccountServer;
import stubs.server.Accounts;

public class LoginActivityTest extends UserTrafficTestBase {
	private final StringBuilder heard = new StringBuilder();

	private LoginActivity openLogin() {
		UserSession.login(host, new ExchangeListener() {
			public void success() {
				heard.append("success;");
			}

			public void cancle() {
				heard.append("cancel;");
			}
		});
		// The screen is built from the intent UserSession.login started, as Android would build
		// it.
		return Robolectric.buildActivity(LoginActivity.class, nextStarted()).setup().get();
	}

	@Test
	public void logsInWithNameAndPassword() throws Exception {
		Accounts.register("alice", "secret1").email = "alice@mail.example";
		LoginActivity login = openLogin();
		// A name of one space is reported as empty, so the input is trimmed before the check.
		type(login, "username", " ");
		click(login, "login");
		assertEquals("用户名或密码不能为空", ShadowToast.getTextOfLatestToast());

		type(login, "username", "alice");
		type(login, "password", "wrong");
		click(login, "login");
		// Polls for the toast because the login answer arrives asynchronously; a failed login
		// leaves no user id.
		waitUntil(() -> "登陆失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(UserSession.getUserId());

		type(login, "password", "secret1");
		// The server is stopped for just one click, giving a network error. The same screen then
		// logs in after a restart, so a failure does not block a retry.
		AccountServer.stop();
		click(login, "login");
		waitUntil(() -> "网络错误".equals(ShadowToast.getTextOfLatestToast()));
		AccountServer.start();
		click(login, "login");
		waitUntil(login::isFinishing);
		// Exactly one success callback, even after the two failed attempts.
		assertEquals("success;", heard.toString());
		assertEquals("alice", UserSession.getSessionId());
		assertEquals("alice@mail.example", LoginSession.getInstance().getUserId());
		// The logged-in name is saved first in info.dat for later logins.
		assertEquals("alice", LocalFileStore.getInstance().readList("/.17fox/user/", "info.dat").get(0));
	}

	@Test
	public void picksAnEarlierAccountFromTheSpinner() throws Exception {
		LocalFileStore.getInstance().saveText("/.17fox/user/", "info.dat", "older1");
		// Two saves in a row. The newer name is shown in the field, and the spinner lists [newer1,
		// older1], so position 1 below picks older1.
		LocalFileStore.getInstance().saveText("/.17fox/user/", "info.dat", "newer1");
		LoginActivity login = openLogin();
		assertEquals("newer1", text(login, "username"));

		click(login, "spinner");
		PopupWindow popup = Shadows.shadowOf(app).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView();
		assertEquals(2, list.getAdapter().getCount());
		// Picking an item puts its name in the field and closes the popup.
		list.performItemClick(null, 1, 1);
		assertEquals("older1", text(login, "username"));
		assertFalse(popup.isShowing());
	}

	@Test
	public void quickSignInRegistersAndShowsTheNewAccount() throws Exception {
		LoginActivity login = openLogin();
		click(login, "sign_in_fast");
		// Quick sign-in creates the account on the server itself, so the test waits until a user
		// id appears.
		waitUntil(() -> UserSession.getUserId() != null);
		String name = UserSession.getUserId();
		Dialog dialog = ShadowDialog.getLatestDialog();
		String shown = ((TextView) view(dialog.getWindow().getDecorView(), "vee_signin_result")).getText().toString();
		// The password is read from the server's registry to confirm the dialog shows the
		// generated credentials.
		String password = Accounts.get(name).password;
		assertTrue(shown, shown.contains(name) && shown.contains(password));
		// A new account has no e-mail yet, and the bound-mail line stays hidden.
		assertEquals(View.INVISIBLE, view(dialog.getWindow().getDecorView(), "vee_signin_email_bind").getVisibility());

		click(dialog.getWindow().getDecorView(), "vee_finish");
		// Closing the result dialog completes the login, so the listener hears success once and
		// the login screen finishes.
		assertEquals("success;", heard.toString());
		assertTrue(login.isFinishing());
	}

	@Test
	public void findsAPasswordByNameAndEmail() throws Exception {
		Accounts.register("carol", "secret3").email = "carol@mail.example";
		LoginActivity login = openLogin();
		click(login, "forgetpass");
		FindMyPasswdActivity find = Robolectric.buildActivity(FindMyPasswdActivity.class, nextStarted()).setup().get();
		type(find, "vee_forget_uname", "carol");
		type(find, "vee_forget_e_mail", "other@mail.example");
		click(find, "vee_send_auth");
		// A name with the wrong e-mail is refused by the server with a mismatch toast.
		waitUntil(() -> "用户名和邮箱不匹配".equals(ShadowToast.getTextOfLatestToast()));

		type(find, "vee_forget_e_mail", "carol@mail.example");
		click(find, "vee_send_auth");
		// With the matching e-mail, the form is replaced by the sent-mail view.
		waitUntil(() -> view(find, "sendMailSuccess").getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, view(find, "vee_forget_base").getVisibility());
	}
}
