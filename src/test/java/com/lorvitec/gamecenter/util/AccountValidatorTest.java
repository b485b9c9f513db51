package com.lorvitec.gamecenter.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lorvitec.gamecenter.account.Account;

import org.junit.Test;

/** The rules RegisterActivity checks before it asks the account server to register. */
public class AccountValidatorTest {

	@Test
	public void registrationNeedsANameAPasswordAndTheSamePasswordTwice() {
		assertNull(AccountValidator.validate(new Account("reader1", "", null, "111111", "111111", 3, "50")));
		assertNotNull(AccountValidator.validate(new Account(" ", "", null, "111111", "111111", 3, "50")));
		assertNotNull(AccountValidator.validate(new Account("reader1", "", null, " ", " ", 3, "50")));
		assertNotNull(AccountValidator.validate(new Account("reader1", "", null, "111111", "111112", 3, "50")));
	}
}
