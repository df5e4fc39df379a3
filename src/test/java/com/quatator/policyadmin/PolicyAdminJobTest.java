/*
 * Drives the policy change flow through the web app as a user added to security group 901. Sample
 * work items are first created through the applicant page. The launch form is then posted with
 * NEW_PAS_REQUEST true, which loads a work item into a new one, or false, which reopens a work
 * item by id. The stored XML is read from xmlstore to check what was loaded, and error cases are
 * checked in the rendered page.
 */
package com.quatator.policyadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;
import com.quatator.WebAppTestSupport.Browser;
import com.quatator.WebAppTestSupport.Reply;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A policy admin request: the form of /policychange/demoPolicyAdminParams.jsp loads a policy of
 * the program's own policy admin simulator (PAS_URL) into a new work item (CMDBaseLaunchPASRequest
 * through DemoPolicyImageRetriever), or reopens a work item on a reload.
 */
public class PolicyAdminJobTest {

	private static WebAppTestSupport app;
	private static Browser agent;

	@BeforeClass
	public static void start() throws Exception {
		app = WebAppTestSupport.get();
		int userId = app.createUser("pasagent", "Pas-pass-1");
		// Group 901 is created and the new user added as a member before signing in.
		app.execute("INSERT INTO security_group (group_id, name, group_type) VALUES (901, 'sample agents', 'usergroup')");
		app.execute("INSERT INTO security_group_member (group_id, member_id, member_type) VALUES (901, ?, 'user')", userId);
		agent = app.browser();
		agent.signIn("pasagent", "Pas-pass-1");
	}

	@Test
	public void policiesAreLoadedIntoNewWorkItems() throws Exception {
		// The work in progress page must offer the link to the policy change form.
		assertTrue(agent.get("/DisplayWorkInProgress").body.contains("href=\"policychange/demoPolicyAdminParams.jsp\""));
		String first = policy("Ann Lee");
		String second = policy("Bo Kim");
		// The effective date is expected back in the ISO form LocalDate prints.
		String today = LocalDate.now().toString();

		Reply page = launch("true", first, today);
		String loaded = find(page.body, "name=\"WORKITEMID\" value=\"(\\d+)\"");
		assertTrue(page.toString(), page.body.contains("value=\"Ann Lee\""));
		// The loaded XML starts with POL plus the source work item id as its policy number, then
		// the effective date and the applicant; .* allows the rest.
		assertTrue(data(loaded), data(loaded).matches("<SampleData><PersPolicy><PolicyNumber>POL" + first + "</PolicyNumber></PersPolicy>"
				+ "<TransactionEffectiveDt>" + today + "</TransactionEffectiveDt><Applicant><Name>Ann Lee</Name>.*"));

		// With an empty effective date, no TransactionEffectiveDt element follows the policy
		// number.
		page = launch("true", second, "");
		String other = find(page.body, "name=\"WORKITEMID\" value=\"(\\d+)\"");
		assertTrue(data(other), data(other).startsWith("<SampleData><PersPolicy><PolicyNumber>POL" + second + "</PolicyNumber></PersPolicy><Applicant><Name>Bo Kim</Name>"));

		// a reload opens the work item named by the policy number
		page = launch("false", loaded, "");
		// The reload passes the loaded work item's id as the policy number, and must show that
		// same id and its applicant.
		assertTrue(page.toString(), page.body.contains("name=\"WORKITEMID\" value=\"" + loaded + "\"") && page.body.contains("value=\"Ann Lee\""));
	}

	@Test
	public void unknownPoliciesAndDatesShowTheErrorPage() throws Exception {
		String first = policy("Cy Doe");
		// An id with no work item still gives a 200 page, which names the id and the mismatch
		// reason code.
		Reply page = launch("true", "999999", "");
		assertEquals(page.toString(), 200, page.status);
		assertTrue(page.body, page.body.matches("(?s).*Couldn&#39;t find work item #999999\\s*\\(" + PolicyImageRetrieverException.REASON_CODE_POLICY_NUMBER_MISMATCH + "\\).*"));
		// A date two years back is past the one-year limit.
		page = launch("true", first, LocalDate.now().minusYears(2).toString());
		assertTrue(page.body, page.body.contains("Effective dates further back than one year are not supported"));
		// a reload of an unknown work item too
		page = launch("false", "999999", "");
		assertTrue(page.toString(), page.body.matches("(?s).*Couldn&#39;t find work item #999999 \\(0\\).*"));
		// a reload of a policy number that is not a work item id
		page = launch("false", "POL" + first, "");
		assertEquals(page.toString(), 200, page.status);
		// A value with the POL prefix is not a work item id; the page quotes it, escaped as
		// &quot;, with reason 0.
		assertTrue(page.body, page.body.matches("(?s).*POL" + first + "&quot;\\s*\\(0\\).*"));
	}

	/** @return the id of a new sample work item whose applicant has the name */
	private static String policy(String name) throws Exception {
		// Display with FIRST_TIME starts a new sample work item, and the followed reply's page
		// carries its WORKITEMID.
		Reply page = agent.follow(agent.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&FIRST_TIME=true"));
		String id = find(page.body, "name=\"WORKITEMID\" value=\"(\\d+)\"");
		// Saving the applicant page stores the name in the work item's data.
		agent.follow(agent.post("/FrontServlet", "TRANSACTION_NAME", "sample", "PAGE_NAME", "applicant", "METHOD", "Process", "WORKITEMID", id,
				"applicantName", name, "NEXT", "Save"));
		return id;
	}

	/** Posts the form of the policy change page. */
	private static Reply launch(String newRequest, String policyNumber, String effectiveDate) throws Exception {
		// Opens the form page before posting it.
		agent.get("/policychange/demoPolicyAdminParams.jsp");
		// FIRST_TIME takes the same value as NEW_PAS_REQUEST.
		return agent.follow(agent.post("/FrontServlet", "PAGE_NAME", "launchPASRequest", "METHOD", "Display", "NEW_PAS_REQUEST", newRequest, "FIRST_TIME", newRequest,
				"POLICY_NUMBER", policyNumber, "LOB", "SAMPLE", "TRANSACTION_NAME", "sample", "TRANSACTION_EFFECTIVE_DATE", effectiveDate));
	}

	private static String data(String workItemId) throws Exception {
		try (Connection connection = app.connect();
				PreparedStatement statement = connection.prepareStatement("SELECT xmlstring FROM xmlstore WHERE work_item_id = ?")) {
			statement.setInt(1, Integer.parseInt(workItemId));
			try (ResultSet rs = statement.executeQuery()) {
				// Returns the trimmed XML, or an empty string when the work item has no row.
				return rs.next() ? rs.getString(1).trim() : "";
			}
		}
	}

	private static String find(String text, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		// Fails the test, showing the pattern and the text, when nothing matches; otherwise
		// returns the first group.
		assertTrue(regex + " in " + text, matcher.find());
		return matcher.group(1);
	}
}
