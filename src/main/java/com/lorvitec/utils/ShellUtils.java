/*
 * Runs chmod as a child process and waits for it, printing rather than throwing exceptions.
 */
package com.lorvitec.utils;

public class ShellUtils {

	/** Runs {@code chmod mode path}. */
	public static void chmod(String mode, String path) {
		try {
			Runtime.getRuntime().exec(new String[] { "chmod", mode, path }).waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
