package com.quatator.servlets.fileAttachment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;
import com.quatator.fileAttachments.FileAttachmentManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Files attached to a work item on the sample product's attachments page (a roster page of subtype
 * file): the upload is stored in the database and its key in the work item's FileAttachmentInfo,
 * the roster's view link gives the file back, and its delete link removes both.
 */
public class CMDProcessfileAttachmentTest {

	private static final String PAGE = "/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=attachments&WORKITEMID=";
	private static WebAppTestSupport app;

	@BeforeClass
	public static void start() throws Exception {
		app = WebAppTestSupport.get();
		app.createUser("attacher", "attach-Pw1");
	}

	@Test
	public void fileIsStoredGivenBackAndDeleted() throws Exception {
		WebAppTestSupport.Browser browser = app.browser();
		browser.signIn("attacher", "attach-Pw1");
		WebAppTestSupport.Reply reply = browser.follow(browser.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&FIRST_TIME=true"));
		int workItemId = Integer.parseInt(find(reply.body, "name=\"WORKITEMID\" value=\"(\\d+)\""));
		reply = upload(browser, workItemId, "note.txt", "hello file");
		// the Add button brings the attachments page back, with the new file in its roster
		assertTrue(reply.toString(), reply.status == 200 && reply.body.contains("<td>note.txt</td>") && !reply.body.contains("class=\"error\""));

		int fileId;
		try (Connection connection = app.connect();
				PreparedStatement statement = connection.prepareStatement(
						"SELECT file_id, fileName, documentType, contentType, fileImage FROM fileAttachment WHERE work_item_id = ?")) {
			statement.setInt(1, workItemId);
			try (ResultSet rs = statement.executeQuery()) {
				assertTrue(rs.next());
				fileId = rs.getInt(1);
				assertEquals("note.txt", rs.getString(2));
				assertEquals("letter", rs.getString(3));
				assertEquals("text/plain", rs.getString(4));
				assertEquals("hello file", new String(rs.getBytes(5), StandardCharsets.UTF_8));
				assertFalse(rs.next());
			}
		}
		String xml = data(workItemId);
		assertTrue(xml, xml.contains("<AttachmentFilename>note.txt</AttachmentFilename>") && xml.contains("<SystemId>" + fileId + "</SystemId>"));

		// the roster's links, as the page shows them
		String roster = reply.body;
		reply = browser.get(link(roster, "METHOD=DisplayViewFile"));
		assertEquals("hello file", reply.body);
		// the delete command comes back to the page for NEXT=Save only
		reply = browser.follow(browser.get(link(roster, "DELETE=true") + "&NEXT=Save"));
		assertTrue(reply.toString(), reply.body.contains("<h1>Attachments</h1>") && !reply.body.contains("note.txt"));
		assertFalse(data(workItemId).contains("FileAttachmentInfo"));
		try (Connection connection = app.connect();
				PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM fileAttachment WHERE file_id = ?")) {
			statement.setInt(1, fileId);
			try (ResultSet rs = statement.executeQuery()) {
				rs.next();
				assertEquals(0, rs.getInt(1));
			}
		}
	}

	/**
	 * An attachment entry of older data names its file only by file name: its key is found by work
	 * item and file name (CMDProcessfileAttachment.fixOldFileAttachmentAggregates), -1 when none.
	 */
	@Test
	public void olderEntryKeyIsFoundByFileName() throws Exception {
		app.execute("INSERT INTO fileAttachment (file_id, work_item_id, fileName) VALUES (?, ?, ?)", 90001, 90002, "old.txt");
		try (Connection connection = app.connect()) {
			FileAttachmentManager manager = new FileAttachmentManager(connection);
			assertEquals(90001, manager.getFileAttachmentKey(90002, "old.txt"));
			assertEquals(-1, manager.getFileAttachmentKey(90002, "other.txt"));
			assertEquals(-1, manager.getFileAttachmentKey(90003, "old.txt"));
		}
	}

	/** Shows the attachments page and sends its form as the browser does, the Add button pressed. */
	private static WebAppTestSupport.Reply upload(WebAppTestSupport.Browser browser, int workItemId, String fileName, String content) throws Exception {
		String page = browser.get(PAGE + workItemId + "&METHOD=Display").body;
		String fileField = find(page, "<input type=\"file\" name=\"([^\"]+)\"");
		String typeField = find(page, "<input type=\"text\" name=\"([^\"]+)\"");
		String boundary = "----attach" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String[] fields = { "TRANSACTION_NAME", "sample", "PAGE_NAME", "attachments", "METHOD", "Process", "WORKITEMID",
				String.valueOf(workItemId), "CSRF_TOKEN", browser.csrfToken(), typeField, "letter", "NEXT", "Add" };
		for (int ix = 0; ix < fields.length; ix += 2) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[ix] + "\"\r\n\r\n" + fields[ix + 1] + "\r\n")
					.getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: text/plain\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return browser.send("POST", "/FrontServlet", "multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	private static String link(String page, String marker) {
		return "/" + find(page, "href=\"(FrontServlet[^\"]*" + marker + "[^\"]*)\"").replace("&amp;", "&");
	}

	private static String find(String page, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(page);
		assertTrue(page, matcher.find());
		return matcher.group(1);
	}

	private static String data(int workItemId) throws Exception {
		try (Connection connection = app.connect();
				PreparedStatement statement = connection.prepareStatement("SELECT xmlstring FROM xmlstore WHERE work_item_id = ?")) {
			statement.setInt(1, workItemId);
			try (ResultSet rs = statement.executeQuery()) {
				assertTrue(rs.next());
				return rs.getString(1);
			}
		}
	}
}
