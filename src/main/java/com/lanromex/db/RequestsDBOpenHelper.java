/*
 * Keeps requests and their headers in two SQLite tables linked by REQUEST_ID, behind one
 * process-wide helper handed out by getInstance. insertRequest writes a request and its headers in
 * one transaction. retrieveAllRequests reads them back as Request objects for the performer.
 * deleteRequest removes a request with its headers, again in one transaction. Inserts and deletes
 * are reported to DBLogger only when their transaction code finishes without an exception. The
 * query method copies rows into an in-memory cursor, so the database cursor never leaves this
 * class.
 */
package com.lanromex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanromex.models.Request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The SQLite store of the requests handed over by other apps and their headers.
 */
public class RequestsDBOpenHelper extends SQLiteOpenHelper {

	private static final Logger LOGGER = Logger.getLogger(RequestsDBOpenHelper.class);
	private static final String DATABASE_NAME = "requests.db";
	private static final int DATABASE_VERSION = 1;

	public static final String REQUESTS_TABLE = "requests";
	public static final String HEADERS_TABLE = "headers";
	public static final String ID_COLUMN = "_id";
	public static final String TARGET_URL_COLUMN = "TARGET_URL_COLUMN";
	public static final String HEADER_NAME = "HEADER_NAME";
	public static final String HEADER_VALUE = "HEADER_VALUE";
	public static final String REQUEST_ID = "REQUEST_ID";

	public static final List<String> REQUEST_COLUMN_NAMES = Arrays.asList(ID_COLUMN, TARGET_URL_COLUMN);
	public static final List<String> HEADER_COLUMN_NAMES = Arrays.asList(ID_COLUMN, HEADER_NAME, HEADER_VALUE, REQUEST_ID);

	/**
	 * Shared by every caller in the process, and created lazily under the class lock in
	 * getInstance.
	 */
	private static RequestsDBOpenHelper instance;
	private DBLogger dbLogger;

	private RequestsDBOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		dbLogger = new DBLogger(context);
	}

	public static synchronized RequestsDBOpenHelper getInstance(Context context) {
		if (instance == null) {
			// The application context is kept rather than the caller's, so an activity passed in
			// is not held by the static instance.
			instance = new RequestsDBOpenHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		LOGGER.debug("Creating database " + DATABASE_NAME);
		// The headers table has no foreign key; the link to a request is kept only by
		// insertRequest and deleteRequest.
		db.execSQL("CREATE TABLE " + REQUESTS_TABLE + " (" + ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ TARGET_URL_COLUMN + " TEXT NOT NULL)");
		db.execSQL("CREATE TABLE " + HEADERS_TABLE + " (" + ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ HEADER_NAME + " TEXT NOT NULL, " + HEADER_VALUE + " TEXT, " + REQUEST_ID + " INTEGER NOT NULL)");
		dbLogger.logCreate();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LOGGER.debug("Upgrading database from version " + oldVersion + " to " + newVersion);
		// Headers are dropped first and onCreate rebuilds both tables, so an upgrade discards
		// every stored request.
		db.execSQL("DROP TABLE IF EXISTS " + HEADERS_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + REQUESTS_TABLE);
		dbLogger.logDrop();
		onCreate(db);
	}

	/**
	 * Stores a request and its headers in one transaction.
	 */
	public void insertRequest(ContentValues requestValues, ContentValues[] headerValues) {
		SQLiteDatabase db = getWritableDatabase();
		// The inserts use copies, so the caller's values gain no _id or REQUEST_ID; the copies,
		// with their new ids, are what the logger receives.
		ContentValues request = new ContentValues(requestValues);
		ContentValues[] headers = new ContentValues[headerValues.length];
		db.beginTransaction();
		try {
			// insertOrThrow makes a failed insert throw, so the transaction is never marked
			// successful and endTransaction rolls back the request and any headers already
			// written. The exception then also skips the logging below.
			long requestID = db.insertOrThrow(REQUESTS_TABLE, null, request);
			request.put(ID_COLUMN, requestID);
			for (int i = 0; i < headerValues.length; i++) {
				headers[i] = new ContentValues(headerValues[i]);
				// Every header row points at the new request id. For example, request 1 with two
				// headers gives header rows 1 and 2, both with REQUEST_ID 1.
				headers[i].put(REQUEST_ID, requestID);
				long headerID = db.insertOrThrow(HEADERS_TABLE, null, headers[i]);
				headers[i].put(ID_COLUMN, headerID);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		dbLogger.logNewRequest(request, headers);
	}

	/**
	 * The provider's query over the requests: the rows are copied out so that the database cursor can be closed.
	 */
	public Cursor retrieveQueryAndCloseCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = getReadableDatabase().query(REQUESTS_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
		try {
			// The copy keeps the query's column names, and getCount sizes its initial capacity.
			MatrixCursor result = new MatrixCursor(cursor.getColumnNames(), cursor.getCount());
			while (cursor.moveToNext()) {
				Object[] row = new Object[cursor.getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					// Every value is read with getString, so numeric columns such as _id come back
					// as text in the copy.
					row[i] = cursor.getString(i);
				}
				result.addRow(row);
			}
			return result;
		} finally {
			cursor.close();
		}
	}

	public Collection<Integer> retrieveAllRequestIDs() {
		return retrieveAllIDs(REQUESTS_TABLE);
	}

	public Collection<Integer> retrieveAllHeadersIDs() {
		return retrieveAllIDs(HEADERS_TABLE);
	}

	public ContentValues retrieveRequestContentValuesByID(Integer id) {
		// Takes the first matching row; an id with no row makes the empty array throw
		// ArrayIndexOutOfBoundsException.
		return retrieveContentValues(REQUESTS_TABLE, ID_COLUMN, id)[0];
	}

	public ContentValues retrieveHeaderContentValuesByID(Integer id) {
		return retrieveContentValues(HEADERS_TABLE, ID_COLUMN, id)[0];
	}

	/**
	 * Every stored request with its headers, for the request performer.
	 */
	public Collection<Request> retrieveAllRequests() {
		List<Request> requests = new ArrayList<Request>();
		// There is one query for the ids, then one per request and one per request's headers, so n
		// requests cost 2n + 1 queries.
		for (Integer id : retrieveAllRequestIDs()) {
			requests.add(new Request(retrieveRequestContentValuesByID(id),
					retrieveContentValues(HEADERS_TABLE, REQUEST_ID, id)));
		}
		return requests;
	}

	/**
	 * Deletes a request with its headers.
	 */
	public void deleteRequest(Request request) {
		String[] requestID = { request.toRequestContentValues().getAsString(ID_COLUMN) };
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// Headers go first, inside the same transaction as the request, so a failure leaves
			// both tables as they were.
			db.delete(HEADERS_TABLE, REQUEST_ID + " = ?", requestID);
			db.delete(REQUESTS_TABLE, ID_COLUMN + " = ?", requestID);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Logging uses the Request's own loaded values rather than a re-read, and happens after
		// the transaction ends.
		dbLogger.logRequest(request.toRequestContentValues(), DBLogger.OperationType.DELETE);
		for (ContentValues header : request.toHeaderContentValues()) {
			dbLogger.logRequest(header, DBLogger.OperationType.DELETE);
		}
	}

	/**
	 * The database's own integrity check.
	 */
	public boolean checkConsistency() {
		return getReadableDatabase().isDatabaseIntegrityOk();
	}

	private Collection<Integer> retrieveAllIDs(String table) {
		List<Integer> ids = new ArrayList<Integer>();
		// Sorting by _id returns the ids in insertion order.
		Cursor cursor = getReadableDatabase().query(table, new String[] { ID_COLUMN }, null, null, null, null, ID_COLUMN);
		try {
			while (cursor.moveToNext()) {
				ids.add(cursor.getInt(0));
			}
		} finally {
			cursor.close();
		}
		return ids;
	}

	private ContentValues[] retrieveContentValues(String table, String column, Integer id) {
		// Selects every column of the rows where the given column equals id, bound as text and
		// ordered by _id.
		Cursor cursor = getReadableDatabase().query(table, null, column + " = ?", new String[] { String.valueOf(id) }, null, null, ID_COLUMN);
		try {
			// getCount sizes the array, and the loop fills it in cursor order.
			ContentValues[] rows = new ContentValues[cursor.getCount()];
			for (int i = 0; cursor.moveToNext(); i++) {
				rows[i] = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, rows[i]);
			}
			return rows;
		} finally {
			cursor.close();
		}
	}
}
