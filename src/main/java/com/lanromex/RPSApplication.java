/*
 * Adds a file appender to the log4j root logger when the app starts, so output from the loggers
 * also lands in request-service.log inside the app's external files folder. If that folder is
 * unavailable, or the file can't be opened, only an error is logged.
 */
package com.lanromex;

import android.app.Application;

import com.lanromex.services.RequestPerformerService;

import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Sets up log4j once when the app starts: every LOGGER also writes to TMP/request-service.log.
 */
public class RPSApplication extends Application {

	private static final Logger LOGGER = Logger.getLogger(RPSApplication.class);
	private static final String LOG_FILENAME = "request-service.log";

	@Override
	public void onCreate() {
		super.onCreate();
		String tmpDirectoryPath = RequestPerformerService.getTMPDirectory(this);
		if (tmpDirectoryPath == null) {
			LOGGER.error("Could not get TMP directory, logging to file is off.");
			return;
		}
		try {
			// getTMPDirectory ends the path with a separator, so appending the file name is
			// enough.
			Logger.getRootLogger().addAppender(new FileAppender(
					new PatternLayout("%d %-5p [%c] %m%n"), tmpDirectoryPath + LOG_FILENAME));
		} catch (IOException e) {
			LOGGER.error("Could not open log file in " + tmpDirectoryPath, e);
		}
		LOGGER.debug("RPS started");
	}
}
