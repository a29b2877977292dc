/*
 * Builds and sends one MIME message: a plain-text part holding the body, followed by one part per
 * attachment path, addressed to the mail.to entry of emailer.properties read from the classpath.
 * The same properties configure the JavaMail Session, so the server and sender also come from that
 * file. Any MessagingException or IOException, such as a missing settings file or an unreadable
 * attachment, is logged and returned as false.
 */
package com.lanromex.services;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

/**
 * Sends mail with attachments through the mail server named in emailer.properties.
 */
public class Emailer {

	private static final Logger LOGGER = Logger.getLogger(Emailer.class);
	private static final String SETTINGS_FILE = "emailer.properties";

	public boolean sendEmailWithAttachments(String subject, String body, List<String> attachments) {
		try {
			Properties settings = loadSettings();
			MimeMessage message = new MimeMessage(Session.getInstance(settings));
			// With no argument, setFrom takes the sender from the session properties.
			message.setFrom();
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(settings.getProperty("mail.to")));
			message.setSubject(subject);

			MimeMultipart content = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setText(body);
			content.addBodyPart(text);
			for (String attachment : attachments) {
				MimeBodyPart file = new MimeBodyPart();
				file.attachFile(new File(attachment));
				content.addBodyPart(file);
			}
			message.setContent(content);
			Transport.send(message);
			LOGGER.debug("Email sent to " + settings.getProperty("mail.to"));
			return true;
		} catch (MessagingException e) {
			LOGGER.error("Could not send email", e);
		} catch (IOException e) {
			LOGGER.error("Could not send email", e);
		}
		return false;
	}

	private Properties loadSettings() throws IOException {
		Properties settings = new Properties();
		InputStream input = Emailer.class.getClassLoader().getResourceAsStream(SETTINGS_FILE);
		// getResourceAsStream returns null for an absent resource; raising an IOException here
		// lets the caller's catch turn it into false.
		if (input == null) {
			throw new IOException("Missing " + SETTINGS_FILE);
		}
		try {
			settings.load(input);
		} finally {
			input.close();
		}
		return settings;
	}
}
