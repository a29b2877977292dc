/*
 * Starts RequestPerformerService from received broadcasts and keeps a repeating alarm that starts
 * the service every 15 minutes while a network connection is available. If the action equals the
 * service's class name, the intent's extras are forwarded and the service starts even without a
 * connection; any other action starts it only when connected. Each broadcast then re-arms the
 * alarm when connected or cancels it when not. setAlarm and removeAlarm both build the same
 * PendingIntent through createAlarmPendingIntent, so cancel matches the alarm that was set.
 */
package com.lanromex.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.apache.log4j.Logger;

public class StartRequestPerformerReceiver extends BroadcastReceiver {

	private static final String ALARMMANAGER_INTENT = "AlarmManager";
	/**
	 * 1000 * 60 * 15 = 900000 ms, i.e. 15 minutes, used both as the delay to the first alarm and
	 * as the repeat interval.
	 */
	private static final long INTERVAL_BETWEEN_RUNS = 1000 * 60 * 15;
	private static final String TAG = "StartRequestPerformerReceiver";
	private static final Logger LOGGER = Logger.getLogger(TAG);

	public StartRequestPerformerReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isConnectionAvailable = RequestPerformerService.isConnectionAvailable(context);
		String action = intent.getAction();
		if (action == null) {
			action = "Unknown";
		}

		String intentSender = intent.getStringExtra("INTENT_SENDER_KEY");
		if (intentSender == null) {
			intentSender = "Unknown";
		}

		// Only logged here; on the forwarding branch the service still receives it through the
		// copied extras.
		Boolean forceRun = intent.getBooleanExtra("forceRun", false);
		LOGGER.debug("Received intent with action:" + action + " sender:" + intentSender + " forceRun:" + forceRun + " isConnectionAvailable:" + isConnectionAvailable);

		if (action != null && action.equals(RequestPerformerService.class.getName())) {
			Intent serviceIntent = new Intent(context, RequestPerformerService.class);
			// Copies all extras, including forceRun and INTENT_SENDER_KEY, so the service sees
			// what the sender set.
			serviceIntent.putExtras(intent);
			// startService returns null when the service component cannot be found, so a null
			// result only gets logged.
			ComponentName cn = context.startService(serviceIntent);
			if (cn == null) {
				LOGGER.error("Starting IntentService error: componentName == null");
			}
		} else {
			if (isConnectionAvailable) {
				ComponentName componentName = context.startService(new Intent(context, RequestPerformerService.class));
				if (componentName == null) {
					LOGGER.error("Starting service error: componentName == null");
				}
			} else {
				LOGGER.debug("RPS StartRequestPerformerReceiver: no network connection available");
			}
		}

		// Runs for every broadcast, so connectivity at the last received broadcast decides whether
		// the alarm stays scheduled.
		if (isConnectionAvailable) {
			setAlarm(context);
		} else {
			removeAlarm(context);
		}
	}

	private static PendingIntent createAlarmPendingIntent(Context context) {
		LOGGER.debug("Creating alarm pending Intent");
		Intent intent = new Intent(context, RequestPerformerService.class);
		intent.putExtra("forceRun", false);
		intent.putExtra("INTENT_SENDER_KEY", ALARMMANAGER_INTENT);
		// Request code 0 and flags 0 return an existing matching PendingIntent unchanged, so every
		// call yields one equivalent intent.
		return PendingIntent.getService(context, 0, intent, 0);
	}

	public static void setAlarm(Context context) {
		LOGGER.debug("Setting alarm");
		PendingIntent pendingIntent = createAlarmPendingIntent(context);
		if (pendingIntent == null) {
			LOGGER.error("Setting alarm error: pendingIntent == null");
			return;
		}
		// elapsedRealtime counts from boot and includes sleep, so with ELAPSED_REALTIME_WAKEUP the
		// first run is about 15 minutes from now even if the device sleeps.
		long firstTime = SystemClock.elapsedRealtime();
		firstTime += INTERVAL_BETWEEN_RUNS;
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager == null) {
			LOGGER.error("Getting AlarmManager error: alarmManager == null");
			return;
		}
		// Setting an alarm with a matching PendingIntent replaces the previous one, so repeated
		// broadcasts do not stack alarms.
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, INTERVAL_BETWEEN_RUNS, pendingIntent);
	}

	public static void removeAlarm(Context context) {
		LOGGER.debug("Removing alarm");
		PendingIntent pendingIntent = createAlarmPendingIntent(context);
		if (pendingIntent == null) {
			LOGGER.error("Removing alarm error: pendingIntent == null");
			return;
		}
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager == null) {
			LOGGER.error("Getting AlarmManager error: alarmManager == null");
			return;
		}
		alarmManager.cancel(pendingIntent);
	}

}
