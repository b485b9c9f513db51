/*
 * Checked exception for network failures, carrying a message and a cause.
 */
package com.lorvitec.net;

public class NetException extends Exception {
	private int statusCode = -1;

	public NetException(String message, Exception cause) {
		super(message, cause);
		
	}

}
