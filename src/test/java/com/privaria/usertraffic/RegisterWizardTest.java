/*
 * Walks the registration wizard, which LoginActivity's sign_in button opens as a BaseActivity.
 * Step one takes a name and password and checks the name with the server, step two takes an
 * e-mail, and the last step shows the result and a finish button. The login listener fails the
 * test on success, because registering must not log the user in. next() waits a second before
 * every click, since the wizard ignores quicker ones. The second test stops the server before the
 * registration request and expects the failure text.
 */
package com.privaria.usertraffic;

import static org.junit.Assert.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.view.View;

import com.privaria.usertraffic.app.ExchangeListener;
import com.privaria.usertraffic.app.UserSession;
import com.privaria.usertraffic.app.f.LoginSession;
import com.privaria.usertraffic.ui.BaseActivity;
import com.privaria.usertraffic.ui.LoginActivity;

import stubs.server.AccountServer;
import stubs.server.Accounts;

public class RegisterWizardTest extends UserTrafficTestBase {

	/** The wizard drops a click on "next" within a second of the last one. */
	private static void next(BaseActivity wizard) throws InterruptedException {
		// Without the pause, the click would be dropped and the following waitUntil would run out
		// of time.
		Thread.sleep(1000);
		click(wizard, "vee_new_step_next");
	}

	private BaseActivity openWizard() {
		UserSession.login(host, new ExchangeListener() {
			public void success() {
				fail("the wizard does not log in");
			}

			public void cancle() {
			}
		});
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextStarted()).setup().get();
		click(login, "sign_in");
		// The wizard is built from the intent the sign_in click started.
		return Robolectric.buildActivity(BaseActivity.class, nextStarted()).setup().get();
	}

	@Test
	public void registersInThreeSteps() throws Exception {
		Accounts.register("taken1", "secret");
		BaseActivity wizard = openWizard();

		type(wizard, "vee_signin_uname", "taken1");
		type(wizard, "vee_signin_passwd", "secret9");
		next(wizard);
		// taken1 is already registered, so the wizard shows the name-taken view and stays on step
		// one.
		waitUntil(() -> view(wizard, "vee_user_exists").getVisibility() == View.VISIBLE);

		type(wizard, "vee_signin_uname", "dave_01");
		next(wizard);
		// The e-mail field exists only once step two is shown, so the test waits for the view to
		// appear.
		waitUntil(() -> view(wizard, "vee_e_mail") != null);
		assertEquals(View.VISIBLE, view(wizard, "vee_new_step_last").getVisibility());

		type(wizard, "vee_e_mail", "not-a-mail");
		next(wizard);
		// The e-mail format is checked locally, and the toast is there at once without waiting.
		assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());

		type(wizard, "vee_e_mail", "dave@mail.example");
		next(wizard);
		waitUntil(() -> view(wizard, "vee_signin_email_bind") != null
				&& text(wizard, "vee_signin_email_bind").contains("dave@mail.example"));
		assertTrue(text(wizard, "vee_signin_result").contains("dave_01"));
		assertTrue(text(wizard, "vee_signin_result").contains("secret9"));
		// The server stored the password from step one and the e-mail from step two.
		assertEquals("secret9", Accounts.get("dave_01").password);
		assertEquals("dave@mail.example", Accounts.get("dave_01").email);
		// On the last step the next button reads "完成", and clicking it closes the wizard.
		assertEquals("完成", text(wizard, "vee_new_step_next"));

		next(wizard);
		assertTrue(wizard.isFinishing());
		// No login token, so registering did not sign the user in.
		assertNull(LoginSession.getInstance().getToken());
	}

	@Test
	public void showsAFailedRegistrationWhenTheServerCannotBeReached() throws Exception {
		BaseActivity wizard = openWizard();
		type(wizard, "vee_signin_uname", "erin_01");
		type(wizard, "vee_signin_passwd", "secret9");
		next(wizard);
		waitUntil(() -> view(wizard, "vee_e_mail") != null);

		// The server is stopped after step two, so only the registration request itself fails.
		AccountServer.stop();
		next(wizard);
		waitUntil(() -> view(wizard, "vee_signin_result") != null
				&& "注册失败：网络错误".equals(text(wizard, "vee_signin_result")));
	}
}
