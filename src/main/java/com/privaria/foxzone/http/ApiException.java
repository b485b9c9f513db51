/*
 * Checked exception for HTTP-layer failures; statusCode keeps the HTTP status, or -1 when none was
 * given.
 */
package com.privaria.foxzone.http;

public class ApiException extends Exception {
	private int statusCode = -1;

	public ApiException(String message) {
		super(message);
	}

	public ApiException(String message, int code) {
		super(message);
		this.statusCode = code;
	}

	public ApiException(String message, Exception cause) {
		super(message, cause);
	}
}
