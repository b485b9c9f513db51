/*
 * ApiClient throws it for HTTP 401; it is also a ForbiddenException.
 */
package com.privaria.foxzone.http;

public class AuthException extends ForbiddenException {
	public AuthException(String message, int code) {
		super(message, code);
	}
}
