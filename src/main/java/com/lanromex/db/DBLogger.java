/*
 * Appends records of database activity to files in the directory returned by
 * RequestPerformerService.getTMPDirectory. Event lines such as operations, create and drop go to
 * requests.log through write. Request snapshots go to requests.csv and headers.csv through
 * writeNewRequest and writeContentValuesEntry, and their file names can carry a prefix. A CSV file
 * gets its column-name row only when it does not yet exist. Each write reopens the file in append
 * mode and closes it, and I/O failures are logged or dropped rather than thrown.
 */
package com.lanromex.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;

import com.lanromex.models.Request;
import com.lanromex.services.RequestPerformerService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Simple logging of db operations to files in the TMP directory.
 */
public class DBLogger {

	private static final Logger LOGGER = Logger.getLogger("DBLogger");
	
	/**
	 * Only used to resolve the TMP directory again on each write, so a directory that changes
	 * between calls is picked up.
	 */
	private Context context;
	
	public DBLogger(Context context) {
		this.context = context;
	}
	
	/**
	 * The constant's name is the first word of each logRequest line.
	 */
	public enum OperationType {
		INSERT,
		UPDATE,
		DELETE
	}
	
	@SuppressLint("NewApi")
	public void logRequest(ContentValues values, OperationType operation) {
		StringBuilder sb = new StringBuilder(operation.toString());
		sb.append(": ");
		// Empty before the first pair, then ", ", so no separator leads or trails the line.
		String delimiter = "";
		// ContentValues.keySet exists only from API 11 (Honeycomb), so older devices walk valueSet
		// entries instead; both branches build the same "KEY: value" text, e.g. "INSERT: a: 1, b:
		// 2".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			for (String key: values.keySet()) {
				sb.append(delimiter);
				sb.append(key);
				sb.append(": ");
				sb.append(values.get(key));
				delimiter = ", ";
			}
		} else {
			for (Map.Entry<String, Object> entry: values.valueSet()) {
				String key = entry.getKey().toString();
				Object value = entry.getValue();
				sb.append(delimiter);
				sb.append(key);
				sb.append(": ");
				sb.append(value);
				delimiter = ", ";
			}
		}
		sb.append("\n");
		write(sb.toString());
	}

	public void logCreate() {
		write("******DATABASE CREATED******\n");
	}
	
	public void logDrop() {
		write("******DATABASE DROPPED******\n");
	}
	
	public void logNewRequest(ContentValues requestValues, ContentValues[] headerValues) {
		writeNewRequest(requestValues, headerValues, "");
	}
	
	private void writeNewRequest(ContentValues requestValues, ContentValues[] headerValues, String prefix) {
		writeContentValuesEntry(requestValues, prefix + "requests.csv", RequestsDBOpenHelper.REQUEST_COLUMN_NAMES);
		// headerValues must not be null, or the loop throws; an empty array writes only the
		// request row, and each header gets its own row.
		for (ContentValues value: headerValues) {
			writeContentValuesEntry(value, prefix + "headers.csv", RequestsDBOpenHelper.HEADER_COLUMN_NAMES);
		}
	}
	
	/**
	 * Write all of the requests out as .csv files prefixed with the current timestamp.
	 * 
	 * @param requests the requests to be written out
	 */
	public void logAllRequests(Collection<Request> requests) {
		// The timestamp text is joined straight onto the file names, e.g. "<date>requests.csv", so
		// calls in different seconds write separate files.
		logAllRequests(requests, new Date().toString());
	}
	
	/**
	 * Log them all with a prefix.
	 */
	public void logAllRequests(Collection<Request> requests, String prefix) {
		for (Request request: requests) {
			writeNewRequest(request.toRequestContentValues(), request.toHeaderContentValues(), prefix);
		}
	}
	
	public void logRequest(Request request, String prefix) {
		writeNewRequest(request.toRequestContentValues(), request.toHeaderContentValues(), prefix);
	}
	
	/**
	 * Columns follow order, not the map, so rows line up with the title row; a missing column
	 * prints "null", e.g. order [A,B] with {A=x} gives "x,null".
	 */
	private void writeContentValuesEntry(ContentValues values, String filename, Collection<String> order) {
		File logFile = writeCsvTitle(filename, order);
		// Null only when the TMP directory is unknown, which writeCsvTitle has already logged.
		if (logFile == null) {
			return;
		}
		StringBuilder entry = new StringBuilder();
		String delimiter = "";
		for (String title: order) {
			entry.append(delimiter);
			entry.append(values.get(title));
			delimiter = ",";
		}
		// end the row with a newline.
		entry.append("\n");
		writeToFile(entry.toString(), logFile);
	}
	
	private void write(String message) {
		String tmpDirectoryPath = RequestPerformerService.getTMPDirectory(context);
		if (tmpDirectoryPath == null) {
			LOGGER.error("Could not get TMP directory.");
			return;
		}
		String dbLogFile = tmpDirectoryPath + File.separator + "requests.log";
		OutputStreamWriter streamWriter = null;
		try {
			final File fileOut = new File(dbLogFile);
			// The true flag appends, so earlier log lines are kept across calls.
			streamWriter = new OutputStreamWriter(new FileOutputStream(fileOut, true));
			streamWriter.write(message);
			streamWriter.flush();
		} catch (FileNotFoundException e) {
			LOGGER.error("Could not write db log: " + message, e);
		} catch (IOException e) {
			LOGGER.error("Could not write db log: " + message, e);
		} finally {
			if (streamWriter != null) {
				try {
					streamWriter.close();
				} catch (IOException e) { }
			}
		}
	}
	
	private void writeToFile(String message, File logFile) {
		OutputStreamWriter streamWriter = null;
		try {
			// Failures here are dropped without logging, so a lost CSV row leaves no trace.
			streamWriter = new OutputStreamWriter(new FileOutputStream(logFile, true));
			streamWriter.write(message);
			streamWriter.flush();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			if (streamWriter != null) {
				try {
					streamWriter.close();
				} catch (IOException e) { }
			}
		}
	}

	private File writeCsvTitle(String filename, Collection<String> titles) {
		File logFile = null;
		String tmpDirectoryPath = RequestPerformerService.getTMPDirectory(context);
		if (tmpDirectoryPath == null) {
			LOGGER.error("Could not get TMP directory.");
			return logFile;
		}
		String dbLogFile = tmpDirectoryPath + File.separator + filename;
		logFile = new File(dbLogFile);
		// The title row is written only for a new file; an existing file keeps whatever first line
		// it already has.
		if (!logFile.exists()) {
			OutputStreamWriter streamWriter = null;
			try {
				streamWriter = new OutputStreamWriter(new FileOutputStream(logFile, true));
				StringBuilder entry = new StringBuilder();
				String delimiter= "";
				for (String title: titles) {
					entry.append(delimiter);
					entry.append(title);
					delimiter = ",";
				}
				entry.append("\n");
				streamWriter.write(entry.toString());
				streamWriter.flush();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} finally {
				if (streamWriter != null) {
					try {
						streamWriter.close();
					} catch (IOException e) { }
				}
			}
		}
		// Returned even when writing the title failed, in which case the row write is simply
		// attempted and may fail quietly too.
		return logFile;
	}
}
