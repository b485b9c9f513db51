/*
 * ApiClient throws it for HTTP 500, 502 and 503, carrying the code.
 */
package com.privaria.foxzone.http;

public class ServerException extends ApiException {
	public ServerException(String message, int code) {
		super(message, code);
	}
}
