/*
 * Builds a ProgressDialog from the given title, message and flags, leaving show() to the caller.
 */
package com.privaria.usertraffic.app.f;

import android.app.ProgressDialog;
import android.content.Context;

public class DialogUtil {

	/**
	 * Returns the dialog unshown.
	 */
	public static ProgressDialog createProgressDialog(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		// When false, Back cannot dismiss the dialog, so the caller must dismiss it.
		dialog.setCancelable(cancelable);
		return dialog;
	}
}
