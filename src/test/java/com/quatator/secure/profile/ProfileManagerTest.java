/*
 * onProfilePage creates a user and signs in by posting USERID and PASSWORD to the profile servlet,
 * which must answer with that user's profile page. The returned browser keeps the session for the
 * later posts. The first test changes the name through a JSON subject and the password through a
 * Change request. It checks the name columns in the database and that only the new password signs
 * in afterwards. The second test shows that a wrong current password, or a Change sent only as
 * query parameters, leaves the old password working.
 */
package com.quatator.secure.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;
import com.quatator.WebAppTestSupport.Browser;
import com.quatator.WebAppTestSupport.Reply;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The signed-in user changes the name and the password on the profile page.
 */
public class ProfileManagerTest {

	private static WebAppTestSupport app;

	@BeforeClass
	public static void start() throws Exception {
		app = WebAppTestSupport.get();
	}

	private static Browser onProfilePage(String loginId, String password) throws Exception {
		app.createUser(loginId, password);
		Browser browser = app.browser();
		// Sign-in and page load are one post; the page heading names the login id.
		Reply page = browser.post("/ProfileManager", "USERID", loginId, "PASSWORD", password);
		assertTrue(page.body, page.body.contains("Profile of " + loginId));
		return browser;
	}

	private static Reply changePassword(Browser browser, String loginId, String current, String newPassword) throws Exception {
		// Sends every field of a Change, with the confirmation equal to the new password.
		return browser.post("/ProfileManager", "requestType", "Change", "USER_NAME", loginId, "PASSWORD", current,
				"NEW_PASSWORD", newPassword, "CONFIRM_NEW_PASSWORD", newPassword);
	}

	@Test
	public void nameAndPasswordChanged() throws Exception {
		Browser browser = onProfilePage("profile1", "profile-Pw1");
		// The subject is JSON with three name parts; only the first and last names are checked in
		// the database.
		Reply reply = browser.post("/ProfileManager", "requestType", "updateUser", "subject",
				"{\"firstName\":\"Ann\",\"middleName\":\"B\",\"lastName\":\"Smith\"}");
		assertTrue(reply.body, reply.body.contains("\"status\":true"));
		try (Connection connection = app.connect();
				PreparedStatement select = connection.prepareStatement("SELECT first_name, last_name FROM security_user WHERE login_id = 'profile1'");
				ResultSet rs = select.executeQuery()) {
			assertTrue(rs.next());
			assertEquals("Ann Smith", rs.getString(1) + " " + rs.getString(2));
		}
		reply = changePassword(browser, "profile1", "profile-Pw1", "profile-Pw2");
		assertTrue(reply.body, reply.body.contains("\"status\":true"));
		// New browsers try the sign-in without the old session: the old password is refused with
		// 401 and the new one accepted.
		assertEquals(401, app.browser().post("/ProfileManager", "USERID", "profile1", "PASSWORD", "profile-Pw1").status);
		assertEquals(200, app.browser().post("/ProfileManager", "USERID", "profile1", "PASSWORD", "profile-Pw2").status);
	}

	@Test
	public void passwordKeptWithoutRightCurrentOneOrToken() throws Exception {
		Browser browser = onProfilePage("profile2", "profile-Pw1");
		// The current password profile-Pw9 is wrong, so the JSON reply reports false.
		Reply reply = changePassword(browser, "profile2", "profile-Pw9", "profile-Pw2");
		assertTrue(reply.body, reply.body.contains("\"status\":false"));
		// Same fields with the right current password, but sent as query parameters with no body
		// and no content type; it must get 403.
		reply = browser.send("POST", "/ProfileManager?requestType=Change&USER_NAME=profile2&PASSWORD=profile-Pw1"
				+ "&NEW_PASSWORD=profile-Pw2&CONFIRM_NEW_PASSWORD=profile-Pw2", null, null);
		assertEquals(403, reply.status);
		// The original password still signs in, so neither attempt took effect.
		assertEquals(200, app.browser().post("/ProfileManager", "USERID", "profile2", "PASSWORD", "profile-Pw1").status);
	}
}
