/*
 * Exports the request and header tables to two CSV files on a background thread, then emails those
 * CSVs together with the service log file. The caller's listener is told before the work starts
 * and receives the result message afterwards; every failure path returns a message instead of
 * throwing. The CSV names share a timestamp prefix stored in csvFilename, which only
 * doInBackground sets, so the file name getters and compress give full paths only after an export
 * has run. compress is separate from the export and writes a zip archive next to each file.
 */
package com.lanromex.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.lanromex.db.RequestsDBOpenHelper;
import com.lanromex.services.Emailer;
import com.lanromex.services.RequestPerformerService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class DataBaseEmailTask extends AsyncTask<Context, Void, String> {

	/**
	 * Paths are built by plain concatenation, so storageLocation must end with a path separator
	 * for the files to land inside that directory.
	 */
	public String getHeadersFileName() {
		if (storageLocation == null) {
			return null;
		}

		return storageLocation + csvFilename + "_headers.csv";
	}

	public String getRequestsFileName() {
		if (storageLocation == null) {
			return null;
		}

		return storageLocation + csvFilename + "_requests.csv";
	}

	public String getLogFileName() {
		if (storageLocation == null) {
			return null;
		}

		return storageLocation + LOG_FILENAME;
	}

	/**
	 * For example "/dir/2020_01_01_00_00_00_requests.csv" becomes the same path ending in
	 * ".csv.gz".
	 */
	public String getCompressedFileName(String fileName) {
		return fileName + ARCHIVE_EXTENSION;
	}

	private static final String TAG = DataBaseEmailTask.class.getName();
	private static final Logger LOGGER = Logger.getLogger(TAG);
	private String storageLocation;
	/**
	 * Null until doInBackground formats the current time into it.
	 */
	private String csvFilename;
	private static final String LOG_FILENAME = "request-service.log";
	private static final String ARCHIVE_EXTENSION = ".gz";
	private Context context;

	private DataBaseEmailTaskListener listener;

	public void setListener(DataBaseEmailTaskListener listener) {
		this.listener = listener;
	}

	public interface DataBaseEmailTaskListener {
		public void onPreExecute();

		public void onPostExecute(String result);
	}

	public DataBaseEmailTask(DataBaseEmailTaskListener listener, Context context) {
		this.listener = listener;
		this.context = context;
		// A null directory makes every file name getter return null and makes doInBackground stop
		// with an error message.
		storageLocation = RequestPerformerService.getTMPDirectory(context);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// listener must be non-null here and in onPostExecute; it comes from the constructor or
		// setListener.
		listener.onPreExecute();
	}

	@Override
	protected String doInBackground(Context... params) {

		// VERIFY IF CONTEXT IS ACCESSIBLE
		if (params == null || params.length == 0) {
			return "Cannot start task, context == null";
		}

		// The helper is opened with the Context passed to execute, not the one stored by the
		// constructor.
		RequestsDBOpenHelper helper = RequestsDBOpenHelper.getInstance(params[0]);

		if (helper == null) {
			return "Cannot get Instance of RequestsDBOpenHelper";
		}

		if (storageLocation == null) {
			LOGGER.error("Unable to get STORAGE_LOCATION.");
			return "Unable to get STORAGE_LOCATION.";
		}

		File backupDirectory = new File(storageLocation);
		// The mkdirs result is ignored; a directory that cannot be created shows up as a failure
		// to open the first CSV.
		backupDirectory.mkdirs();

		// Second resolution, so two exports started in the same second share names and the later
		// one replaces the earlier files.
		SimpleDateFormat dt = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		Date now = new Date();
		csvFilename = dt.format(now);

		OutputStreamWriter dbHeaderExporter = openBackupFile(getHeadersFileName(),
				RequestsDBOpenHelper.HEADER_COLUMN_NAMES);
		if (dbHeaderExporter == null) {
			return "Cannot create headers csv file:" + getHeadersFileName();
		}
		OutputStreamWriter dbRequestExporter = openBackupFile(getRequestsFileName(),
				RequestsDBOpenHelper.REQUEST_COLUMN_NAMES);
		// The header file is already open, so it is closed before returning.
		if (dbRequestExporter == null) {
			closeBackupFile(dbHeaderExporter);
			return "Cannot create requests csv file:" + getRequestsFileName();
		}

		ContentValues rValues;
		ContentValues hValues;

		// Any exception from the helper or the loops ends the export with a generic message.
		try {
			Collection<Integer> requestIDs = helper.retrieveAllRequestIDs();
			Collection<Integer> headerIDs = helper.retrieveAllHeadersIDs();

			// Request rows are written before header rows; a failed row write closes both files
			// and stops the export.
			if (requestIDs != null) {
				for (Integer requestID : requestIDs) {
					rValues = helper.retrieveRequestContentValuesByID(requestID);

					boolean result = writeContentValuesEntry(rValues, dbRequestExporter,
							RequestsDBOpenHelper.REQUEST_COLUMN_NAMES);
					if (!result) {
						closeBackupFile(dbRequestExporter);
						closeBackupFile(dbHeaderExporter);

						return "An error occurred while writing database csv export file";
					}
				}
			}


			if (headerIDs != null) {
				for (Integer headerID : headerIDs) {
					hValues = helper.retrieveHeaderContentValuesByID(headerID);
					boolean result = writeContentValuesEntry(hValues, dbHeaderExporter,
							RequestsDBOpenHelper.HEADER_COLUMN_NAMES);
					if (!result) {
						closeBackupFile(dbRequestExporter);
						closeBackupFile(dbHeaderExporter);
						return "An error occurred while writing database csv export file";
					}
				}
			}

			closeBackupFile(dbRequestExporter);
			closeBackupFile(dbHeaderExporter);
		} catch (Exception e) {

			return "Unable to export database to csv";
		}

		LOGGER.debug("Database successfully exported");

		// Sent only after both writers were closed above, so the attached CSVs are flushed to
		// disk.
		boolean noErrors = sendEmailWithAttachments("Database successfully exported", getHeadersFileName(),
				getRequestsFileName(), getLogFileName());

		if (noErrors) {
			return "Email has been sent";
		}

		return "An error occurred during sending email";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		listener.onPostExecute(result);
	}

	private boolean sendEmailWithAttachments(String body, String... filenames) {
		ArrayList<String> list = new ArrayList<String>();
		for (String name : filenames) {
			list.add(name);
		}
		Emailer emailer = new Emailer();
		return emailer.sendEmailWithAttachments("Request Performer Service Database export", body, list);
	}

	/**
	 * Values are written as they are, without quoting, in columnNames order; a key missing from
	 * values is written as "null". Example: columns [id, url] with {id=3, url=x} gives the line
	 * "3,x".
	 */
	private boolean writeContentValuesEntry(ContentValues values, OutputStreamWriter fOs,
											Collection<String> columnNames) {
		String delimiter = "";
		StringBuilder csvString = new StringBuilder();
		for (String columnName : columnNames) {
			csvString.append(delimiter);
			csvString.append(values.get(columnName));
			delimiter = ",";
		}

		csvString.append("\n");

		return writeToFile(csvString.toString(), fOs);
	}

	private boolean writeToFile(String data, OutputStreamWriter output) {
		try {
			output.write(data);
			return true;

		} catch (Exception e) {
			// Logs the whole row that failed so it can be found in the log.
			LOGGER.error("Could not write db csv: " + data, e);
		}

		return false;
	}

	private OutputStreamWriter openBackupFile(String filename, Collection<String> columns) {
		if (filename == null || columns == null) {
			return null;
		}

		// Any existing file is deleted first so the append-mode stream starts on an empty file; a
		// failed delete returns null.
		File file = new File(filename);
		if (file.exists()) {
			if (file.delete() == false) {
				return null;
			}
		}

		OutputStreamWriter outputStreamWriter = null;
		Boolean err = false;
		try {
			// The column header row is written and flushed right away, so the file holds at least
			// that line once this method returns non-null.
			outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file, true));

			String delimiter = "";
			StringBuilder csvString = new StringBuilder();
			for (String columnName : columns) {
				csvString.append(delimiter);
				csvString.append(columnName);
				delimiter = ",";
			}

			csvString.append("\n");
			outputStreamWriter.write(csvString.toString());
			outputStreamWriter.flush();
		} catch (Exception e) {
			LOGGER.error("Cannot create output file:" + filename);
			err = true;
		}

		if (err) {
			// outputStreamWriter can still be null here if opening failed; closeBackupFile then
			// only logs.
			closeBackupFile(outputStreamWriter);
			return null;
		}

		return outputStreamWriter;
	}

	/**
	 * Returns false for a null writer or an IOException; the callers in this class ignore the
	 * result.
	 */
	private Boolean closeBackupFile(OutputStreamWriter outputStreamWriter) {
		if (outputStreamWriter == null) {
			LOGGER.error("Cannot close stream. OutputStreamWriter is null");
			return false;
		}
		try {
			outputStreamWriter.flush();
			outputStreamWriter.close();
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	// Compresses every export file, even if an earlier one failed
	public Boolean compress() {
		Boolean headersRes = compress(getHeadersFileName());
		Boolean requestsRes = compress(getRequestsFileName());
		Boolean logRes = compress(getLogFileName());
		// Each of the three results is unboxed, so the method returns true only if all three files
		// compressed.
		return headersRes && requestsRes && logRes;
	}

	private Boolean compress(String filename) {
		if (filename == null) {
			LOGGER.error("fileName is null!");
			return false;
		}

		try {
			String outFilename = getCompressedFileName(filename);
			File out = new File(outFilename);
			// false overwrites any earlier archive with the same name.
			FileOutputStream output = new FileOutputStream(out, false);
			ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(output));
			int BUFFER = 2048;
			byte data[] = new byte[BUFFER];

			FileInputStream fileIn = new FileInputStream(filename);
			BufferedInputStream origin = new BufferedInputStream(fileIn, BUFFER);

			// Only the file's own name becomes the entry name; with no slash lastIndexOf gives -1
			// and the whole string is used.
			int slashPos = filename.lastIndexOf("/");
			String fileName = filename.substring(slashPos + 1);
			zipOutputStream.putNextEntry(new ZipEntry(fileName));

			int count;
			// Copies the file in 2048-byte chunks until read returns -1 at end of file.
			while ((count = origin.read(data, 0, BUFFER)) != -1) {
				zipOutputStream.write(data, 0, count);
			}
			origin.close();
			zipOutputStream.close();
		} catch (Exception e) {
			LOGGER.error("Unable to compress file:" + filename);
			return false;
		}

		return true;
	}
}
