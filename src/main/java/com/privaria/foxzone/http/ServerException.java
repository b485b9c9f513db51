package com.privaria.foxzone.http;

public class ServerException extends ApiException {
	public ServerException(String str, int code) {
		super(str, code);
	}
}
