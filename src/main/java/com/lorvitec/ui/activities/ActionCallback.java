/*
 * Declares a single no-argument callback to run one action on request.
 */
package com.lorvitec.ui.activities;

public interface ActionCallback {
	public void performAction();
}
