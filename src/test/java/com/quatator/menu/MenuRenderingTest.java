package com.quatator.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;
import com.quatator.WebAppTestSupport.Browser;
import com.quatator.WebAppTestSupport.Reply;

import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The menus of a signed-in user's pages: the navigation (menu tag) and the pages of the work item
 * (menu controller), the shown page selected.
 */
public class MenuRenderingTest {

	private static void assertSelected(String pageTitle, Reply reply) {
		assertEquals(reply.toString(), 200, reply.status);
		assertTrue(reply.body, Pattern.compile("<li class=\"selected\">\\s*" + pageTitle + "\\s*</li>").matcher(reply.body).find());
	}

	@Test
	public void workItemPagesInMenu() throws Exception {
		WebAppTestSupport app = WebAppTestSupport.get();
		app.createUser("menu1", "menu-Pw1");
		Browser browser = app.browser();
		browser.signIn("menu1", "menu-Pw1");
		Reply reply = browser.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&FIRST_TIME=true");
		String workItem = reply.location.substring(reply.location.indexOf("WORKITEMID=")).replaceAll("&.*", "");
		reply = browser.follow(reply);
		assertSelected("Applicant", reply);
		assertTrue(reply.body, reply.body.contains("<a class=\"button left\" href=\"DisplayWorkInProgress\">")
				&& reply.body.contains("<a class=\"button right\" href=\"ProfileManager\">"));
		assertTrue(reply.body, Pattern.compile("<li class=\"\">\\s*Vehicles\\s*</li>").matcher(reply.body).find());
		assertSelected("Vehicles", browser.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=vehicles&METHOD=Display&" + workItem));
	}
}
