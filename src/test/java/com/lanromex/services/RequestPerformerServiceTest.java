/*
 * Runs the request performer against a local HTTP server. Requests are handed over through the
 * provider, the service is started the way the receiver starts it, and the server records each
 * path with its X-Token header. The path /ok answers 200 and every other path answers 500. A test
 * can therefore see which requests were deleted and which stayed, and whether requests.log
 * recorded the deletions.
 */
package com.lanromex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.lanromex.AppTestBase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RequestPerformerServiceTest extends AppTestBase {

	private HttpServer server;
	private final List<String> seen = new ArrayList<String>();
	private String base;

	@Before
	public void startServer() throws Exception {
		// Port 0 picks a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) {
				String path = exchange.getRequestURI().getPath();
				seen.add(path + " " + exchange.getRequestHeaders().getFirst("X-Token"));
				try {
					// A length of -1 sends no response body.
					exchange.sendResponseHeaders(path.equals("/ok") ? 200 : 500, -1);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				exchange.close();
			}
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Starts the service the way the receiver does, and lets it do its work. */
	private void runServiceFromReceiver(String action) {
		app().sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
		// The broadcast only records the started service and Robolectric doesn't run it, so the
		// service is built from that intent and its handler is called directly.
		Intent started = shadowOf(app()).getNextStartedService();
		Robolectric.buildIntentService(RequestPerformerService.class, started).create().handleIntent();
	}

	private List<String> storedUrls() {
		List<String> urls = new ArrayList<String>();
		Cursor cursor = app().getContentResolver().query(PROVIDER_URI, null, null, null, null);
		while (cursor.moveToNext()) {
			urls.add(cursor.getString(cursor.getColumnIndex("TARGET_URL_COLUMN")));
		}
		cursor.close();
		return urls;
	}

	@Test
	public void acceptedRequestIsSentWithHeadersAndDeletedFailedOneStays() throws Exception {
		handOver(base + "/ok", "X-Token", "abc");
		handOver(base + "/fail", "X-Token", "def");
		runServiceFromReceiver(Intent.ACTION_BOOT_COMPLETED);
		// Both requests reach the server, but only the one answered 200 is deleted; the failed one
		// leaves no trace in the log.
		assertEquals(2, seen.size());
		assertTrue(seen.contains("/ok abc"));
		assertEquals(Arrays.asList(base + "/fail"), storedUrls());
		String log = readTmpFile("requests.log");
		assertTrue(log.contains("DELETE: ") && log.contains(base + "/ok"));
		assertFalse(log.contains("/fail"));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void withoutConnectionNothingIsSentUnlessForced() {
		handOver(base + "/ok", "X-Token", "abc");
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Sending the service's own action starts it without forceRun, so with no network nothing
		// is sent.
		runServiceFromReceiver(RequestPerformerService.class.getName());
		assertTrue(seen.isEmpty());
		assertEquals(1, storedUrls().size());

		// Started directly with forceRun=true, the service skips the connection check, so the
		// request goes out and is deleted.
		Intent forced = new Intent(app(), RequestPerformerService.class).putExtra("forceRun", true);
		Robolectric.buildIntentService(RequestPerformerService.class, forced).create().handleIntent();
		assertEquals(1, seen.size());
		assertTrue(storedUrls().isEmpty());
	}
}
