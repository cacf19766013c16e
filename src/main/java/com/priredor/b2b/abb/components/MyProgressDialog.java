/*
 * A ProgressDialog with a static factory that mirrors ProgressDialog.show but returns this
 * subclass, so callers keep its type.
 */
package com.priredor.b2b.abb.components;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The spinner shown while a site page loads.
 */
public class MyProgressDialog extends ProgressDialog {

	public MyProgressDialog(Context context) {
		super(context);
	}

	/**
	 * Builds the dialog and shows it at once.
	 */
	public static MyProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable, OnCancelListener cancelListener) {
		MyProgressDialog dialog = new MyProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		// show runs last, after title, message, indeterminate state and cancel handling are set,
		// so the dialog appears already configured.
		dialog.show();
		return dialog;
	}
}
