/*
 * An IntentService that, on each intent, loads every stored request with its headers and sends
 * each one over HttpURLConnection with those headers set. Only requests answered with a 2xx code
 * are deleted from the store. Unless the intent carries forceRun=true, nothing is sent when there
 * is no connected network, so every request waits for a later start. Its static helpers are used
 * elsewhere too: the connectivity check, and the external files folder where the log file lives.
 */
package com.lanromex.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanromex.db.RequestsDBOpenHelper;
import com.lanromex.models.Request;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Sends the stored requests to their servers; a request that the server accepts is deleted, one that fails stays
 * for the next run.
 */
public class RequestPerformerService extends IntentService {

	private static final String TAG = "RequestPerformerService";
	private static final Logger LOGGER = Logger.getLogger(TAG);

	public RequestPerformerService() {
		super(TAG);
	}

	@SuppressWarnings("deprecation")
	public static boolean isConnectionAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return false;
		}
		// getActiveNetworkInfo is null when no network is active, as the tests force; that counts
		// as not connected.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * The app's folder on external storage (Android creates it when missing), with a separator at its end; null when there is none.
	 */
	public static String getTMPDirectory(Context context) {
		File directory = context.getExternalFilesDir(null);
		if (directory == null) {
			LOGGER.error("External storage is not available.");
			return null;
		}
		// The trailing separator lets callers append a bare file name, such as
		// request-service.log.
		return directory.getAbsolutePath() + File.separator;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean forceRun = intent.getBooleanExtra("forceRun", false);
		LOGGER.debug("RequestPerformerService started by " + intent.getStringExtra("INTENT_SENDER_KEY") + " forceRun:" + forceRun);
		if (!forceRun && !isConnectionAvailable(this)) {
			LOGGER.debug("No network connection available, requests stay for the next run");
			return;
		}
		RequestsDBOpenHelper helper = RequestsDBOpenHelper.getInstance(this);
		// Requests are sent one after another on the service's worker thread; a failed send only
		// skips that request's delete.
		for (Request request : helper.retrieveAllRequests()) {
			if (performRequest(request)) {
				helper.deleteRequest(request);
			}
		}
	}

	private boolean performRequest(Request request) {
		String targetUrl = request.toRequestContentValues().getAsString(RequestsDBOpenHelper.TARGET_URL_COLUMN);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(targetUrl).openConnection();
			for (ContentValues header : request.toHeaderContentValues()) {
				connection.setRequestProperty(header.getAsString(RequestsDBOpenHelper.HEADER_NAME),
						header.getAsString(RequestsDBOpenHelper.HEADER_VALUE));
			}
			// getResponseCode connects and sends the request; with no method set, it is a GET.
			int responseCode = connection.getResponseCode();
			LOGGER.debug("Request to " + targetUrl + " answered " + responseCode);
			// Only codes 200 to 299 count as accepted: a 204 deletes the request, while a 500
			// keeps it.
			return responseCode >= 200 && responseCode < 300;
		} catch (IOException e) {
			LOGGER.error("Request to " + targetUrl + " failed", e);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
