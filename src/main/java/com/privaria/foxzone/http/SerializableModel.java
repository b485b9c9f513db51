/*
 * Adds Serializable to DateFormatCache and declares no members of its own.
 */
package com.privaria.foxzone.http;

import java.io.Serializable;

public class SerializableModel extends DateFormatCache implements
		Serializable {
}
