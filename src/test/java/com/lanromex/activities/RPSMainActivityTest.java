/*
 * Robolectric tests of the main screen as the launcher opens it: its labels, the four runtime
 * permissions it requests, the close-app dialog after a refusal, the log file written at startup,
 * and the Check button's confirm dialog and integrity result. Two tests follow the result when the
 * activity is recreated by rotation and when it is destroyed before the check ends. Buttons are
 * found by their position in the content view's first child, so the tests depend on the layout's
 * child order.
 */
package com.lanromex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanromex.AppTestBase;
import com.lanromex.R;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class RPSMainActivityTest extends AppTestBase {

	private RPSMainActivity launch() {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage("com.lanromex");
		// Asserts that the manifest's launcher entry is this activity before building it.
		assertEquals(RPSMainActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(RPSMainActivity.class, launcher).setup().get();
	}

	private Button button(RPSMainActivity activity, int index) {
		ViewGroup main = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Indexes follow the layout's child order: index 1 is Check and index 2 is Email.
		return (Button) main.getChildAt(index);
	}

	private void confirmCheck(RPSMainActivity activity) {
		button(activity, 1).performClick();
		// Presses OK on the confirm dialog, then idles the main looper so the posted work starts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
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
		// Only the second permission is refused; the other entries stay 0, which is
		// PERMISSION_GRANTED.
		results[1] = PackageManager.PERMISSION_DENIED;
		activity.onRequestPermissionsResult(123, asked, results);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Must Accept All Permissions to use app.", shadowOf(dialog).getTitle().toString());
		assertEquals("Close App", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void loggersWriteToTheLogFile() throws Exception {
		launch();
		// Passes only if the app's file appender was attached and something logged during the
		// activity's creation.
		assertTrue(readTmpFile("request-service.log").contains("OnCreate"));
	}

	@Test
	public void checkButtonConfirmedReportsIntegrity() throws Exception {
		confirmCheck(launch());
		assertEquals("DataBase Integrity Check passed", awaitResultDialog());
	}

	@Test
	public void checkResultShowsOnTheScreenAfterRotation() throws Exception {
		ActivityController<RPSMainActivity> controller = Robolectric.buildActivity(RPSMainActivity.class).setup();
		confirmCheck(controller.get());
		Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Rotation recreates the activity while the check runs, so the result must reach the new
		// instance's activeDialog.
		controller.configurationChange(landscape);
		assertEquals("DataBase Integrity Check passed", awaitResultDialog());
		assertTrue(controller.get().activeDialog.isShowing());
	}

	@Test
	public void checkResultAfterTheScreenClosedShowsNoDialog() throws Exception {
		ActivityController<RPSMainActivity> controller = Robolectric.buildActivity(RPSMainActivity.class).setup();
		confirmCheck(controller.get());
		// The activity is finished and destroyed before the check ends, so no result dialog should
		// appear.
		controller.get().finish();
		controller.pause().stop().destroy();
		final CountDownLatch checked = new CountDownLatch(1);
		// Queued behind earlier tasks on the serial executor, this no-op marks that the check's
		// background step has finished before the main looper is drained.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				checked.countDown();
			}
		});
		assertTrue(checked.await(30, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		// No dialog from the finished check is left showing.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void checkButtonCancelledStartsNoCheck() {
		RPSMainActivity activity = launch();
		button(activity, 1).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancel opens no further dialog and closes the confirm dialog.
		assertEquals(confirm, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(confirm.isShowing());
	}
}
