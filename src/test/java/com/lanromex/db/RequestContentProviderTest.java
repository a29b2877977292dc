/*
 * Tests the request provider through the ContentResolver. A bulk insert takes the request as its
 * first values and the headers after it. Malformed batches are refused as a whole. A query passes
 * its projection, selection and sort order through to the requests table. Files written by the
 * store's logger are read back to check that each insert is recorded.
 */
package com.lanromex.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.lanromex.AppTestBase;

import org.junit.Test;

public class RequestContentProviderTest extends AppTestBase {

	private int storedRequests() {
		Cursor cursor = app().getContentResolver().query(PROVIDER_URI, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void bulkInsertStoresRequestWithHeadersAndLogsThem() throws Exception {
		// The count covers the request row plus its two headers, 1 + 2 = 3; the headers get ids 1
		// and 2, both pointing at request 1.
		assertEquals(3, handOver("http://localhost/a", "Accept", "text/plain", "X-Id", "7"));
		assertEquals(1, storedRequests());
		assertEquals("_id,TARGET_URL_COLUMN\n1,http://localhost/a\n", readTmpFile("requests.csv"));
		assertEquals("_id,HEADER_NAME,HEADER_VALUE,REQUEST_ID\n1,Accept,text/plain,1\n2,X-Id,7,1\n",
				readTmpFile("headers.csv"));
		assertTrue(readTmpFile("requests.log").contains("DATABASE CREATED"));
	}

	@Test
	public void bulkInsertWithoutOneRequestAndItsHeadersStoresNothing() {
		ContentResolver resolver = app().getContentResolver();
		ContentValues request = new ContentValues();
		request.put(RequestsDBOpenHelper.TARGET_URL_COLUMN, "http://localhost/a");
		ContentValues header = new ContentValues();
		header.put(RequestsDBOpenHelper.HEADER_NAME, "Accept");
		ContentValues unknown = new ContentValues();
		unknown.put("OTHER", "x");

		// An empty batch, a batch without a request first, and one holding an unknown column each
		// return 0 and leave the store empty.
		assertEquals(0, resolver.bulkInsert(PROVIDER_URI, new ContentValues[0]));
		assertEquals(0, resolver.bulkInsert(PROVIDER_URI, new ContentValues[] { header }));
		assertEquals(0, resolver.bulkInsert(PROVIDER_URI, new ContentValues[] { request, header, unknown }));
		assertEquals(0, storedRequests());
	}

	@Test
	public void queryGivesRequestsBackAsAsked() {
		handOver("http://localhost/a");
		handOver("http://localhost/b");
		handOver("http://other/c");
		Cursor cursor = app().getContentResolver().query(PROVIDER_URI,
				new String[] { RequestsDBOpenHelper.TARGET_URL_COLUMN }, RequestsDBOpenHelper.TARGET_URL_COLUMN + " LIKE ?",
				new String[] { "http://localhost/%" }, RequestsDBOpenHelper.ID_COLUMN + " DESC");
		assertEquals(1, cursor.getColumnCount());
		assertEquals(2, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("http://localhost/b", cursor.getString(0));
		cursor.moveToNext();
		assertEquals("http://localhost/a", cursor.getString(0));
		cursor.close();
	}
}
