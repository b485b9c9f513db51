/*
 * NetException raised when reading or parsing an HTTP response body fails.
 */
package com.lorvitec.net;

public class ResponseException extends NetException{

	public ResponseException(String message, Exception cause) {
		super(message, cause);
	}

}
