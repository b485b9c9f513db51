/*
 * Calls AccountValidator directly: validate returns null for an acceptable Account and non-null
 * otherwise, and postRequest answers an empty string when nothing answers at the address.
 */
package com.lorvitec.gamecenter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lorvitec.gamecenter.account.Account;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

/** The rules RegisterActivity checks before it asks the account server to register; the profile's form post. */
public class AccountValidatorTest {

	@Test
	public void registrationNeedsANameAPasswordAndTheSamePasswordTwice() {
		assertNull(AccountValidator.validate(new Account("reader1", "", null, "111111", "111111", 3, "50")));
		// A blank name, a blank password, or two passwords that differ each make validate return
		// non-null.
		assertNotNull(AccountValidator.validate(new Account(" ", "", null, "111111", "111111", 3, "50")));
		assertNotNull(AccountValidator.validate(new Account("reader1", "", null, " ", " ", 3, "50")));
		assertNotNull(AccountValidator.validate(new Account("reader1", "", null, "111111", "111112", 3, "50")));
	}

	@Test
	public void postRequestAnswersEmptyWhenTheUserCenterIsAway() throws Exception {
		ArrayList<BasicNameValuePair> form = new ArrayList<BasicNameValuePair>();
		form.add(new BasicNameValuePair("userid", "reader1"));
		// The connection fails here, and postRequest turns that failure into an empty string
		// rather than throwing.
		assertEquals("", AccountValidator.postRequest("http://127.0.0.1:6079/UserCenter/changeInfo.php", null, form));
	}
}
