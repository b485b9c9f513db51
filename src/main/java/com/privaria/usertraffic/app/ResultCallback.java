/*
 * Receives the result of a TrafficMainActivity session as JSON text.
 */
package com.privaria.usertraffic.app;

public interface ResultCallback {
	public void callBack(String jsonText);
}
