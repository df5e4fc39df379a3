/*
 * Signs a user in through the web application and checks the HTML of the navigation and of the
 * work item's page menu. It then builds the same user's security profile directly and renders its
 * product menu group. assertSelected checks for a 200 reply whose page menu marks the given title
 * as the selected item.
 */
package com.quatator.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;
import com.quatator.WebAppTestSupport.Browser;
import com.quatator.WebAppTestSupport.Reply;

import com.quatator.secure.menu.model.IMenuGroups;
import com.quatator.secure.menu.model.impl.MenuGroups;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.ISecurityProfileManager;
import com.quatator.security.profile.impl.SecurityProfileManager;

import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The menus of a signed-in user: the navigation (menu tag), the pages of the work item (menu
 * controller, the shown page selected) and the menus of the product definitions.
 */
public class MenuRenderingTest {

	private static void assertSelected(String pageTitle, Reply reply) {
		assertEquals(reply.toString(), 200, reply.status);
		// The \s* on both sides accepts the title however it is spaced inside the li element.
		assertTrue(reply.body, Pattern.compile("<li class=\"selected\">\\s*" + pageTitle + "\\s*</li>").matcher(reply.body).find());
	}

	@Test
	public void workItemPagesInMenu() throws Exception {
		WebAppTestSupport app = WebAppTestSupport.get();
		app.createUser("menu1", "menu-Pw1");
		Browser browser = app.browser();
		browser.post("/ProfileManager", "USERID", "menu1", "PASSWORD", "menu-Pw1");
		Reply reply = browser.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&FIRST_TIME=true");
		// Cuts the WORKITEMID parameter out of the redirect location so it can be appended to
		// later URLs. For example, "...&WORKITEMID=17&HASH=0" gives "WORKITEMID=17".
		String workItem = reply.location.substring(reply.location.indexOf("WORKITEMID=")).replaceAll("&.*", "");
		reply = browser.follow(reply);
		assertSelected("Applicant", reply);
		assertTrue(reply.body, reply.body.contains("<a class=\"button left\" href=\"DisplayWorkInProgress\">")
				&& reply.body.contains("href=\"ProfileManager\">Profile</a>"));
		// Vehicles is listed with an empty class, not selected, until its own page is shown in the
		// next request.
		assertTrue(reply.body, Pattern.compile("<li class=\"\">\\s*Vehicles\\s*</li>").matcher(reply.body).find());
		assertSelected("Vehicles", browser.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=vehicles&METHOD=Display&" + workItem));
	}

	/** The menus of the product definitions, as a signed-in user's profile holds and renders them. */
	@Test
	public void productMenuOfProfile() throws Exception {
		WebAppTestSupport.get().createUser("menu2", "menu-Pw1");
		ISecurityProfileManager manager = SecurityProfileManager.get();
		ISecurityProfile profile = manager.buildProfile(manager.getSecurityProvider().getSubject("menu2"));
		// The menu groups are a secure resource of the profile, stored under
		// MenuGroups.SECURE_MENU_RESOURCE_ID and cast to IMenuGroups. "Sample" is the key of the
		// product's group.
		IMenuGroups menus = (IMenuGroups) profile.getSecureResources().get(MenuGroups.SECURE_MENU_RESOURCE_ID);
		String html = menus.get("Sample").generateMenuHTML();
		assertTrue(html, html.startsWith("<ul class=\"menu\"><li id=\"accounts\">") && html.contains("<li id=\"sampleNew\"><a href=\"FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant"));
		assertTrue(html, html.contains("title=\"Start a new sample application\">New sample application</a></li>"));
	}
}
