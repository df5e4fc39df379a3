/*
 * Integration tests that drive the web application through a signed-in browser helper and check
 * the outcome both in the HTTP replies and directly in the work_item table. A sample applicant
 * work item is created and saved. The row actions that GetWorkItemActions returns are then parsed
 * into links keyed by action code, and the Claim, Approve and Assign links are followed. A second
 * user in the same group then reads its list and the activity tracker. Both tests share the static
 * app and otherId, which are set once before any test runs. The second test covers list meta data
 * and a search by name.
 */
package com.quatator.worklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;
import com.quatator.WebAppTestSupport.Browser;
import com.quatator.WebAppTestSupport.Reply;
import com.quatator.audit.core.AuditManager;
import com.quatator.audit.core.events.AuditStatusEvent;
import com.quatator.id.Id;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The actions of a work list row (WorkItemAction, GetWorkItemActions: links of the sample's work item
 * actions): Claim, Assign and DoAssign, Approve; the name column and search taken from the work item's
 * data; the list's meta data; the activity tracker of another user of the group.
 */
public class WorkItemActionsJobTest {

	/**
	 * Captures the action code and the raw href of each action anchor; the href still holds
	 * entity-encoded ampersands, which actions() turns back into plain ones.
	 */
	private static final Pattern LINK = Pattern.compile("<a data-code=\"(\\w+)\" href=\"([^\"]*)\">");
	private static WebAppTestSupport app;
	/**
	 * Id that createUser returned for actOther, later compared as text with owner_id and used as
	 * the creator of the persisted audit event.
	 */
	private static int otherId;

	@BeforeClass
	public static void start() throws Exception {
		app = WebAppTestSupport.get();
		// actAgent gets every right the row actions need, while actOther only views, opens and
		// reads the tracker; both users exist for the whole class.
		app.createUser("actAgent", "Act-pass-1", "canViewWorkItems", "canOpen", "canCopy", "accessCanDelete", "canApprove", "canClaim",
				"canAssign");
		otherId = app.createUser("actOther", "Act-pass-2", "canViewWorkItems", "canOpen", "canAccessActivityTracker");
	}

	private static String newWorkItem(Browser browser, String name) throws Exception {
		// With FIRST_TIME=true, Display starts a new applicant page, and its hidden WORKITEMID
		// field gives the new item's id.
		Reply page = browser.follow(browser.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&FIRST_TIME=true"));
		// With (?s), .* spans line breaks, so the whole body collapses to the captured digits; if
		// the field is missing, the body comes back unchanged.
		String workItemId = page.body.replaceAll("(?s).*name=\"WORKITEMID\" value=\"(\\d+)\".*", "$1");
		browser.post("/FrontServlet", "TRANSACTION_NAME", "sample", "PAGE_NAME", "applicant", "METHOD", "Process", "WORKITEMID", workItemId,
				"applicantName", name, "applicantState", "NY", "NEXT", "Save");
		return workItemId;
	}

	/** @return the links of the row's actions (GetWorkItemActions) by action code */
	private static Map<String, String> actions(Browser browser, String workItemId) throws Exception {
		Reply reply = browser.get("/WorkItemAction?action=GetWorkItemActions&WORKITEMID=" + workItemId);
		assertEquals(reply.toString(), 200, reply.status);
		Map<String, String> links = new HashMap<String, String>();
		// Every action link must carry a CSRF token; if an action code appears twice, the later
		// link replaces the earlier one in the map.
		for (Matcher link = LINK.matcher(reply.body); link.find();) {
			assertTrue(link.group(2), link.group(2).contains("CSRF_TOKEN="));
			links.put(link.group(1), link.group(2).replace("&amp;", "&"));
		}
		return links;
	}

	/**
	 * Returns the first column of the first row as text, or null when the query finds no row; the
	 * single parameter is bound as an object, so string ids work.
	 */
	private static String column(String sql, Object parameter) throws Exception {
		try (Connection connection = app.connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setObject(1, parameter);
			try (ResultSet rs = statement.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	@Test
	public void claimAssignApproveFromTheListAndTrackerOfTheGroup() throws Exception {
		Browser agent = app.browser();
		agent.signIn("actAgent", "Act-pass-1");
		String workItemId = newWorkItem(agent, "Zed Claimant");
		assertEquals("Zed Claimant", column("SELECT entity_name FROM work_item WHERE work_item_id = ?", workItemId));
		Map<String, String> links = actions(agent, workItemId);
		// A freshly saved item of this user offers exactly six actions.
		assertEquals(links.toString(), 6, links.size());

		// Claim: a new work item of the CLAIM transaction, its data taken from the source
		JSONObject claimed = new JSONObject(agent.get(links.get("Claim")).body).getJSONArray("response").getJSONObject(0);
		String claimId = claimed.getString("newWorkItemId");
		assertEquals("sampleClaim", column("SELECT transaction_id FROM work_item WHERE work_item_id = ?", claimId));
		// The claim is opened through its own Open action, and its form must show the name copied
		// from the source item.
		Reply claim = agent.follow(agent.get(actions(agent, claimId).get("Open")));
		assertTrue(claim.body, claim.body.contains("value=\"Zed Claimant\""));

		// Approve: the status changes
		Reply approved = agent.get(links.get("Approve"));
		assertTrue(approved.body, approved.body.contains("\"success\""));
		assertEquals("3", column("SELECT status FROM work_item WHERE work_item_id = ?", workItemId));
		// Puts more than a second between the approval and the later events, which the tracker is
		// expected to list newest first.
		Thread.sleep(1100);

		// Assign, later, of another item: the form; an unknown login is refused with the message; the other user made owner
		String assignedId = newWorkItem(agent, "Yves Assigned");
		Reply form = agent.get(actions(agent, assignedId).get("Assign"));
		assertTrue(form.body, form.body.contains("value=\"DoAssign\""));
		// An unknown login is answered with a failure reply and the refusal message, not with an
		// HTTP error.
		Reply refused = agent.post("/WorkItemAction", "action", "DoAssign", "WORKITEMID", assignedId, "assignee", "nobody");
		assertTrue(refused.body, refused.body.contains("\"failure\"") && refused.body.contains("cannot be assigned"));
		Reply assigned = agent.post("/WorkItemAction", "action", "DoAssign", "WORKITEMID", assignedId, "assignee", "actOther");
		assertTrue(assigned.body, assigned.body.contains("\"success\""));
		assertEquals(String.valueOf(otherId), column("SELECT owner_id FROM work_item WHERE work_item_id = ?", assignedId));

		// an audit row of an unknown old status (-1, as AuditConverter writes them) is shown too
		AuditStatusEvent converted = (AuditStatusEvent) AuditManager.getAuditEventFactory().createEvent("STATUS", null, new Id(Integer.parseInt(claimId)));
		converted.setOldStatus(-1);
		converted.setStatus(1);
		converted.setCreatedBy(String.valueOf(otherId));
		converted.setGroupId(new Id(1));
		new AuditManager().persist(converted);

		// the other user of the group: the item in its list to open; both events, the newest (assignment) first
		Browser other = app.browser();
		other.signIn("actOther", "Act-pass-2");
		assertTrue(actions(other, assignedId).containsKey("Open"));
		String tracker = other.get("/ActivityTracker").body;
		// indexOf gives -1 when the text is absent, so the check below requires both events and
		// puts the assignment before the approval.
		int approval = tracker.indexOf("Status changed from inprogress to approve by actAgent");
		int assignment = tracker.indexOf("Assigned to");
		// The double space is the converted row: its unknown old status -1 is shown with an empty
		// name.
		assertTrue(tracker, assignment >= 0 && approval > assignment && tracker.contains("Status changed from  to inprogress"));
	}

	@Test
	public void metaDataAndSearchByName() throws Exception {
		Browser agent = app.browser();
		agent.signIn("actAgent", "Act-pass-1");
		String workItemId = newWorkItem(agent, "Quentin Searchable");
		// The meta data must report worklist id 1 and a column definition for entity_name.
		Reply metaReply = agent.get("/WorkItemAction?action=GetWIPMetaData&WorkListType=WorkItemsView&WORKITEMID=" + workItemId);
		assertEquals(metaReply.toString(), 200, metaReply.status);
		JSONObject meta = new JSONObject(metaReply.body);
		assertEquals(1, meta.getInt("worklistId"));
		assertTrue(meta.toString(), meta.getJSONObject("columnMetaData").toString().contains("entity_name"));
		// A second item that does not match the search text shows that the result is filtered and
		// not simply the whole list.
		newWorkItem(agent, "Ursula Other");
		String found = "";
		// Retries up to 20 times, 200 ms apart (about four seconds), until the matching name shows
		// up in the search result.
		for (int tries = 0; tries < 20 && !found.contains("Quentin"); tries++) {
			Thread.sleep(200);
			found = agent.send("POST", "/api/worklists/workitems/views/WorkItemsView?CSRF_TOKEN=" + agent.csrfToken(), "application/json",
					"{\"name\":\"WorkItemsView\",\"rows\":100,\"searchText\":\"Quentin\",\"fields\":[{\"id\":\"id\"},{\"id\":\"entity_name\"}]}"
							.getBytes(StandardCharsets.UTF_8)).body;
		}
		// The match must be present and the non-matching item absent.
		assertTrue(found, found.contains("Quentin Searchable") && !found.contains("Ursula"));
	}
}
