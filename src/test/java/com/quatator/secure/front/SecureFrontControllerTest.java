/*
 * Two users act on one sample work item. deleter, created with accessCanDelete, opens the sample
 * page, which yields the new item's id. keeper, with no extra permission, tries the delete first.
 * The status is read straight from the database after each attempt. This shows the refused delete
 * leaves the row at 1 and the granted one sets it to 8.
 */
package com.quatator.secure.front;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;
import com.quatator.WebAppTestSupport.Browser;
import com.quatator.WebAppTestSupport.Reply;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * A work item action (WorkItemAction?action=Delete, a soft delete: status 8 DELETE) is applied only by a
 * user whose role holds the permission that security.action_to_permission_map names for it.
 */
public class SecureFrontControllerTest {

	@Test
	public void deleteNeedsThePermissionOfTheAction() throws Exception {
		WebAppTestSupport app = WebAppTestSupport.get();
		app.createUser("deleter", "Delete-pass-1", "accessCanDelete");
		app.createUser("keeper", "Keeper-pass-1");
		Browser deleter = app.browser();
		deleter.signIn("deleter", "Delete-pass-1");
		Reply page = deleter.follow(deleter.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&FIRST_TIME=true"));
		String workItemId = page.body.replaceAll("(?s).*name=\"WORKITEMID\" value=\"(\\d+)\".*", "$1");

		Browser keeper = app.browser();
		keeper.signIn("keeper", "Keeper-pass-1");
		keeper.follow(keeper.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&FIRST_TIME=true"));
		// keeper's attempt must be answered with 403 and must leave the status at 1.
		Reply refused = keeper.post("/WorkItemAction", "action", "Delete", "WORKITEMID", workItemId);
		assertEquals(refused.toString(), 403, refused.status);
		assertEquals(1, status(app, workItemId));

		// The same request from the holder of accessCanDelete succeeds and soft-deletes the row.
		Reply deleted = deleter.post("/WorkItemAction", "action", "Delete", "WORKITEMID", workItemId);
		assertTrue(deleted.toString(), deleted.body.contains("\"outCome\":\"success\""));
		assertEquals(8, status(app, workItemId));
	}

	/**
	 * Reads the status column of the given work item; a missing row makes getInt throw, which
	 * fails the test.
	 */
	private static int status(WebAppTestSupport app, String workItemId) throws Exception {
		try (Connection connection = app.connect();
				PreparedStatement statement = connection.prepareStatement("SELECT status FROM work_item WHERE work_item_id = ?")) {
			statement.setInt(1, Integer.parseInt(workItemId));
			try (ResultSet rs = statement.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}
}
