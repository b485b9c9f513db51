/*
 * Shows a one-button alert whose title, text and button label are looked up by resource name each
 * time it opens.
 */
package com.privaria.usertraffic.app.f;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows the customer service contact; open and openService are one job.
 */
public class CustomerService {

	public static void openService(Context context) {
		// A name missing from the package resolves to id 0.
		new AlertDialog.Builder(context)
				.setTitle(ResourceUtil.getResId(context, "vee_kefu_dianhua", "string"))
				.setMessage(ResourceUtil.getResId(context, "vee_kefu_content", "string"))
				.setPositiveButton(ResourceUtil.getResId(context, "vee_Ensure", "string"), null)
				.show();
	}

	public static void open(Context context) {
		openService(context);
	}
}
