package com.lanromex.models;

import android.content.ContentValues;

/**
 * A stored request with its headers, as rows of the requests and headers tables.
 */
public class Request {

	private ContentValues requestValues;
	private ContentValues[] headerValues;

	/**
	 * Keeps the values as given, without copying. The request row must carry _id for deleteRequest
	 * to find it.
	 */
	public Request(ContentValues requestValues, ContentValues[] headerValues) {
		this.requestValues = requestValues;
		this.headerValues = headerValues;
	}

	public ContentValues toRequestContentValues() {
		return requestValues;
	}

	public ContentValues[] toHeaderContentValues() {
		return headerValues;
	}
}
