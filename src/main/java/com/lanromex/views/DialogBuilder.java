/*
 * Builds modal AlertDialogs that back and outside touches can't dismiss, so the user must press a
 * button, and each button calls the matching listener method. The confirm/cancel variant reuses
 * the OK builder and only adds a Cancel button.
 */
package com.lanromex.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds the app's dialogs: one with an OK button, one with OK and Cancel.
 */
public class DialogBuilder {

	public interface OkDialogListener {
		public void onConfirm();
	}

	public interface ConfirmCancelDialogListener extends OkDialogListener {
		public void onCancel();
	}

	public static Dialog createOkDialog(Context context, String message, OkDialogListener listener) {
		return createOkDialogBuilder(context, message, listener).create();
	}

	public static Dialog createConfirmCancelDialog(Context context, String message, final ConfirmCancelDialogListener listener) {
		return createOkDialogBuilder(context, message, listener)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				})
				.create();
	}

	/**
	 * Both dialogs share this positive button; the listener is final so the anonymous click
	 * handler can capture it.
	 */
	private static AlertDialog.Builder createOkDialogBuilder(Context context, String message, final OkDialogListener listener) {
		return new AlertDialog.Builder(context)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onConfirm();
					}
				});
	}
}
