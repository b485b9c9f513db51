package com.privaria.usertraffic.app;

/**
 * Holds a single static ExchangeListener; each set replaces it, and get may return null.
 */
public class ExchangeListenerHolder {
	
	private static ExchangeListener listener = null;

	public static ExchangeListener getListener() {
		return listener;
	}

	protected static void setListener(ExchangeListener listener) {
		ExchangeListenerHolder.listener = listener;
	}
}
