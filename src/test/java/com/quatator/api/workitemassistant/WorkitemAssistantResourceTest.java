/*
 * Drives the work item assistant of the sample transaction through an agent who holds
 * canDeleteWorkItemAssistantAttachedFile, plus a clerk without it, created in the document test.
 * Each test opens fresh work items with newWorkItem. Notes change through the comments REST paths
 * and documents through a multipart FrontServlet post. section reads the results back by parsing
 * the assistant data of one work item. Changes carry the browser's CSRF token through query.
 * Outcomes are checked both by the envelope status (0 on success) and by reading the data again,
 * so a refused change is shown to have left nothing behind.
 */
package com.quatator.api.workitemassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The work item assistant of the sample transaction: notes (comments) and documents (file
 * attachments) of a work item, as its panel reads and changes them through /api/workitemassistants
 * and the FrontServlet's WorkItemAssistant action.
 */
public class WorkitemAssistantResourceTest {

	/**
	 * The work item id is appended straight after WORKITEMID=.
	 */
	private static final String DATA = "/api/workitemassistants/data/?transaction_id=sample&WORKITEMID=";

	private static WebAppTestSupport app;
	private static WebAppTestSupport.Browser agent;

	@BeforeClass
	public static void start() throws Exception {
		app = WebAppTestSupport.get();
		app.createUser("wiaAgent", "wia-Pw1", "canDeleteWorkItemAssistantAttachedFile");
		agent = app.browser();
		agent.signIn("wiaAgent", "wia-Pw1");
	}

	/**
	 * Displaying the applicant page with FIRST_TIME=true answers with a redirect whose location
	 * carries WORKITEMID. String.valueOf turns a missing location into "null", so the assertion
	 * fails rather than throwing. Following the redirect leaves the browser on the page, which is
	 * where its CSRF token comes from.
	 */
	static int newWorkItem(WebAppTestSupport.Browser browser) throws Exception {
		WebAppTestSupport.Reply reply = browser.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&FIRST_TIME=true");
		Matcher id = Pattern.compile("WORKITEMID=(\\d+)").matcher(String.valueOf(reply.location));
		assertTrue(reply.toString(), id.find());
		browser.follow(reply);
		return Integer.parseInt(id.group(1));
	}

	/**
	 * kind names the array (comments or fileattachments) and id names the section in it (notes or
	 * documents). An absent id fails the test, listing the array.
	 */
	private static JSONObject section(WebAppTestSupport.Browser browser, int workItemId, String kind, String id) throws Exception {
		WebAppTestSupport.Reply reply = browser.get(DATA + workItemId);
		assertEquals(reply.toString(), 200, reply.status);
		JSONArray sections = new JSONObject(reply.body).getJSONObject("response").getJSONObject("results")
				.getJSONObject("workItemAssistant").getJSONArray(kind);
		for (int ix = 0; ix < sections.length(); ix++) {
			if (id.equals(sections.getJSONObject(ix).getString("id"))) {
				return sections.getJSONObject(ix);
			}
		}
		throw new AssertionError(id + " not in " + sections);
	}

	/**
	 * Reads the envelope's numeric status; the tests expect 0 for success and 8 for an oversized
	 * file.
	 */
	private static int status(WebAppTestSupport.Reply reply) {
		return new JSONObject(reply.body).getJSONObject("response").getInt("status");
	}

	/**
	 * query must start with ?; the token is URL-encoded because it goes into a query string.
	 */
	private static String query(WebAppTestSupport.Browser browser, String query) throws Exception {
		return query + "&transaction_id=sample&CSRF_TOKEN=" + URLEncoder.encode(browser.csrfToken(), "UTF-8");
	}

	@Test
	public void noteIsAddedShownAndDeletedOnlyThroughItsWorkItem() throws Exception {
		int workItemId = newWorkItem(agent);
		int otherWorkItemId = newWorkItem(agent);
		String comments = "/api/workitemassistants/pages/applicant/sections/notes/comments";
		WebAppTestSupport.Reply reply = agent.post(comments + "/contents?transaction_id=sample&WORKITEMID=" + workItemId, "commentText", "Called the applicant");
		assertEquals(reply.toString(), 0, status(reply));

		JSONObject note = section(agent, workItemId, "comments", "notes").getJSONArray("entries").getJSONObject(0);
		assertEquals("Called the applicant", note.getString("comment"));
		assertEquals("wiaAgent", note.getString("enteredBy"));
		// A section without notes has no entries key at all, rather than an empty array.
		assertFalse(section(agent, otherWorkItemId, "comments", "notes").has("entries"));

		// a note is deleted only through the work item it belongs to
		reply = agent.send("DELETE", comments + query(agent, "?WORKITEMID=" + otherWorkItemId + "&commentId=" + note.getString("id")), null, null);
		assertEquals(reply.toString(), 500, reply.status);
		assertTrue(section(agent, workItemId, "comments", "notes").has("entries"));

		reply = agent.send("DELETE", comments + query(agent, "?WORKITEMID=" + workItemId + "&commentId=" + note.getString("id")), null, null);
		assertEquals(reply.toString(), 0, status(reply));
		assertFalse(section(agent, workItemId, "comments", "notes").has("entries"));

		// a section the assistant does not have takes no note
		reply = agent.post("/api/workitemassistants/pages/applicant/sections/other/comments/contents?transaction_id=sample&WORKITEMID=" + workItemId,
				"commentText", "Lost");
		// The refusal uses the generic work item access message, not a message about the unknown
		// section.
		assertEquals(reply.toString(), 500, reply.status);
		assertTrue(reply.toString(), reply.body.contains("You may not access this work item."));
		assertFalse(section(agent, workItemId, "comments", "notes").has("entries"));
	}

	@Test
	public void noteOfSeveralLinesKeepsItsLineBreaks() throws Exception {
		int workItemId = newWorkItem(agent);
		WebAppTestSupport.Reply reply = agent.post("/api/workitemassistants/pages/applicant/sections/notes/comments/contents?transaction_id=sample&WORKITEMID="
				+ workItemId, "commentText", "Called the applicant\nNo answer");
		assertEquals(reply.toString(), 0, status(reply));

		JSONObject note = section(agent, workItemId, "comments", "notes").getJSONArray("entries").getJSONObject(0);
		assertEquals("Called the applicant\nNo answer", note.getString("comment"));
	}

	/**
	 * Builds the multipart/form-data body by hand: each name/value pair in fields becomes a form
	 * field, and FILE carries the bytes. The content is written as raw bytes, not through a
	 * String, so binary data is sent unchanged. Here the CSRF token travels as a form field, not
	 * in the query.
	 */
	private static WebAppTestSupport.Reply attach(WebAppTestSupport.Browser browser, int workItemId, String fileName, String contentType, String fileType,
			byte[] content) throws Exception {
		String boundary = "AssistantBoundary";
		StringBuilder head = new StringBuilder();
		String[] fields = { "TRANSACTION_NAME", "sample", "PAGE_NAME", "applicant", "METHOD", "Process", "NEXT", "WorkItemAssistant",
				"ACTION", "FileAttachmentAdd", "WORKITEMID", String.valueOf(workItemId), "SECTION", "documents", "FILE_TYPE", fileType,
				"CSRF_TOKEN", browser.csrfToken() };
		for (int ix = 0; ix < fields.length; ix += 2) {
			head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[ix]).append("\"\r\n\r\n")
					.append(fields[ix + 1]).append("\r\n");
		}
		head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"FILE\"; filename=\"").append(fileName)
				.append("\"\r\nContent-Type: ").append(contentType).append("\r\n\r\n");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(head.toString().getBytes(StandardCharsets.UTF_8));
		body.write(content);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return browser.send("POST", "/FrontServlet", "multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	@Test
	public void documentIsAttachedTypedRenamedAndDeletedWithPermission() throws Exception {
		int workItemId = newWorkItem(agent);
		// the icon type comes from the content type; for images and tiffs the file name tells jpg from jpeg, tif from tiff
		String[][] files = { { "scan.JPG", "image/jpeg", "jpg" }, { "fax.tif", "image/x-tiff", "tif" }, { "notes.bin", "application/x-data", "other" } };
		for (String[] file : files) {
			WebAppTestSupport.Reply reply = attach(agent, workItemId, file[0], file[1], "PHOTO", ("content of " + file[0]).getBytes(StandardCharsets.UTF_8));
			assertEquals(reply.toString(), 0, status(reply));
		}
		// a file above max_file_attachment_size (10240000 bytes unless set) is refused (status FILE_SIZE_ISSUE)
		WebAppTestSupport.Reply refused = attach(agent, workItemId, "huge.pdf", "application/pdf", "PHOTO", new byte[10240001]);
		assertEquals(refused.toString(), 8, status(refused));
		JSONArray entries = section(agent, workItemId, "fileattachments", "documents").getJSONArray("entries");
		assertEquals(files.length, entries.length());
		JSONObject scan = null;
		// Entries are matched by fileName, so their order is not relied on. scan ends as the
		// scan.JPG entry, or null if it is absent, which then throws at getString.
		for (int ix = 0; ix < entries.length(); ix++) {
			JSONObject entry = entries.getJSONObject(ix);
			for (String[] file : files) {
				if (file[0].equals(entry.getString("fileName"))) {
					assertEquals(file[0], file[2], entry.getString("contentType"));
				}
			}
			// The file type PHOTO sent with every upload is displayed as Photo.
			assertEquals("Photo", entry.getString("fileTypeDisplay"));
			scan = "scan.JPG".equals(entry.getString("fileName")) ? entry : scan;
		}
		String id = scan.getString("id");
		// fileDisplayURL is relative, so a slash is prefixed; the body must be exactly the
		// uploaded bytes.
		assertEquals("content of scan.JPG", agent.get("/" + scan.getString("fileDisplayURL")).body);

		String documents = "/api/workitemassistants/pages/applicant/sections/documents/fileattachments";
		// The rename is a PUT with no body: the attachment's WI_ASSISTANT_ID and the new file_name
		// go in the query.
		WebAppTestSupport.Reply reply = agent.send("PUT", documents + "/filenames" + query(agent, "?WORKITEMID=" + workItemId + "&WI_ASSISTANT_ID=" + id
				+ "&file_name=passport.jpg"), null, null);
		assertEquals(reply.toString(), 0, status(reply));
		assertTrue(section(agent, workItemId, "fileattachments", "documents").toString().contains("\"fileName\":\"passport.jpg\""));

		reply = agent.send("DELETE", documents + query(agent, "?WORKITEMID=" + workItemId + "&WI_ASSISTANT_ID=" + id), null, null);
		assertEquals(reply.toString(), 0, status(reply));
		// The delete removes only that entry: three attached minus one leaves two.
		assertEquals(files.length - 1, section(agent, workItemId, "fileattachments", "documents").getJSONArray("entries").length());

		// without the permission canDeleteWorkItemAssistantAttachedFile a document stays and the delete is refused
		app.createUser("wiaClerk", "wia-Pw2");
		WebAppTestSupport.Browser clerk = app.browser();
		clerk.signIn("wiaClerk", "wia-Pw2");
		int clerkItemId = newWorkItem(clerk);
		// The attach result is not checked; if nothing was stored, getJSONObject(0) on the next
		// line fails.
		attach(clerk, clerkItemId, "scan.png", "image/png", "PHOTO", new byte[1]);
		id = section(clerk, clerkItemId, "fileattachments", "documents").getJSONArray("entries").getJSONObject(0).getString("id");
		reply = clerk.send("DELETE", documents + query(clerk, "?WORKITEMID=" + clerkItemId + "&WI_ASSISTANT_ID=" + id), null, null);
		// A missing permission answers HTTP 403, unlike the 500 for a note addressed through the
		// wrong work item.
		assertEquals(reply.toString(), 403, reply.status);
		assertEquals(1, section(clerk, clerkItemId, "fileattachments", "documents").getJSONArray("entries").length());
	}
}
