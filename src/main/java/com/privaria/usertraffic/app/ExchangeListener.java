/*
 * Callback contract with one method for success and one for cancle.
 */
package com.privaria.usertraffic.app;

public interface ExchangeListener {
	public void success();
	public void cancle();
}
