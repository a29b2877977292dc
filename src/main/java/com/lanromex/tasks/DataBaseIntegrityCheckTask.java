/*
 * Runs the database helper's consistency check on a background thread and reports the outcome as a
 * message string. The listener is called before the check starts and receives that message when it
 * finishes; every outcome, including a missing Context or helper, is returned as text rather than
 * thrown.
 */
package com.lanromex.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lanromex.db.RequestsDBOpenHelper;

import org.apache.log4j.Logger;

public class DataBaseIntegrityCheckTask extends AsyncTask<Context, Void, String> {

	private static final String TAG = DataBaseIntegrityCheckTask.class.getName();
	private static final Logger LOGGER = Logger.getLogger(TAG);

	private DataBaseIntegrityCheckTaskListener listener;

	public void setListener(DataBaseIntegrityCheckTaskListener listener) {
		this.listener = listener;
	}

	public interface DataBaseIntegrityCheckTaskListener {
		public void onPreExecute();

		public void onPostExecute(String result);
	}

	public DataBaseIntegrityCheckTask(DataBaseIntegrityCheckTaskListener listener) {
		super();
		// listener must be non-null, because both onPreExecute and onPostExecute call it without a
		// check.
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		listener.onPreExecute();
	}

	@Override
	protected String doInBackground(Context... params) {

		// VERIFY IF CONTEXT IS ACCESSIBLE
		if (params == null || params.length == 0) {
			LOGGER.error("Cannot start task, context == null");
			return "Cannot start task, context == null";
		}
		Context context = params[0];
		
		// Uses the first Context passed to execute; any further arguments are ignored.
		RequestsDBOpenHelper helper = RequestsDBOpenHelper.getInstance(context);

		if (helper == null) {
			LOGGER.debug("Cannot get Instance of RequestsDBOpenHelper");
			return "Cannot get Instance of RequestsDBOpenHelper";
		}

		// Only true or false comes back, so the message cannot say what part of the check failed.
		boolean result = helper.checkConsistency();

		LOGGER.debug("DataBase Integrity Check finished with " + result);
		if (result) {
			return "DataBase Integrity Check passed";
		}

		return "DataBase Integrity Check failure";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		listener.onPostExecute(result);
	}
}
