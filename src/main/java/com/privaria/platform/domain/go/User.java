package com.privaria.platform.domain.go;

import java.io.Serializable;

/** A user account of the platform's UserService (passed whole, no member is read). */
public class User implements Serializable {
	private static final long serialVersionUID = 1L;
}
