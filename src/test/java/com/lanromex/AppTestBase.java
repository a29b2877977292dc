package com.lanromex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

import com.lanromex.db.RequestsDBOpenHelper;
import com.lanromex.services.RequestPerformerService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the tests share: the app as Robolectric starts it, and a fresh request store for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Must match the authority the app's provider is registered under.
	 */
	protected static final Uri PROVIDER_URI = Uri.parse("content://com.lanromex.db.RequestContentProvider");

	protected Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@After
	public void closeStore() throws Exception {
		// Closes the shared helper and clears the singleton, so the next test builds a new one
		// instead of reusing one bound to this test's application.
		Field instance = RequestsDBOpenHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		RequestsDBOpenHelper helper = (RequestsDBOpenHelper) instance.get(null);
		if (helper != null) {
			helper.close();
		}
		instance.set(null, null);
	}

	/** Hands a request with its headers (name, value, name, value...) to the provider, as another app does. */
	protected int handOver(String url, String... headers) {
		// One row for the request plus one per name and value pair. ("u","A","1","B","2") gives 3
		// rows, and an odd trailing name is dropped.
		ContentValues[] values = new ContentValues[1 + headers.length / 2];
		values[0] = new ContentValues();
		values[0].put(RequestsDBOpenHelper.TARGET_URL_COLUMN, url);
		for (int i = 1; i < values.length; i++) {
			values[i] = new ContentValues();
			values[i].put(RequestsDBOpenHelper.HEADER_NAME, headers[2 * i - 2]);
			values[i].put(RequestsDBOpenHelper.HEADER_VALUE, headers[2 * i - 1]);
		}
		// The provider's count of stored rows: a request with two headers gives 3, a rejected
		// hand-over gives 0.
		return app().getContentResolver().bulkInsert(PROVIDER_URI, values);
	}

	protected String readTmpFile(String name) throws Exception {
		return new String(Files.readAllBytes(new File(RequestPerformerService.getTMPDirectory(app()) + name).toPath()),
				StandardCharsets.UTF_8);
	}

	/** Runs the main looper until a task's progress dialog has given way to its result, and returns the result. */
	protected static String awaitResultDialog() throws InterruptedException {
		// Allows 30 s of wall time, because the task runs on a background thread while the test
		// idles the main looper by hand.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog is itself an AlertDialog, so it is skipped. Only a showing dialog of
			// another kind counts as the result.
			if (dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
				return shadowOf(dialog).getMessage().toString();
			}
			Thread.sleep(20);
		}
		fail("no result dialog");
		// Never reached, because fail throws.
		return null;
	}
}
