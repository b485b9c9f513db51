/*
 * ApiClient throws it for HTTP 403; AuthException extends it for 401.
 */
package com.privaria.foxzone.http;

public class ForbiddenException extends ApiException {
	public ForbiddenException(String message, int code) {
		super(message, code);
	}
}
