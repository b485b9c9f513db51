package com.privaria.usertraffic.app;

/**
 * Receives the amount reported as total_fee when a recharge reports success.
 */
public interface RechargeCallback {
	public void onRecharged(double money);
}
