/*
 * Drives the web application as two users while a thread of this test acts as an SMTP server on a
 * loopback socket and collects each delivered e-mail into MAILS. start opens the listener and
 * creates the users with their addresses, and serve answers one connection. Each test turns
 * notices on through AppProperties and points the SMTP port and the portal URL at the listener and
 * this server. It then posts notes, attachments or page saves and reads MAILS. MAILS is shared
 * with the listener thread, so adds and clears lock it.
 */
package com.quatator.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;
import com.quatator.WebAppTestSupport.Browser;
import com.quatator.WebAppTestSupport.Reply;
import com.quatator.utils.AppProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E-mail notices: a note and a document that one user adds to another user's work item through the
 * work item assistant, and a status change, mail the work item's owner, with the subject and the link,
 * through an SMTP server on this machine (here a small listener of the test on a loopback port);
 * with email.send_notifications off nothing is sent and nothing fails.
 */
public class EmailNoticeJobTest {

	/**
	 * Each entry is one e-mail: its RCPT lines, followed by the message lines up to the
	 * terminating dot.
	 */
	private static final List<String> MAILS = new ArrayList<String>();
	private static WebAppTestSupport app;
	private static ServerSocket smtp;

	@BeforeClass
	public static void start() throws Exception {
		app = WebAppTestSupport.get();
		// Port 0 lets the system pick a free port, which the tests read back with getLocalPort.
		// The socket is bound to loopback only.
		smtp = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		// Connections are handled one at a time. The loop ends when accept throws, which happens
		// once the socket is closed, or when serve throws an IOException.
		Thread server = new Thread(() -> {
			while (true) {
				try (Socket socket = smtp.accept()) {
					serve(socket);
				} catch (IOException closed) {
					return;
				}
			}
		});
		// A daemon thread, so the endless loop does not keep the JVM alive after the tests.
		server.setDaemon(true);
		server.start();
		int owner = app.createUser("mailowner", "Mail-pass-1");
		int agent = app.createUser("mailagent", "Mail-pass-2");
		// The owner's address is the one the tests expect on the RCPT lines they check.
		app.execute("UPDATE security_user SET email_address = ? WHERE user_id = ?", "owner@example.test", owner);
		app.execute("UPDATE security_user SET email_address = ? WHERE user_id = ?", "agent@example.test", agent);
	}

	/** Answers one SMTP conversation, keeping the recipients and the text of each e-mail. */
	private static void serve(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		// SMTP clients wait for the 220 greeting before sending any command, so it must be flushed
		// first.
		out.write("220 test\r\n");
		out.flush();
		StringBuilder mail = new StringBuilder();
		for (String line; (line = in.readLine()) != null;) {
			// Commands are matched upper-cased, so lower-case verbs are recognised too; the
			// original line is what gets recorded for RCPT.
			String command = line.toUpperCase();
			if (command.startsWith("DATA")) {
				out.write("354 go on\r\n");
				out.flush();
				// Message lines are read until a line holding only a dot, which is the SMTP end of
				// data.
				for (String text; !(text = in.readLine()).equals(".");) {
					mail.append(text).append('\n');
				}
				synchronized (MAILS) {
					MAILS.add(mail.toString());
				}
				// The builder is emptied so that a further message on the same connection starts
				// with its own RCPT lines.
				mail.setLength(0);
			} else if (command.startsWith("RCPT")) {
				mail.append(line).append('\n');
			}
			// Each command gets one reply after it is handled: 221 for QUIT and 250 otherwise.
			// DATA therefore answers 354 before the message and 250 once the message is stored.
			out.write(command.startsWith("QUIT") ? "221 bye\r\n" : command.startsWith("DATA") ? "250 kept\r\n" : "250 ok\r\n");
			out.flush();
		}
	}

	@Test
	public void noteAndDocumentMailTheOwnerOnlyWhenNoticesAreOn() throws Exception {
		Browser owner = app.browser();
		owner.signIn("mailowner", "Mail-pass-1");
		Reply page = owner.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&FIRST_TIME=true");
		// The new work item's id is read from the redirect location, before that redirect is
		// followed.
		String id = find(String.valueOf(page.location), "WORKITEMID=(\\d+)");
		owner.get("/DisplayWorkInProgress");
		Browser agent = app.browser();
		agent.signIn("mailagent", "Mail-pass-2");
		agent.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&WORKITEMID=" + id);
		String notes = "/api/workitemassistants/pages/applicant/sections/notes/comments/contents?transaction_id=sample&WORKITEMID=" + id;

		// Before the settings below are changed, the note is accepted with status 0 and no e-mail
		// reaches the listener.
		assertEquals(0, status(agent.post(notes, "commentText", "Unnoticed")));
		assertTrue(MAILS.toString(), MAILS.isEmpty());

		AppProperties settings = AppProperties.getAppProperties();
		// Turns notices on and points them at the listener's port. my_portal_app supplies the base
		// of the link checked in each e-mail.
		settings.setProperty("email.send_notifications", "true", false);
		settings.setProperty("email.smtp_port", String.valueOf(smtp.getLocalPort()), false);
		settings.setProperty("my_portal_app", app.getBaseUrl(), false);
		assertEquals(0, status(agent.post(notes, "commentText", "Called the applicant")));
		assertEquals(0, status(attach(agent, id)));
		// the rules of the applicant page refer the work item (a status change) on a phone starting with +
		agent.post("/FrontServlet", "TRANSACTION_NAME", "sample", "PAGE_NAME", "applicant", "METHOD", "Process", "WORKITEMID", id,
				"HASH", "0", "applicantName", "Ann Lee", "applicantPhone", "+44 20 7946 0000", "NEXT", "Save");
		synchronized (MAILS) {
			// The note, the attachment and the status change from the save give three e-mails,
			// checked in that order against the subjects.
			assertEquals(MAILS.toString(), 3, MAILS.size());
			String link = "<a href=\"" + app.getBaseUrl() + "/FrontServlet?PAGE_NAME=applicant&TRANSACTION_NAME=sample&WORKITEMID=" + id;
			String[] subjects = { "a note was added", "a document was attached", "its status was changed" };
			for (int ix = 0; ix < subjects.length; ix++) {
				String mail = MAILS.get(ix);
				// Each e-mail's first recorded line is the owner's recipient, and its Subject
				// header carries the work item id and the event.
				assertTrue(mail, mail.startsWith("RCPT TO:<owner@example.test>\n") && mail.contains("\nSubject: Work item " + id + ": " + subjects[ix] + "\n"));
				assertTrue(mail, mail.contains("From: agency-portal@localhost") && mail.contains(link) && mail.contains(">Open the work item</a>"));
				// the link carries no CSRF token of the sender's session
				assertTrue(mail, !mail.contains("CSRF_TOKEN"));
			}
		}
	}

	/** A note on a work item of the user group: its members are mailed, but not the user who adds the note. */
	@Test
	public void noteOnAGroupWorkItemSparesTheActingMember() throws Exception {
		Browser agent = app.browser();
		agent.signIn("mailagent", "Mail-pass-2");
		Reply page = agent.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&FIRST_TIME=true");
		String id = find(String.valueOf(page.location), "WORKITEMID=(\\d+)");
		agent.follow(page);
		// the rules of the applicant page assign a business applicant to the user group agents
		agent.post("/FrontServlet", "TRANSACTION_NAME", "sample", "PAGE_NAME", "applicant", "METHOD", "Process", "WORKITEMID", id,
				"HASH", "0", "applicantName", "Lee Inc", "applicantPhone", "555 0100", "NEXT", "Save");
		AppProperties settings = AppProperties.getAppProperties();
		settings.setProperty("email.smtp_port", String.valueOf(smtp.getLocalPort()), false);
		settings.setProperty("my_portal_app", app.getBaseUrl(), false);
		// The settings are set here again because JUnit does not fix the test order, so the other
		// test may not have run first.
		settings.setProperty("email.send_notifications", "true", false);
		synchronized (MAILS) {
			// E-mails from earlier steps are dropped, so that only the note's e-mail is counted.
			MAILS.clear();
		}
		try {
			assertEquals(0, status(agent.post("/api/workitemassistants/pages/applicant/sections/notes/comments/contents?transaction_id=sample&WORKITEMID="
					+ id, "commentText", "Called the applicant")));
			synchronized (MAILS) {
				// Exactly one e-mail arrives, addressed to the owner.
				assertEquals(MAILS.toString(), 1, MAILS.size());
				assertTrue(MAILS.get(0), MAILS.get(0).startsWith("RCPT TO:<owner@example.test>\n"));
			}
		} finally {
			// Notices are switched off and MAILS emptied whatever the outcome, so later tests
			// start without notices or leftover mail.
			settings.setProperty("email.send_notifications", "false", false);
			synchronized (MAILS) {
				MAILS.clear();
			}
		}
	}

	private static Reply attach(Browser browser, String id) throws Exception {
		// Builds a multipart/form-data body by hand. It has one part per name and value pair, then
		// a file part named FILE holding a small PDF body, then the closing boundary ending in --.
		String boundary = "NoticeBoundary";
		StringBuilder body = new StringBuilder();
		// Names and values alternate, so the loop below steps by two.
		String[] fields = { "TRANSACTION_NAME", "sample", "PAGE_NAME", "applicant", "METHOD", "Process", "NEXT", "WorkItemAssistant",
				"ACTION", "FileAttachmentAdd", "WORKITEMID", id, "SECTION", "documents", "FILE_TYPE", "PHOTO", "CSRF_TOKEN", browser.csrfToken() };
		for (int ix = 0; ix < fields.length; ix += 2) {
			body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[ix]).append("\"\r\n\r\n")
					.append(fields[ix + 1]).append("\r\n");
		}
		body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"FILE\"; filename=\"scan.pdf\"\r\n")
				.append("Content-Type: application/pdf\r\n\r\nscan\r\n--").append(boundary).append("--\r\n");
		return browser.send("POST", "/FrontServlet", "multipart/form-data; boundary=" + boundary, body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static int status(Reply reply) {
		// The JSON reply carries response.status; the tests treat 0 as success.
		return new JSONObject(reply.body).getJSONObject("response").getInt("status");
	}

	private static String find(String text, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		// On failure the message shows the pattern and the text searched. On success group 1, the
		// pattern's first capture, is returned.
		assertTrue(regex + " in " + text, matcher.find());
		return matcher.group(1);
	}
}
