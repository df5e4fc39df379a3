/*
 * Drives the sample product's applicant and vehicles pages through the front servlet with a
 * signed-in browser, then checks both the returned HTML and the XML stored for the work item in
 * xmlstore. The class setup creates one user and adds it to group 901, and each test signs in its
 * own browser. Pages are chained: submit reads the hidden fields of the form that holds a given
 * button and posts them with the test's fields, so each call needs the page the call before it
 * returned. find, link, data and applicant pull ids, links and stored XML out of pages and the
 * database for the assertions.
 */
package com.quatator.servlets.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;
import com.quatator.WebAppTestSupport.Browser;
import com.quatator.WebAppTestSupport.Reply;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data-entry jobs of the sample product through the front servlet, as a signed-in user does
 * them: with the forms and links of the pages shown (their hidden fields posted back, one button
 * pressed).
 */
public class SampleProductJobTest {

	private static final String FRONT = "/FrontServlet";
	/**
	 * Non-greedy with DOTALL, so each match is exactly one form, even across lines; a greedy
	 * pattern would merge every form of a page into one match.
	 */
	private static final Pattern FORM = Pattern.compile("<form .*?</form>", Pattern.DOTALL);
	/**
	 * Matches only hidden inputs written as type, name, value in that order with double quotes;
	 * group 1 is the name and group 2 the value, which may be empty.
	 */
	private static final Pattern HIDDEN = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"");
	/**
	 * Set once by start and shared by every test and helper of the class.
	 */
	private static WebAppTestSupport app;

	@BeforeClass
	public static void start() throws Exception {
		app = WebAppTestSupport.get();
		int userId = app.createUser("sampleagent", "Sample-pass-1");
		app.execute("INSERT INTO security_group (group_id, name, group_type) VALUES (901, 'sample agents', 'usergroup')");
		// The ? is bound to the user id that createUser returned, so the membership row points at
		// the user just made.
		app.execute("INSERT INTO security_group_member (group_id, member_id, member_type) VALUES (901, ?, 'user')", userId);
	}

	@Test
	public void workItemIsCreatedFilledAndSaved() throws Exception {
		Browser browser = signedIn();
		Reply page = newWorkItem(browser);
		assertTrue(page.body, page.body.contains("name=\"applicantName\""));
		// find asserts a match, so a page without a WORKITEMID field fails the test here instead
		// of returning null.
		String workItemId = find(page.body, "name=\"WORKITEMID\" value=\"(\\d+)\"");

		Reply saved = submit(browser, page, "Save", "applicantName", "Ann Lee", "applicantState", "NY");
		assertEquals(saved.body, 200, saved.status);
		assertTrue(saved.body, saved.body.contains("value=\"Ann Lee\""));
		// applicant() cuts the Applicant element out of the stored XML, so elements elsewhere in
		// the document don't affect this comparison.
		assertEquals("<Applicant><Name>Ann Lee</Name><State>NY</State></Applicant>", applicant(workItemId));
	}

	@Test
	public void vehiclesAreAddedEditedAndDeleted() throws Exception {
		Browser browser = signedIn();
		String workItemId = find(newWorkItem(browser).body, "name=\"WORKITEMID\" value=\"(\\d+)\"");
		// The vehicles page is reached by a plain GET with the work item id taken from the
		// applicant page.
		Reply page = browser.get(FRONT + "?TRANSACTION_NAME=sample&PAGE_NAME=vehicles&METHOD=Display&WORKITEMID=" + workItemId);
		// Each submit gets the page returned by the one before it, so the second Add posts the
		// hidden fields of the page after the first.
		page = submit(browser, page, "Add", "vehicleMake", "Volvo", "vehicleYear", "2010");
		page = submit(browser, page, "Add", "vehicleMake", "Fiat", "vehicleYear", "2001");
		assertTrue(page.body, page.body.contains("<td>Volvo</td>") && page.body.contains("<td>Fiat</td>"));

		// link finds the Edit link that follows the table cell reading Fiat.
		Reply edit = browser.get(link(page, "Fiat", "Edit"));
		assertTrue(edit.body, edit.body.contains("value=\"Fiat\""));
		page = submit(browser, edit, "Save", "vehicleMake", "Saab", "vehicleYear", "2001");
		// The reply to the Delete link is passed through follow, and the assertions below check
		// the page it leads to.
		page = browser.follow(browser.get(link(page, "Volvo", "Delete")));
		assertTrue(page.body, page.body.contains("<td>Saab</td>") && !page.body.contains("<td>Volvo</td>"));
		// The replaceAll strips the attributes of each Vehicle start tag, so the comparison
		// doesn't depend on their values.
		assertEquals("<SampleData><Vehicle><Make>Saab</Make><Year>2001</Year></Vehicle></SampleData>",
				data(workItemId).replaceAll("<Vehicle [^>]*>", "<Vehicle>"));
	}

	@Test
	public void defaultsAreSavedAppliedRenamedAndDeleted() throws Exception {
		Browser browser = signedIn();
		Reply page = submit(browser, newWorkItem(browser), "Save", "applicantName", "Ann Lee", "applicantState", "NY");
		page = submit(browser, page, "SaveToDefaults", "DefaultsItemName", "New York agent");
		assertTrue(page.body, page.body.contains("Defaults &quot;New York agent&quot; saved."));

		Reply other = newWorkItem(browser);
		String otherId = find(other.body, "name=\"WORKITEMID\" value=\"(\\d+)\"");
		// The defaults id is read from the option list on the new work item's page, which must
		// already list the saved name.
		String defaultsId = find(other.body, "<option value=\"(\\d+)\">New York agent</option>");
		Reply applied = submit(browser, other, "ApplyDefaults", "DefaultsItemId", defaultsId);
		assertTrue(applied.body, applied.body.contains("<option value=\"NY\" selected"));
		// only the field whose correction takes its value from the defaults ("prototype") is copied
		assertEquals("<Applicant><State>NY</State></Applicant>", applicant(otherId));

		// Renaming keeps the id: the option with the same id value must now carry the new name.
		Reply renamed = submit(browser, applied, "RenameDefaults", "DefaultsItemId", defaultsId, "DefaultsItemName", "NY agent");
		assertTrue(renamed.body, renamed.body.contains("<option value=\"" + defaultsId + "\">NY agent</option>"));
		Reply deleted = submit(browser, renamed, "DeleteDefaults", "DefaultsItemId", defaultsId);
		assertTrue(deleted.body, deleted.body.contains("Defaults &quot;NY agent&quot; deleted."));
		// No option with the id may remain, not just none with the old name.
		assertFalse(deleted.body, deleted.body.contains("<option value=\"" + defaultsId + "\""));
	}

	/** Saved again under its name, a defaults item takes the new data; applied over saved data it keeps the user's values. */
	@Test
	public void defaultsOfTheSameNameAreReplacedAndKeepSavedValues() throws Exception {
		Browser browser = signedIn();
		Reply page = newWorkItem(browser);
		String workItemId = find(page.body, "name=\"WORKITEMID\" value=\"(\\d+)\"");
		page = submit(browser, page, "Save", "applicantName", "Bo", "applicantState", "NY");
		page = submit(browser, page, "SaveToDefaults", "DefaultsItemName", "Mine");
		page = submit(browser, page, "Save", "applicantName", "Bo", "applicantState", "TX");
		page = submit(browser, page, "SaveToDefaults", "DefaultsItemName", "Mine");
		String defaultsId = find(page.body, "<option value=\"(\\d+)\">Mine</option>");
		// The defaults item's own id is looked up in xmlstore, so applicant() reads it as it reads
		// a work item; its State is TX, the second save.
		assertEquals("<Applicant><Name>Bo</Name><State>TX</State></Applicant>", applicant(defaultsId));
		// With limit -1, split keeps trailing empty pieces, so pieces minus one counts
		// occurrences: "x>Mine</option>y>Mine</option>" splits into 3 pieces, giving 2; the
		// expected 1 means the second save replaced the first.
		assertEquals(page.body, 1, page.body.split(">Mine</option>", -1).length - 1);

		// State is saved as MA before the defaults holding TX are applied; the stored data must
		// keep MA.
		page = submit(browser, page, "Save", "applicantName", "Bo", "applicantState", "MA");
		Reply applied = submit(browser, page, "ApplyDefaults", "DefaultsItemId", defaultsId);
		assertTrue(applied.body, applied.body.contains("Defaults &quot;Mine&quot; applied but no actual corrections resulted."));
		assertEquals("<Applicant><Name>Bo</Name><State>MA</State></Applicant>", applicant(workItemId));
	}

	/**
	 * Each test calls this for its own Browser, signed in as the user made in start.
	 */
	private static Browser signedIn() throws Exception {
		Browser browser = app.browser();
		browser.signIn("sampleagent", "Sample-pass-1");
		return browser;
	}

	static Reply newWorkItem(Browser browser) throws Exception {
		// FIRST_TIME=true with METHOD=Display opens a new work item; follow takes the reply to the
		// page it leads to, and a non-200 status fails with the body as message.
		Reply page = browser.follow(browser.get(FRONT + "?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&FIRST_TIME=true"));
		assertEquals(page.body, 200, page.status);
		return page;
	}

	/** Posts the form of the page that holds the button NEXT=next: its hidden fields, then the given fields. */
	static Reply submit(Browser browser, Reply page, String next, String... fields) throws Exception {
		// The same value is used both to pick the form that holds the button and as the NEXT value
		// posted.
		return browser.follow(post(browser, page, next, next, fields));
	}

	/** Posts the form of the page that holds the button NEXT=button, with NEXT=next (as a script of the page does). */
	static Reply post(Browser browser, Reply page, String button, String next, String... fields) throws Exception {
		String chosen = null;
		// The loop stops at the first form holding a NEXT input with the button's value; the
		// ternary leaves chosen null for other forms so the search goes on.
		for (Matcher form = FORM.matcher(page.body); chosen == null && form.find();) {
			chosen = form.group().contains("name=\"NEXT\" value=\"" + button + "\"") ? form.group() : null;
		}
		// Fails with the whole page in the message when no form holds the button, rather than
		// posting nothing.
		assertTrue("button " + button + " in " + page.body, chosen != null);
		List<String> post = new ArrayList<String>();
		Matcher hidden = HIDDEN.matcher(chosen);
		while (hidden.find()) {
			// The page's CSRF_TOKEN field is left out; every other hidden field of the chosen form
			// is posted back with its value.
			if (!hidden.group(1).equals("CSRF_TOKEN")) {
				post.addAll(Arrays.asList(hidden.group(1), hidden.group(2)));
			}
		}
		// The given fields follow the hidden ones as name, value pairs, so fields must have an
		// even length.
		post.addAll(Arrays.asList(fields));
		post.addAll(Arrays.asList("NEXT", next));
		// The list is passed flat: names at even positions, values at odd ones.
		return browser.post(FRONT, post.toArray(new String[0]));
	}

	/** @return the path of the action link (Edit, Delete, View, Copy, Recover) in the roster row that shows the value */
	static String link(Reply page, String value, String action) {
		// (?s) lets the match span lines; the lazy .*? takes the first link with the action's text
		// after the cell, so it can reach a later row if that row has none.
		String href = find(page.body, "(?s)<td>" + value + "</td>.*?<a href=\"([^\"]*)\">" + action + "</a>");
		// The href is relative and HTML-escaped: "FrontServlet?A=1&amp;B[0]=2" becomes
		// "/FrontServlet?A=1&B%5B0%5D=2".
		return "/" + href.replace("&amp;", "&").replace("[", "%5B").replace("]", "%5D");
	}

	private static String applicant(String workItemId) throws Exception {
		// The lazy prefix skips to the first <Applicant> and the greedy inner part runs to the
		// last </Applicant>; with no Applicant element the data comes back unchanged.
		return data(workItemId).replaceAll("(?s).*?(<Applicant>.*</Applicant>).*", "$1");
	}

	static String data(String workItemId) throws Exception {
		try (Connection connection = WebAppTestSupport.get().connect();
				PreparedStatement statement = connection.prepareStatement("SELECT xmlstring FROM xmlstore WHERE work_item_id = ?")) {
			statement.setInt(1, Integer.parseInt(workItemId));
			try (ResultSet rs = statement.executeQuery()) {
				// Only the first row is read; with no row for the work item the result is "", and
				// the XML is trimmed so comparisons ignore surrounding whitespace.
				return rs.next() ? rs.getString(1).trim() : "";
			}
		}
	}

	static String find(String text, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		// The regex must hold at least one group; the first match's group 1 is returned, and no
		// match fails with the regex and text as message.
		assertTrue(regex + " in " + text, matcher.find());
		return matcher.group(1);
	}
}
