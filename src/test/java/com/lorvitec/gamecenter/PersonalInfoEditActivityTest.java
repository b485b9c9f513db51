/*
 * Exercises the profile screen of a logged-in user. openProfile writes the login into the
 * personalCenter preferences so that the user centre goes straight to PersonalInfoEditActivity,
 * and change fills and confirms each edit dialog. Accepted edits are checked on the screen, in the
 * preferences and in what Accounts or UserCenterServer.users hold. Rejected input is checked by
 * its toast and by nothing reaching UserCenterServer.users. Failures are caused by a stale
 * password or an unknown user id.
 */
package com.lorvitec.gamecenter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.lorvitec.ui.activities.MainActivity;

import stubs.server.Accounts;
import stubs.server.UserCenterServer;

/** The profile screen of a logged-in user, opened by the home page's user-centre button. */
public class PersonalInfoEditActivityTest extends GameCenterTestBase {
	/**
	 * Set by openProfile and read by change and waitForText, so openProfile must run first in each
	 * test.
	 */
	private PersonalInfoEditActivity profile;

	private PersonalInfoEditActivity openProfile(String user, String password) {
		// With userid, pass and isOnLine set, the LoginActivity that openUserCenter opens finishes
		// at once and starts the profile, which start then builds.
		prefs.edit().putString("userid", user).putString("pass", password).putBoolean("isOnLine", true).commit();
		openUserCenter();
		return profile = start(PersonalInfoEditActivity.class);
	}

	/** Taps a row or button, fills the dialog it opens with value and confirms. */
	private void change(String id, String value) {
		click(profile, id);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		ViewGroup inputs = view(dialog, "browser_persondialog_ll");
		// The field is the last child of the dialog's input group. For a RadioGroup, value is the
		// index of the button to check, so "1" checks the second button.
		View input = inputs.getChildAt(inputs.getChildCount() - 1);
		if (input instanceof RadioGroup) {
			((RadioGroup) input).check(((RadioGroup) input).getChildAt(Integer.parseInt(value)).getId());
		} else {
			((EditText) input).setText(value);
		}
		click(dialog, "browser_btn_ok");
	}

	/**
	 * Edited rows show their new text only later, so the test waits for the text instead of
	 * reading it once.
	 */
	private void waitForText(String id, String text) throws InterruptedException {
		waitUntil(() -> text.equals(text(profile, id)));
	}

	@Test
	public void changesTheProfileAndPasswordSharesAndLogsOut() throws Exception {
		Accounts.register("reader3", "secret3");
		openProfile("reader3", "secret3");
		change("browser_rl_usercenter_personal_editnick", "书虫");
		waitForText("browser_tv_nickname", "书虫");
		// saved is the map held for reader3, and the later check of its mobile entry expects it to
		// reflect later edits.
		Map<String, String> saved = UserCenterServer.users.get("reader3");
		assertEquals("书虫", saved.get("nickname"));
		change("browser_rl_usercenter_personal_editsex", "1");
		waitForText("browser_tv_usercenter_personal_editsex", "女");
		// The chosen index is stored as-is under sex, while the screen shows the matching label.
		assertEquals("1", prefs.getString("sex", null));

		change("browser_rl_usercenter_personal_editemail", "reader3@mail");
		assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
		change("browser_rl_usercenter_personal_editemail", "reader3@example.org");
		waitForText("browser_tv_usercenter_personal_editemail", "reader3@example.org");

		change("browser_rl_usercenter_personal_editphone", "12345678901");
		assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
		change("browser_rl_usercenter_personal_editphone", "13800000001");
		waitForText("browser_tv_usercenter_personal_editphone", "13800000001");
		change("browser_rl_usercenter_personal_editphone", "13900000002");
		waitForText("browser_tv_usercenter_personal_editphone", "13900000002");
		// Accounts keeps the first number; only the profile store's mobile entry follows the
		// second change.
		assertEquals("13800000001", Accounts.get("reader3").phone);
		assertEquals("13900000002", saved.get("mobile"));

		click(profile, "browser_usercenter_personal_editchangepass");
		ViewGroup inputs = view(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "browser_persondialog_ll");
		assertTrue(((EditText) inputs.getChildAt(0)).getTransformationMethod() instanceof PasswordTransformationMethod);
		change("browser_usercenter_personal_editchangepass", "secret4");
		// Both the toast and the new password in the preferences are waited for together, since
		// either may come last.
		waitUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()) && "secret4".equals(prefs.getString("pass", null)));
		assertEquals("secret4", Accounts.get("reader3").password);

		click(profile, "browser_usercenter_share");
		Intent share = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).length() > 0);

		click(profile, "browser_btn_logout");
		assertFalse(prefs.getBoolean("isOnLine", true));
		assertEquals(MainActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
		assertTrue(profile.isFinishing());
	}

	@Test
	public void refusesWhatTheChecksReject() throws Exception {
		Accounts.register("reader4", "secret4");
		openProfile("reader4", "secret4");
		// With this number already stored, the later phone change counts as no change.
		prefs.edit().putString("mobilenumber", "13800000004").commit();
		change("browser_rl_usercenter_personal_editnick", " ");
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		change("browser_rl_usercenter_personal_editnick", "0123456789abcdef");
		assertEquals("昵称必须小于16个字符", ShadowToast.getTextOfLatestToast());
		change("browser_rl_usercenter_personal_editemail", "");
		assertEquals("邮箱不能为空", ShadowToast.getTextOfLatestToast());
		change("browser_rl_usercenter_personal_editphone", "13800000004");
		assertEquals("手机号没有改变", ShadowToast.getTextOfLatestToast());
		change("browser_usercenter_personal_editchangepass", " ");
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		// No rejected edit may reach the profile store, so reader4 has no entry there.
		assertNull(UserCenterServer.users.get("reader4"));
	}

	@Test
	public void showsTheFailureWhenTheServersRefuse() throws Exception {
		Accounts.register("reader5", "secret5");
		// The stale password makes the password change fail, and neither Accounts nor the
		// preferences take the new value.
		openProfile("reader5", "stale");
		change("browser_usercenter_personal_editchangepass", "secret6");
		waitUntil(() -> "修改失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("secret5", Accounts.get("reader5").password);
		assertEquals("stale", prefs.getString("pass", null));

		ShadowToast.reset();
		// An unknown user id makes the phone and sex edits fail too; toasts are reset first so
		// that each wait sees the new failure, not the previous one.
		prefs.edit().putString("userid", "ghost").commit();
		change("browser_rl_usercenter_personal_editphone", "13800000005");
		waitUntil(() -> "修改失败".equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
		change("browser_rl_usercenter_personal_editsex", "1");
		waitUntil(() -> "修改失败".equals(ShadowToast.getTextOfLatestToast()));
		// Neither failed edit may leave a value in the preferences, and the sex row keeps its
		// unfilled label.
		assertEquals("", prefs.getString("mobilenumber", "") + prefs.getString("sex", ""));
		assertEquals("未填写", text(profile, "browser_tv_usercenter_personal_editsex"));
	}
}
