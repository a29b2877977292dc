/*
 * Tests the broadcast receiver that starts RequestPerformerService. A connectivity change with a
 * network starts the service and schedules a repeating alarm. A boot without a network removes the
 * alarm and starts nothing. The service's own action starts it with the sender's extras whatever
 * the network state. Each broadcast is followed by idling the main looper so the receiver has run
 * before the asserts.
 */
package com.lanromex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.lanromex.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class StartRequestPerformerReceiverTest extends AppTestBase {

	private void broadcast(Intent intent) {
		app().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	@SuppressWarnings("deprecation")
	private void disconnect() {
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void connectivityChangeWithConnectionStartsServiceAndSetsAlarm() {
		broadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		assertEquals(RequestPerformerService.class.getName(),
				shadowOf(app()).getNextStartedService().getComponent().getClassName());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		// The alarm repeats every 15 minutes (15 × 60 × 1000 = 900000 ms), and its PendingIntent
		// targets the service.
		assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
		assertEquals(RequestPerformerService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void bootWithoutConnectionRemovesAlarmAndStartsNothing() {
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The first boot, with a network, schedules the alarm and starts the service; clearing the
		// started services leaves only what the second boot does.
		shadowOf(app()).clearStartedServices();
		disconnect();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app()).getNextStartedService());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void serviceActionStartsServiceWithItsExtrasEvenWithoutConnection() {
		disconnect();
		broadcast(new Intent(RequestPerformerService.class.getName()).putExtra("forceRun", true)
				.putExtra("INTENT_SENDER_KEY", "test"));
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(RequestPerformerService.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("forceRun", false));
		assertEquals("test", started.getStringExtra("INTENT_SENDER_KEY"));
	}
}
