package com.privaria.foxzone.http;

public class ForbiddenException extends ApiException {
	public ForbiddenException(String str, int code) {
		super(str, code);
	}
}
