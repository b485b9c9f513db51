/*
 * Public mutable fields; ApiClient reuses them for an exchange record's order, amount and status.
 */
package com.privaria.usertraffic.app.model;

public class Account {
	public String name;
	public String password;
	public String token;
}
