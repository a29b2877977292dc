package com.lanromex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanromex.AppTestBase;
import com.lanromex.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class RPSMainActivityTest extends AppTestBase {

	private RPSMainActivity launch() {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage("com.lanromex");
		assertEquals(RPSMainActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(RPSMainActivity.class, launcher).setup().get();
	}

	private Button button(RPSMainActivity activity, int index) {
		ViewGroup main = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return (Button) main.getChildAt(index);
	}

	@Test
	public void launcherOpensMainScreenAndAsksForPermissions() {
		RPSMainActivity activity = launch();
		assertEquals("Version 1.5.7:20", ((TextView) activity.findViewById(R.id.version_text)).getText().toString());
		assertEquals("Check", button(activity, 1).getText().toString());
		assertEquals("Email", button(activity, 2).getText().toString());
		assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET),
				Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
	}

	@Test
	public void refusedPermissionAsksToCloseTheApp() {
		RPSMainActivity activity = launch();
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		int[] results = new int[asked.length];
		results[1] = PackageManager.PERMISSION_DENIED;
		activity.onRequestPermissionsResult(123, asked, results);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Must Accept All Permissions to use app.", shadowOf(dialog).getTitle().toString());
		assertEquals("Close App", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void loggersWriteToTheLogFile() throws Exception {
		launch();
		assertTrue(readTmpFile("request-service.log").contains("OnCreate"));
	}

	@Test
	public void checkButtonConfirmedReportsIntegrity() throws Exception {
		RPSMainActivity activity = launch();
		button(activity, 1).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("DataBase Integrity Check passed", awaitResultDialog());
	}

	@Test
	public void checkButtonCancelledStartsNoCheck() {
		RPSMainActivity activity = launch();
		button(activity, 1).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(confirm, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(confirm.isShowing());
	}
}
