package com.quatator.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;
import com.quatator.WebAppTestSupport.Browser;
import com.quatator.WebAppTestSupport.Reply;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * What the page frame and the work item page join: sign-out, the product menu and the timeline link.
 */
public class PageShellTest {

	private static final String NEW_SAMPLE = "/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&FIRST_TIME=true";

	/** After sign-out the sign-in cookie no longer signs the browser in, and another user can sign in on it. */
	@Test
	public void signOut() throws Exception {
		WebAppTestSupport app = WebAppTestSupport.get();
		app.createUser("shell1", "shell-Pw1");
		app.createUser("shell2", "shell-Pw1");
		Browser browser = app.browser();
		assertTrue(browser.signIn("shell1", "shell-Pw1").body.contains("href=\"logout.jsp\">Sign out</a>"));
		Reply reply = browser.get("/logout.jsp");
		assertEquals(reply.toString(), 302, reply.status);
		assertTrue(reply.location, reply.location.endsWith("/DisplayLogonForm"));
		reply = browser.get("/DisplayWorkInProgress");
		assertEquals(reply.toString(), 302, reply.status);
		assertTrue(reply.location, reply.location.endsWith("/DisplayLogonForm"));
		reply = browser.signIn("shell2", "shell-Pw1");
		assertTrue(reply.toString(), reply.body.contains("Signed in as shell2<"));
	}

	/** A work item page shows the product menu and, to a user with canAccessTimeline only, the timeline link. */
	@Test
	public void workItemPageShowsMenuAndTimelineLink() throws Exception {
		WebAppTestSupport app = WebAppTestSupport.get();
		app.createUser("shell3", "shell-Pw1", "canAccessTimeline");
		app.createUser("shell4", "shell-Pw1");
		Browser browser = app.browser();
		browser.signIn("shell3", "shell-Pw1");
		Reply reply = browser.follow(browser.get(NEW_SAMPLE));
		assertTrue(reply.body, reply.body.contains("<li id=\"sampleNew\"><a href=\"FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant"));
		Matcher link = Pattern.compile("href=\"(FrontServlet\\?PAGE_NAME=applicant&amp;NEXT=Timeline[^\"]*TIMELINE_ACTION=listEvent)\">Timeline</a>").matcher(reply.body);
		assertTrue(reply.body, link.find());
		reply = browser.get("/" + link.group(1).replace("&amp;", "&"));
		assertEquals(reply.toString(), 200, reply.status);
		assertTrue(reply.body, reply.body.contains("Work item created"));
		browser = app.browser();
		browser.signIn("shell4", "shell-Pw1");
		reply = browser.follow(browser.get(NEW_SAMPLE));
		assertTrue(reply.body, reply.body.contains("id=\"sampleNew\"") && !reply.body.contains(">Timeline</a>"));
	}
}
