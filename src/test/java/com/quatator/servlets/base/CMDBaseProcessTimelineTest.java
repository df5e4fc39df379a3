/*
 * Opens one sample work item per class as a signed-in user and keeps the browser and the work item
 * id in static fields that both tests share. timeline posts to FrontServlet with the fixed
 * sample/applicant Process parameters and NEXT=Timeline, followed by the caller's own pairs. One
 * test lists the events and opens the creation event, both by its id and by AUDITID 0. The other
 * persists a status event that carries changed work item data through AuditManager, then finds it
 * in the list and checks its detail page. Because the work item is shared, events persisted by one
 * test also appear in the other's list.
 */
package com.quatator.servlets.base;

import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;
import com.quatator.audit.core.AuditManager;
import com.quatator.audit.core.events.AuditStatusEvent;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.id.Id;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The timeline of a work item (FrontServlet, NEXT=Timeline): the list of its audit events, and an
 * event with the work item's data.
 */
public class CMDBaseProcessTimelineTest {

	private static WebAppTestSupport.Browser browser;
	private static int workItemId;
	private static int agentId;

	@BeforeClass
	public static void start() throws Exception {
		WebAppTestSupport app = WebAppTestSupport.get();
		agentId = app.createUser("timelineAgent", "timeline-Pw1");
		browser = app.browser();
		browser.signIn("timelineAgent", "timeline-Pw1");
		// With FIRST_TIME=true the display creates the work item and redirects; WORKITEMID is read
		// from the location.
		WebAppTestSupport.Reply reply = browser.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&FIRST_TIME=true");
		// String.valueOf turns a missing location into "null", so the assertion fails with the
		// reply shown instead of throwing.
		Matcher id = Pattern.compile("WORKITEMID=(\\d+)").matcher(String.valueOf(reply.location));
		assertTrue(reply.toString(), id.find());
		workItemId = Integer.parseInt(id.group(1));
		// Follows the redirect so the work item's page is loaded in this browser's session before
		// any timeline request.
		browser.follow(reply);
	}

	private static WebAppTestSupport.Reply timeline(String... parameters) throws Exception {
		// The 10 extra slots hold the five common name/value pairs; for example,
		// timeline("AUDITID", "0") builds 12 entries.
		String[] all = new String[parameters.length + 10];
		String[] common = { "TRANSACTION_NAME", "sample", "PAGE_NAME", "applicant", "METHOD", "Process", "NEXT", "Timeline",
				"WORKITEMID", String.valueOf(workItemId) };
		System.arraycopy(common, 0, all, 0, common.length);
		System.arraycopy(parameters, 0, all, common.length, parameters.length);
		return browser.post("/FrontServlet", all);
	}

	@Test
	public void listsTheEventsAndShowsOne() throws Exception {
		WebAppTestSupport.Reply reply = timeline("TIMELINE_ACTION", "listEvent");
		// Captures the audit id in the link labelled "Work item created".
		Matcher event = Pattern.compile("AUDITID=(\\d+)\">Work item created</a>").matcher(reply.body);
		assertTrue(reply.toString(), reply.status == 200 && event.find());

		// AUDITID 0 is the work item's first event
		for (String auditId : new String[] { "0", event.group(1) }) {
			reply = timeline("AUDITID", auditId);
			assertTrue(reply.toString(), reply.body.contains("<h2>Work item created</h2>") && reply.body.contains("timelineAgent Test"));
		}
	}

	@Test
	public void statusEventShowsTheChangeOfStatusAndData() throws Exception {
		// the work item is referred with a changed name, as the workflow records it (its data at that time)
		APDataCollection data;
		DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
		try {
			// Reads the work item's stored data, then closes the connection in the finally block
			// even if reading fails.
			data = new APDOMDBManager(dra.getConnection(true)).get(workItemId);
		} finally {
			dra.closeDatabaseResources(this);
		}
		// The changed name is what the event's detail page must later show as the data recorded at
		// that time.
		data.setFieldValue("Applicant.Name", "Jane Roe");
		// Passing the data lets the event carry this snapshot of the work item.
		AuditStatusEvent referred = (AuditStatusEvent) AuditManager.getAuditEventFactory().createEvent("STATUS", data, new Id(workItemId));
		referred.setOldStatus(1);
		// Status 1 to 2 is expected to appear as INPROGRESS to REFER on both pages.
		referred.setStatus(2);
		referred.setLastPageId("applicant");
		referred.setCreatedBy(String.valueOf(agentId));
		new AuditManager().persist(referred);

		WebAppTestSupport.Reply reply = timeline("TIMELINE_ACTION", "listEvent");
		// Between the link and the status text the list row must hold exactly three tokens without
		// spaces.
		Matcher event = Pattern.compile("AUDITID=(\\d+)\">Status changed</a>\\s*\\S+ \\S+ \\S+ Status changed from INPROGRESS to REFER").matcher(reply.body);
		assertTrue(reply.toString(), event.find());
		reply = timeline("AUDITID", event.group(1));
		// The detail page shows the change with an arrow and the snapshot's Name row as "Jane
		// Roe".
		assertTrue(reply.toString(), reply.body.contains("INPROGRESS &rarr; REFER") && reply.body.contains("<td>Name</td><td>Jane Roe</td>"));
	}
}
