package com.privaria.usertraffic.app.f;

/**
 * Thrown by the module's server clients; code is the result code passed on to the caller.
 */
public class ApiException extends Exception {
	public int code;

	public ApiException(String message, int code) {
		super(message);
		this.code = code;
	}
}
