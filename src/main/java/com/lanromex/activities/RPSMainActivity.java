/*
 * Main screen that sets a version label, asks at start for any runtime permissions not yet
 * granted, and closes the app if any is refused. Its two button handlers start background database
 * tasks: an integrity check behind a confirmation dialog, and an email send. Both show a progress
 * dialog while running and an OK dialog with the task's result string. All dialogs except the
 * permission alert go through the inherited single-dialog slot, so each new one replaces the last.
 */
package com.lanromex.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanromex.R;
import com.lanromex.tasks.DataBaseEmailTask;
import com.lanromex.tasks.DataBaseIntegrityCheckTask;
import com.lanromex.views.DialogBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class RPSMainActivity extends BaseActivity{

	//Log Tag
	private static final String TAG = RPSMainActivity.class.getName();
	private static final Logger LOGGER = Logger.getLogger(TAG);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOGGER.debug("OnCreate");
		setContentView(R.layout.main);
		try {
			TextView version_text = findViewById(R.id.version_text);
			// The view is null-checked so a layout lacking it just shows no version label.
			if (version_text != null)
				version_text.setText("Version 1.5.7:20");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runtime permission checks exist only from API 23; older devices grant permissions at
		// install and skip this block.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> permissions = new ArrayList<String>();
			List<String> permissionsNeeded = new ArrayList<String>();

			// Each call adds the permission to permissionsNeeded if it is not yet granted,
			// whichever value it returns.
			if (!addPermission(permissionsNeeded, Manifest.permission.READ_PHONE_STATE))
			{
			 permissions.add("Phone State");
			}
			if (!addPermission(permissionsNeeded, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
			 permissions.add("Write External Storage");
			}
			if (!addPermission(permissionsNeeded, Manifest.permission.ACCESS_NETWORK_STATE))
			{
			 permissions.add("Access Network State");
			}
			if (!addPermission(permissionsNeeded, Manifest.permission.INTERNET))
			{
			 permissions.add("Internet");
			}

			// All missing permissions are requested in one call under request code 123, which
			// onRequestPermissionsResult matches.
			if (permissionsNeeded.size() > 0) {
				requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
				123);
				return;
			} 
		}    
	} 
	/**
	 * Returns false only on API 23+ when the permission is not granted and no rationale should be
	 * shown. A missing permission with a rationale pending returns true, yet both cases add it to
	 * the list.
	 */
	private boolean addPermission(List<String> permissionsList, String permission)
	{
	 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	  // Check for Rationale Option
	  if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
	   {
	     permissionsList.add(permission);
	     if (!shouldShowRequestPermissionRationale(permission))
	 return false;
	}
	 }
	 return true;
	}

@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 123: {
				// If the request was interrupted and the arrays are empty, the loop never runs and
				// no dialog appears.
				Boolean allAccepted = true;
				for(int i = 0; i < permissions.length; i++) {
					if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						allAccepted = false;
					}
				}
				if(!allAccepted){
					new AlertDialog.Builder(RPSMainActivity.this)
					.setTitle("Must Accept All Permissions to use app.")
					.setMessage("To use app, reopen and accept all permissions.")
					.setPositiveButton("Close App", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
							// Calling System.exit after finish ends the whole process, not just
							// this activity.
							System.exit(0);
						}
					})
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();
				}
				return;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	public void onCheckButtonClick(View v) {
		LOGGER.debug("Check Button Click");
		// Below API 11 the check is refused with a message before any dialog or task is created.
		if(Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){
			//API Level 11 Honeycomb 3.0
			LOGGER.debug("Check Button Click not implemented");
			showOkDialog("Unable to check DataBase Integrity.\n Function is not supported.");
			return;
		}

		hideActiveDialog();		
		activeDialog = DialogBuilder.createConfirmCancelDialog(RPSMainActivity.this, "DB Integrity Check can take long time.\nDo you want to start checking?", new DialogBuilder.ConfirmCancelDialogListener() {

			@Override
			public void onConfirm() {
				new DataBaseIntegrityCheckTask(
						new DataBaseIntegrityCheckTask.DataBaseIntegrityCheckTaskListener() {
							@Override
							public void onPreExecute() {
								// showProgress dismisses the confirmation dialog still held in
								// activeDialog before the progress dialog takes its place.
								showProgress("Checking Database Integrity...");						
							}
							@Override
							public void onPostExecute(String result) {	
								LOGGER.debug(result);	
								// showOkDialog replaces the progress dialog; if the activity was
								// destroyed meanwhile, the result is dropped.
								showOkDialog(result);
							}
						}
						).execute(getApplicationContext());

			}

			@Override
			public void onCancel() {
				hideActiveDialog();				
			}
		});
		activeDialog.show();
	}



	public void onEmailButtonClick(View v){
		LOGGER.debug("Email Button Click");
		// The application context, not the activity, goes to the task both as constructor argument
		// and as execute parameter.
		new DataBaseEmailTask(
				new DataBaseEmailTask.DataBaseEmailTaskListener() {
					@Override
					public void onPreExecute() {
						showProgress("Sending email...");						
					}

					@Override
					public void onPostExecute(String result) {
						showOkDialog(result);
					}
				},getApplicationContext()

				).execute(getApplicationContext());

	}

}
