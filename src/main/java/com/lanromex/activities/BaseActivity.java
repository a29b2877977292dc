/*
 * Gives activities a single tracked dialog slot: each show method dismisses the current dialog
 * before storing and showing a new one. onDestroy dismisses it and sets a flag so later OK dialogs
 * are skipped.
 */
package com.lanromex.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.lanromex.views.DialogBuilder;

@SuppressWarnings("deprecation")
public class BaseActivity extends Activity {
	/**
	 * Holds at most one open dialog; RPSMainActivity also assigns it directly, after calling
	 * hideActiveDialog.
	 */
	protected Dialog activeDialog = null;
	private boolean destroyed = false;
	
	protected void notifyUser(String message){
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}


	protected void showProgress(String message){
		hideActiveDialog();
		activeDialog = new ProgressDialog(this);
		((ProgressDialog) activeDialog).setMessage(message);
		activeDialog.setCancelable(false);
		activeDialog.show();
	}

	protected void hideActiveDialog(){
		if(activeDialog!=null){
			activeDialog.dismiss();
			activeDialog = null;
		}
	}
	
	/**
	 * Returns without effect once onDestroy has run, so results from background work arriving late
	 * open no dialog on a finished activity.
	 */
	protected void showOkDialog(String message){
		if (destroyed)
			return;
		hideActiveDialog();
		activeDialog = DialogBuilder.createOkDialog(this, message, new DialogBuilder.OkDialogListener() {
			@Override
			public void onConfirm() {
				hideActiveDialog();
			}
		});
		activeDialog.show();
	}

	@Override
	protected void onDestroy() {
		hideActiveDialog();
		destroyed = true;
		super.onDestroy();
	}

}
