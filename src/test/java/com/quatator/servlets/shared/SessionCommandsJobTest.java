/*
 * Runs the program as its own peer application by setting INTEGRATION_APPLICATION_ROOT to "/", and
 * captures the log messages of PingSessionCommand's package in MESSAGES. The test opens a new
 * sample work item as a signed-in user, expects a ping to have been logged and record_lock to hold
 * rows, then calls /CleanSession and expects the table empty while the session stays signed in.
 */
package com.quatator.servlets.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;
import com.quatator.WebAppTestSupport.Browser;
import com.quatator.WebAppTestSupport.Reply;
import com.quatator.utils.AppProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program as its own peer application (INTEGRATION_APPLICATION_ROOT=/): each command pings the
 * user's session at /PingSession (PingSessionCommand); /CleanSession (CleanSessionCommand) cleans
 * the session's values and releases its record locks.
 */
public class SessionCommandsJobTest {

	/**
	 * Written by the log handler, which may run on server threads, so both the handler and the
	 * test lock on the list.
	 */
	private static final List<String> MESSAGES = new ArrayList<String>();
	private static WebAppTestSupport app;

	@BeforeClass
	public static void start() throws Exception {
		app = WebAppTestSupport.get();
		// Set before any request is made; the false means the value isn't appended to an existing
		// one, as AppPropertiesTest shows for true.
		AppProperties.getAppProperties().setProperty("INTEGRATION_APPLICATION_ROOT", "/", false);
		// Attached to the package's logger, so records of loggers below it in that package reach
		// this handler through the parent chain of java.util.logging.
		Logger.getLogger(PingSessionCommand.class.getPackage().getName()).addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				synchronized (MESSAGES) {
					MESSAGES.add(record.getMessage());
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		int userId = app.createUser("peeragent", "Peer-pass-1");
		app.execute("INSERT INTO security_group (group_id, name, group_type) VALUES (901, 'sample agents', 'usergroup')");
		app.execute("INSERT INTO security_group_member (group_id, member_id, member_type) VALUES (901, ?, 'user')", userId);
	}

	@Test
	public void commandsPingTheSessionAndCleanSessionReleasesLocks() throws Exception {
		Browser browser = app.browser();
		browser.signIn("peeragent", "Peer-pass-1");
		Reply page = browser.follow(browser.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&FIRST_TIME=true"));
		assertTrue(page.toString(), page.body.contains("name=\"applicantName\""));
		synchronized (MESSAGES) {
			assertTrue(MESSAGES.toString(), MESSAGES.contains("Pinging my session!!!"));
		}
		// Opening the work item must have left at least one lock for CleanSession to release.
		assertTrue(locks() > 0);

		Reply cleaned = browser.get("/CleanSession");
		assertEquals(cleaned.toString(), 200, cleaned.status);
		assertEquals(0, locks());
		// the session stays signed in
		assertTrue(browser.get("/DisplayWorkInProgress").body.contains("Signed in as peeragent"));
	}

	/**
	 * Counts every row of record_lock, not only this session's, so the zero after /CleanSession
	 * expects no other session's locks either.
	 */
	private static int locks() throws Exception {
		try (Connection connection = app.connect();
				PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM record_lock");
				ResultSet rs = statement.executeQuery()) {
			rs.next();
			return rs.getInt(1);
		}
	}
}
