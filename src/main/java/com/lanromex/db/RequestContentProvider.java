package com.lanromex.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.apache.log4j.Logger;

/**
 * Used to communicate requests/headers between applications and to generally access our database.
 */
public class RequestContentProvider extends ContentProvider {

	private static final Logger LOGGER = Logger.getLogger(RequestContentProvider.class);
	private RequestsDBOpenHelper dbHelper;
	
	@Override
	public boolean onCreate() {
		LOGGER.debug("RPS onCreate RequestContentProvider");
		// All provider calls go through the one shared helper instance.
		dbHelper = RequestsDBOpenHelper.getInstance(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The uri is not consulted, so every query reads the same data.
		return dbHelper.retrieveQueryAndCloseCursor(projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Insert is not implemented for RequestContentProvider");
	}
	
	/**
	 * A single call is made with a combination of the request and all of its headers.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		if (uri != null) {
			LOGGER.debug("RPS RequestContentProvider bulkInsert called uri:"+uri.toString());
		} else {
			LOGGER.error("RPS RequestContentProvider bulkInsert called uri: null");
		}
		
		// nothing usable was passed in, don't insert anything.
		if (values == null || values.length == 0) {
			LOGGER.error("Received null or empty values, not inserting anything");
			return 0;
		}
		
		// all entries except the single request are headers
		ContentValues[] headerList = new ContentValues[values.length - 1];
		ContentValues request = null;
		int count = 0;
		for (ContentValues value: values) {
			if (value == null) {
				LOGGER.error("Got a null content value passed in");
				continue;
			}
			// HEADER_NAME is checked first, so an entry carrying both keys counts as a header.
			// Entries with neither key are skipped.
			if (value.containsKey("HEADER_NAME")) {
				// more headers than places means no request came: counted, and refused below
				if (count < headerList.length) {
					headerList[count] = value;
				}
				count++;
			} else if (value.containsKey("TARGET_URL_COLUMN")) {
				// A second request replaces the first here. It always fails the header count
				// below, though, because at most length - 2 headers remain.
				if (request != null) {
					LOGGER.error("Received multiple requests, original: " + request + " new: " + value);
				}
				request = value;
			}
		}
		
		// missing request or incorrect number of headers: insert nothing.
		if (request == null || count != headerList.length) {
			LOGGER.error("Got null requestValue or the incorrect number of headers. " + 
					"RequestValue: " + request + ", number of headers: " + count + 
					", expected number: " + headerList.length);
			return 0;
		}
		dbHelper.insertRequest(request, headerList);
		// Headers plus the request. For example, 1 request and 3 headers returns 4, which equals
		// values.length.
		return ++count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Delete is not implemented for RequestContentProvider");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException("Update is not implemented for RequestContentProvider");
	}

}
