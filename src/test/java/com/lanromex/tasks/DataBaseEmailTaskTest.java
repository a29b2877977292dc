/*
 * Tests the database email feature: clicking a button on the main activity exports stored requests
 * and headers to CSV files and mails them with the log, and the export task can zip each file.
 * Each email test stores two requests through handOver, the first with an Accept header. It then
 * builds the activity, clicks the button and returns the result dialog's text. The success test
 * runs a GreenMail SMTP server on the host and port read from emailer.properties. The failure test
 * starts no server and expects the error text.
 */
package com.lanromex.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lanromex.AppTestBase;
import com.lanromex.activities.RPSMainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DataBaseEmailTaskTest extends AppTestBase {

	/**
	 * Loads emailer.properties from the test classpath, which supplies the SMTP host, port and
	 * expected recipient.
	 */
	private static Properties mailSettings() throws Exception {
		Properties settings = new Properties();
		settings.load(DataBaseEmailTaskTest.class.getClassLoader().getResourceAsStream("emailer.properties"));
		return settings;
	}

	private String pressEmailButton() throws Exception {
		handOver("http://localhost/a", "Accept", "text/plain");
		handOver("http://localhost/b");
		RPSMainActivity activity = Robolectric.buildActivity(RPSMainActivity.class).setup().get();
		((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2).performClick();
		return awaitResultDialog();
	}

	@Test
	public void emailButtonMailsTheExportAndTheLog() throws Exception {
		Properties settings = mailSettings();
		GreenMail mailServer = new GreenMail(new ServerSetup(Integer.parseInt(settings.getProperty("mail.smtp.port")),
				settings.getProperty("mail.smtp.host"), ServerSetup.PROTOCOL_SMTP));
		mailServer.start();
		try {
			assertEquals("Email has been sent", pressEmailButton());
			MimeMessage[] mails = mailServer.getReceivedMessages();
			assertEquals(1, mails.length);
			assertEquals(settings.getProperty("mail.to"), mails[0].getAllRecipients()[0].toString());
			Multipart parts = (Multipart) mails[0].getContent();
			// Part 0 is not checked; 1 is the headers CSV, 2 the requests CSV and 3 the log.
			assertEquals(4, parts.getCount());
			BodyPart headers = parts.getBodyPart(1);
			BodyPart requests = parts.getBodyPart(2);
			assertTrue(headers.getFileName().endsWith("_headers.csv"));
			// The single header row points to request id 1, the first URL handed over.
			assertEquals("_id,HEADER_NAME,HEADER_VALUE,REQUEST_ID\n1,Accept,text/plain,1\n", text(headers));
			assertTrue(requests.getFileName().endsWith("_requests.csv"));
			assertEquals("_id,TARGET_URL_COLUMN\n1,http://localhost/a\n2,http://localhost/b\n", text(requests));
			assertEquals("request-service.log", parts.getBodyPart(3).getFileName());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			mailServer.stop();
		}
	}

	/** An attachment's text, with the mail's line ends made plain again. */
	private static String text(BodyPart part) throws Exception {
		// The "\A" delimiter makes Scanner return the whole stream as one token.
		return new Scanner(part.getInputStream(), "UTF-8").useDelimiter("\\A").next().replace("\r\n", "\n");
	}

	@Test
	public void emailButtonWithoutMailServerReportsTheError() throws Exception {
		assertEquals("An error occurred during sending email", pressEmailButton());
	}

	@Test
	public void compressZipsEachExportFileAndTheLog() throws Exception {
		handOver("http://localhost/a");
		DataBaseEmailTask task = new DataBaseEmailTask(new DataBaseEmailTask.DataBaseEmailTaskListener() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public void onPostExecute(String result) {
			}
		}, app());
		// Waits up to 30 seconds for the background export to finish, so compress finds its files.
		task.execute(app()).get(30, TimeUnit.SECONDS);
		assertTrue(task.compress());
		for (String name : new String[] { task.getHeadersFileName(), task.getRequestsFileName(), task.getLogFileName() }) {
			ZipInputStream zip = new ZipInputStream(new FileInputStream(task.getCompressedFileName(name)));
			// Each zip holds one entry named with the source file's base name, without
			// directories.
			assertEquals(new File(name).getName(), zip.getNextEntry().getName());
			zip.close();
		}
	}
}
