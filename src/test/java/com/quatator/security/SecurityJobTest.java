/*
 * Runs guard checks against the shared web application with two users created once. guard1 holds
 * the delete and debug permissions. outsider has the accessSAMPLE permission removed from its role
 * in the database. newWorkItem signs guard1 in and follows the home page's sample link to start a
 * work item. find returns the first regex group or fails the test, and status reads a work item's
 * status column. Each test uses its own browser, so sessions never mix.
 */
package com.quatator.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;
import com.quatator.WebAppTestSupport.Browser;
import com.quatator.WebAppTestSupport.Reply;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The guards of a signed-in user's work: the CSRF token on links that change data, the line of
 * business permission (accessSAMPLE), the debug screen, refused sign-ins, forwards to views only,
 * and the profile picture and password change.
 */
public class SecurityJobTest {

	private static WebAppTestSupport app;

	@BeforeClass
	public static void start() throws Exception {
		app = WebAppTestSupport.get();
		app.createUser("guard1", "guard-Pw1", "accessCanDelete", "canExecuteDebugProvider");
		app.createUser("outsider", "guard-Pw1");
		// A MySQL-style multi-table DELETE removes just the accessSAMPLE row of the group named
		// role-outsider.
		app.execute("DELETE rp FROM security_role_permission rp JOIN security_group g ON g.group_id = rp.group_id JOIN security_permission p"
				+ " ON p.permission_id = rp.permission_id WHERE g.name = 'role-outsider' AND p.name = 'accessSAMPLE'");
	}

	/** @return a new sample work item's id, started by the home page's link */
	private static String newWorkItem(Browser browser) throws Exception {
		Reply home = browser.signIn("guard1", "guard-Pw1");
		// The link is HTML-escaped in the page, so &amp; is turned back into & before the link is
		// requested.
		String link = find(home.body, "<a href=\"([^\"]*FrontServlet[^\"]*TRANSACTION_NAME=sample[^\"]*)\">").replace("&amp;", "&");
		Reply page = browser.follow(browser.get("/" + link));
		return find(page.body, "name=\"WORKITEMID\" value=\"(\\d+)\"");
	}

	@Test
	public void linkThatChangesDataNeedsTheSessionToken() throws Exception {
		Browser browser = app.browser();
		String workItemId = newWorkItem(browser);
		String delete = "/WorkItemAction?action=Delete&WORKITEMID=" + workItemId;
		// A data-changing GET is refused with 403 both without a token and with a forged one, and
		// the status stays 1.
		assertEquals(403, browser.get(delete).status);
		assertEquals(403, browser.get(delete + "&CSRF_TOKEN=forged").status);
		assertEquals(1, status(workItemId));
		// Only the session's own token lets the delete succeed and set the status to 8.
		Reply deleted = browser.get(delete + "&CSRF_TOKEN=" + browser.csrfToken());
		assertTrue(deleted.toString(), deleted.body.contains("\"outCome\":\"success\""));
		assertEquals(8, status(workItemId));
	}

	@Test
	public void lineOfBusinessAndDebugScreenNeedTheirPermissions() throws Exception {
		Browser guard = app.browser();
		String workItemId = newWorkItem(guard);
		// Finds the form whose submit button reads XML utility on the work in progress page and
		// posts to its action; the screen returned must point at DebugProvider.
		Reply screen = guard.post("/" + find(guard.get("/DisplayWorkInProgress").body, "action=\"([^\"]*)\"><input[^>]*>\\s*<button type=\"submit\">XML utility"));
		assertTrue(screen.body, screen.body.contains("action=\"DebugProvider\""));
		// With validate=true the reply must report passed schema validation for this item and
		// contain its SampleData.
		Reply debug = guard.get("/DebugProvider?work_item_id=" + workItemId + "&transaction_id=&view_type=&validate=true");
		assertTrue(debug.toString(), debug.body.contains("XML schema validation passed for work item: " + workItemId)
				&& debug.body.contains("SampleData"));

		Browser outsider = app.browser();
		Reply home = outsider.signIn("outsider", "guard-Pw1");
		// Without accessSAMPLE the home page shows neither the sample link nor the XML utility
		// entry.
		assertFalse(home.body, home.body.contains("TRANSACTION_NAME=sample") || home.body.contains("New sample application")
				|| home.body.contains("XML utility"));
		// Starting a new sample item, opening guard1's existing one and the debug screen are all
		// refused with 403.
		assertEquals(403, outsider.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&FIRST_TIME=true").status);
		assertEquals(403, outsider.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&WORKITEMID=" + workItemId).status);
		assertEquals(403, outsider.get("/DebugProvider?work_item_id=" + workItemId).status);
	}

	@Test
	public void refusedSignInShowsTheSignInPageAndRestClientsGet401() throws Exception {
		// A wrong password posted to a page servlet yields the sign-in page with status 401 and a
		// message.
		Reply wrong = app.browser().post("/DisplayWorkInProgress", "USERID", "guard1", "PASSWORD", "wrong-Pw1");
		assertTrue(wrong.toString(), wrong.status == 401 && wrong.body.contains("<h1>Sign in</h1>") && wrong.body.contains("wrong password"));
		// A USERINFO value that cannot be decrypted is refused with 401 and the sign-in page.
		Reply bad = app.browser().get("/DisplayWorkInProgress?USERINFO=notEncrypted");
		assertTrue(bad.toString(), bad.status == 401 && bad.body.contains("<h1>Sign in</h1>"));
		// Without a session the front servlet redirects to the sign-in form, while the REST API
		// answers 401 instead.
		Reply anonymous = app.browser().post("/FrontServlet", "METHOD", "Display");
		assertTrue(anonymous.toString(), anonymous.status == 302 && anonymous.location.endsWith("/DisplayLogonForm"));
		assertEquals(401, app.browser().post("/api/products").status);
	}

	@Test
	public void forwardsGoOnlyToViews() throws Exception {
		Browser browser = app.browser();
		browser.signIn("guard1", "guard-Pw1");
		// Targets outside the views: the deployment descriptor, the same path with a ./ segment,
		// and a product definition file; none of their content may appear.
		for (String page : new String[] { "/WEB-INF/web.xml", "/./WEB-INF/web.xml", "/products/sample/sampleTransaction.xml" }) {
			Reply reply = browser.get("/AccountSearchServlet?type=SEARCH&value=x&NEXT_PAGE=" + page);
			assertFalse(reply.body, reply.body.contains("<web-app") || reply.body.contains("<transaction"));
		}
		// A JSP under account is accepted as a forward target.
		assertEquals(200, browser.get("/AccountSearchServlet?type=SEARCH&value=x&NEXT_PAGE=/account/accountSearchResults.jsp").status);
	}

	@Test
	public void defaultPictureAndPasswordChangeOfAnUnknownUser() throws Exception {
		Browser browser = app.browser();
		browser.signIn("guard1", "guard-Pw1");
		Reply picture = browser.get("/ProfileManager?requestType=getPicture");
		// The bytes 0xFF 0xD8 start every JPEG file, so the default picture is a JPEG.
		assertTrue(picture.toString(), picture.status == 200 && (picture.bytes[0] & 0xff) == 0xff && (picture.bytes[1] & 0xff) == 0xd8);
		browser.get("/ProfileManager");
		// Change for the login id nobody, which does not exist, is answered with status 200 and
		// status false instead of an error.
		Reply change = browser.post("/ProfileManager", "requestType", "Change", "USER_NAME", "nobody", "PASSWORD", "guard-Pw1",
				"NEW_PASSWORD", "guard-Pw2", "CONFIRM_NEW_PASSWORD", "guard-Pw2");
		assertTrue(change.toString(), change.status == 200 && change.body.contains("\"status\":false"));
	}

	private static int status(String workItemId) throws Exception {
		try (Connection connection = app.connect();
				PreparedStatement statement = connection.prepareStatement("SELECT status FROM work_item WHERE work_item_id = ?")) {
			statement.setInt(1, Integer.parseInt(workItemId));
			try (ResultSet rs = statement.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	/**
	 * Returns group 1 of the first match; when nothing matches, the test fails with the regex and
	 * the whole text.
	 */
	private static String find(String text, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(regex + " in " + text, matcher.find());
		return matcher.group(1);
	}
}
