/*
 * Shows a one-button information dialog.
 */
package com.WelveRel.BabyMat.util;

import android.app.AlertDialog;
import android.content.Context;

public class AlertUtil {

	/**
	 * A modal dialog with the message and an OK button; an empty title shows none.
	 */
	public static void showDialog(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null && title.length() > 0) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		// A null listener still lets OK dismiss the dialog, because the builder's buttons dismiss
		// it by default.
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}
}
