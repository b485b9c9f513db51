/*
 * Mutable holder of pay order fields and an Android Handler.
 */
package com.privaria.usertraffic.app.model;

import android.os.Handler;

public class PayOrder {
	public String orderNo;
	public String subject;
	public String appId;
	public double amount;
	public Handler handler;
}
