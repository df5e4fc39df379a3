package com.quatator.servlets.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;
import com.quatator.audit.core.AuditManager;
import com.quatator.audit.core.events.AuditStatusEvent;
import com.quatator.id.Id;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The activity tracker (/ActivityTracker): the latest events of the work items of the user's
 * groups, newest first; a poll that names the newest event it saw gets nothing new.
 */
public class ActivityTrackerServletTest {

	private static WebAppTestSupport app;
	private static int workItemId;
	private static int agentId;

	@BeforeClass
	public static void start() throws Exception {
		app = WebAppTestSupport.get();
		agentId = app.createUser("trackerAgent", "tracker-Pw1", "canAccessActivityTracker");
		WebAppTestSupport.Browser browser = app.browser();
		browser.signIn("trackerAgent", "tracker-Pw1");
		WebAppTestSupport.Reply reply = browser.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&FIRST_TIME=true");
		Matcher id = Pattern.compile("WORKITEMID=(\\d+)").matcher(String.valueOf(reply.location));
		assertTrue(reply.toString(), id.find());
		workItemId = Integer.parseInt(id.group(1));
		// the work item was referred, as the workflow records it, by the agent of group 1 (agents)
		AuditStatusEvent referred = (AuditStatusEvent) AuditManager.getAuditEventFactory().createEvent("STATUS", null, new Id(workItemId));
		referred.setOldStatus(1);
		referred.setStatus(2);
		referred.setCreatedBy(String.valueOf(agentId));
		referred.setGroupId(new Id(1));
		referred.setGroupName("agents");
		new AuditManager().persist(referred);
	}

	private static WebAppTestSupport.Browser signIn(String loginId, String password) throws Exception {
		WebAppTestSupport.Browser browser = app.browser();
		browser.signIn(loginId, password);
		return browser;
	}

	@Test
	public void showsTheLatestEventsOnceToTheGroup() throws Exception {
		WebAppTestSupport.Browser browser = signIn("trackerAgent", "tracker-Pw1");
		WebAppTestSupport.Reply reply = browser.get("/ActivityTracker");
		String entry = "<li data-workitemid=\"" + workItemId + "\">";
		assertTrue(reply.toString(), reply.body.contains(entry) && reply.body.contains("Status changed from inprogress to refer by trackerAgent Test"));

		// the poll that names the newest event (header LATEST_CREATION_TIME of the last answer) gets none
		long newest;
		try (Connection connection = app.connect();
				PreparedStatement statement = connection.prepareStatement("SELECT MAX(create_time) FROM audit_core WHERE audit_type = 'STATUS'");
				ResultSet rs = statement.executeQuery()) {
			rs.next();
			newest = rs.getTimestamp(1).getTime();
		}
		reply = browser.get("/ActivityTracker?LATEST_CREATION_TIME=" + newest);
		assertEquals(reply.toString(), 200, reply.status);
		assertFalse(reply.toString(), reply.body.contains("<li"));

		// a user of another group does not see the agents' work items
		int brokerId = app.createUser("trackerBroker", "tracker-Pw2", "canAccessActivityTracker");
		app.execute("INSERT INTO security_group (group_id, name, group_type) SELECT MAX(group_id) + 1, 'brokers', 'usergroup' FROM security_group");
		app.execute("UPDATE security_group_member SET group_id = (SELECT group_id FROM security_group WHERE name = 'brokers') WHERE member_id = ? AND group_id = 1",
				brokerId);
		app.execute("UPDATE security_user SET primary_group_id = (SELECT group_id FROM security_group WHERE name = 'brokers') WHERE user_id = ?", brokerId);
		reply = signIn("trackerBroker", "tracker-Pw2").get("/ActivityTracker");
		assertEquals(reply.toString(), 200, reply.status);
		assertFalse(reply.toString(), reply.body.contains(entry));
	}
}
