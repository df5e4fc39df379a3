/*
 * Checks sign-in to the running web application: each test creates its own user through the shared
 * support object, signs in by posting login fields to /ProfileManager, and checks status codes and
 * the "Signed in as" marker on the page reached. The tests cover a wrong and a right password, the
 * QT_AUTH cookie used on connections with no session, an expired password that needs a new one,
 * and a work item opened only within the owner's user group. Each test uses its own login ids, so
 * the users it creates do not clash with those of the others in the shared database.
 */
package com.quatator.security.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;
import com.quatator.WebAppTestSupport.Browser;
import com.quatator.WebAppTestSupport.Reply;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sign-in through the login page and the security filter, against the users of the database.
 */
public class SignInTest {

	/**
	 * Displaying this page with FIRST_TIME=true answers with a 302 whose location names the new
	 * work item, as the group test reads it.
	 */
	private static final String NEW_SAMPLE = "/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&FIRST_TIME=true";

	/**
	 * Set once before the tests by start and shared by all of them.
	 */
	private static WebAppTestSupport app;

	@BeforeClass
	public static void start() throws Exception {
		app = WebAppTestSupport.get();
	}

	/** Signs in on the profile page, whose frame names the signed-in user. */
	private static Reply signIn(Browser browser, String... fields) throws IOException {
		// The fields are name/value pairs; the reply is followed, and the tests compare the status
		// of the page it leads to (200, 401 or 403).
		return browser.follow(browser.post("/ProfileManager", fields));
	}

	private static void assertSignedInAs(String loginId, Reply reply) {
		assertEquals(reply.toString(), 200, reply.status);
		// The trailing "<" makes the match end at the name, so a page for "signin10" does not pass
		// as "signin1".
		assertTrue(reply.body, reply.body.contains("Signed in as " + loginId + "<"));
	}

	@Test
	public void signInWithRightPasswordOnly() throws Exception {
		app.createUser("signin1", "signin-Pw1");
		Browser browser = app.browser();
		Reply reply = browser.get("/DisplayWorkInProgress");
		// With no sign-in, a protected page redirects to the logon form instead of answering.
		assertEquals(reply.toString(), 302, reply.status);
		assertTrue(reply.location, reply.location.endsWith("/DisplayLogonForm"));
		// A wrong password gives 401 and leaves the browser signed out, so the next sign-in proves
		// that the right password alone succeeds.
		assertEquals(401, signIn(browser, "USERID", "signin1", "PASSWORD", "signin-Pw2").status);
		assertSignedInAs("signin1", signIn(browser, "USERID", "signin1", "PASSWORD", "signin-Pw1"));
		// The browser's session keeps the user signed in for a plain GET with no login fields.
		assertSignedInAs("signin1", browser.get("/ProfileManager"));
		// A path that starts with the public /install prefix but climbs out with ".." must still
		// be sent to logon when no cookie is given.
		assertEquals("a public path leads nowhere else", 302, open("/install/../ProfileManager", null).getResponseCode());
	}

	private static HttpURLConnection open(String path, String cookie) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(app.getBaseUrl() + path).openConnection();
		// Redirects are not followed, so callers see the raw 302 or 403 instead of the logon
		// page's status.
		connection.setInstanceFollowRedirects(false);
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		return connection;
	}

	/**
	 * The sign-in cookie signs its user in on a new session (but cannot carry a POST without CSRF
	 * token); a changed cookie signs nobody in.
	 */
	@Test
	public void signInCookieSealed() throws Exception {
		app.createUser("signin2", "signin-Pw1");
		// Signs in with a GET that carries the login fields as query parameters, on a bare
		// connection with no session.
		HttpURLConnection signIn = open("/ProfileManager?USERID=signin2&PASSWORD=signin-Pw1", null);
		assertEquals(200, signIn.getResponseCode());
		String cookie = null;
		for (String header : signIn.getHeaderFields().get("Set-Cookie")) {
			// Keeps the name=value part of the last QT_AUTH header, dropping the attributes after
			// the first ';'.
			cookie = header.startsWith("QT_AUTH=") ? header.substring(0, header.indexOf(';')) : cookie;
		}
		// A new connection with only the cookie and no session still reaches the page.
		assertEquals(200, open("/ProfileManager", cookie).getResponseCode());
		HttpURLConnection post = open("/ProfileManager", cookie);
		post.setRequestMethod("POST");
		assertEquals("a POST signed in by the cookie alone needs a CSRF token", 403, post.getResponseCode());
		char last = cookie.charAt(cookie.length() - 1);
		// Flips the last character to a different one: '0' becomes '1' and anything else becomes
		// '0', so the cookie is sure to change.
		String changed = cookie.substring(0, cookie.length() - 1) + (last == '0' ? '1' : '0');
		// The altered cookie signs nobody in, so the page redirects to logon.
		assertEquals(302, open("/ProfileManager", changed).getResponseCode());
	}

	/** An expired password lets the user in only with a new password that follows the rules. */
	@Test
	public void expiredPasswordNeedsNewOne() throws Exception {
		int userId = app.createUser("signin4", "signin-Pw1");
		// Sets the expiration 60000 ms, one minute, in the past.
		app.execute("UPDATE security_user SET password_expiration = ? WHERE user_id = ?", new Timestamp(System.currentTimeMillis() - 60000L), userId);
		Browser browser = app.browser();
		// The correct old password alone is refused once it has expired.
		assertEquals(401, signIn(browser, "USERID", "signin4", "PASSWORD", "signin-Pw1").status);
		// "short" is refused as a new password with 403, and the user stays signed out.
		assertEquals(403, signIn(browser, "USERID", "signin4", "PASSWORD", "signin-Pw1", "NEW_PASSWORD", "short").status);
		assertSignedInAs("signin4", signIn(browser, "USERID", "signin4", "PASSWORD", "signin-Pw1", "NEW_PASSWORD", "signin-Pw2"));
		// In a fresh browser, the old password no longer works after the change.
		assertEquals(401, signIn(app.browser(), "USERID", "signin4", "PASSWORD", "signin-Pw1").status);
		assertSignedInAs("signin4", signIn(app.browser(), "USERID", "signin4", "PASSWORD", "signin-Pw2"));
	}

	/** A work item is opened by the users of its owner's user group only. */
	@Test
	public void workItemOpenWithinUserGroupOnly() throws Exception {
		int owner = app.createUser("signin5", "signin-Pw1");
		int colleague = app.createUser("signin6", "signin-Pw1");
		app.createUser("signin7", "signin-Pw1");
		// The new group's id is one more than the largest existing id.
		app.execute("INSERT INTO security_group (group_id, name, group_type) SELECT MAX(group_id) + 1, 'signinEast', 'usergroup' FROM security_group");
		// The cross join, filtered by group name and the two user ids, adds the owner and
		// colleague as members of type 'user'.
		app.execute("INSERT INTO security_group_member SELECT group_id, user_id, 'user' FROM security_group, security_user "
				+ "WHERE name = 'signinEast' AND user_id IN (?, ?)", owner, colleague);
		// Makes signinEast the owner's primary group, the group that the later checks expect to
		// decide access.
		app.execute("UPDATE security_user SET primary_group_id = (SELECT group_id FROM security_group WHERE name = 'signinEast') WHERE user_id = ?", owner);
		Browser browser = app.browser();
		signIn(browser, "USERID", "signin5", "PASSWORD", "signin-Pw1");
		Reply reply = browser.get(NEW_SAMPLE);
		assertEquals(reply.toString(), 302, reply.status);
		// Keeps the path from /FrontServlet on and drops the owner's CSRF_TOKEN; for example
		// "...&CSRF_TOKEN=ab12&WORKITEMID=7" becomes "...&WORKITEMID=7", so the other users
		// request the bare link.
		String workItem = reply.location.substring(reply.location.indexOf("/FrontServlet")).replaceAll("&CSRF_TOKEN=[^&]*", "");

		browser = app.browser();
		signIn(browser, "USERID", "signin6", "PASSWORD", "signin-Pw1");
		// The colleague shares signinEast, so the work item opens for them.
		assertSignedInAs("signin6", browser.get(workItem));
		browser = app.browser();
		signIn(browser, "USERID", "signin7", "PASSWORD", "signin-Pw1");
		// signin7 is in no shared group and is refused with 403.
		assertEquals(403, browser.get(workItem).status);
	}
}
