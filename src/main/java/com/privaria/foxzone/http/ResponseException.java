/*
 * Wraps a lower-level exception and its message as an ApiException subtype.
 */
package com.privaria.foxzone.http;

public class ResponseException extends ApiException{

	public ResponseException(String detailMessage, Exception ex) {
		super(detailMessage, ex);
	}

}
