package com.privaria.foxzone.http;

public class AuthException extends ForbiddenException {
	public AuthException(String str, int code) {
		super(str, code);
	}
}
