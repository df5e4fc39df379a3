package com.quatator.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;
import com.quatator.WebAppTestSupport.Browser;
import com.quatator.WebAppTestSupport.Reply;
import com.quatator.agencyconnect.SampleImport;
import com.quatator.domXML.APDataCollection;
import com.quatator.xarc.adaptors.DataAdaptorDirectory;
import com.quatator.xarc.dataconverter.DataConverter;
import com.quatator.xarc.evaluate.NodeSelector;
import com.quatator.xarc.evaluate.ResultNode;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.input.SAXBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the sample's applicant page (connectors with XArc rule sets) and the workflow their
 * instructions carry out, as a signed-in user saves the page; the timeline of the work item then.
 */
public class RulesWorkflowJobTest {

	private static final Pattern HIDDEN = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\"[^>]*? value=\"([^\"]*)\"");
	private static WebAppTestSupport app;
	private static Browser browser;

	@BeforeClass
	public static void start() throws Exception {
		app = WebAppTestSupport.get();
		app.createUser("ruleagent", "Rule-pass-1", "canViewWorkItems", "canOpen", "canAccessTimeline");
		browser = app.browser();
		browser.signIn("ruleagent", "Rule-pass-1");
	}

	@Test
	public void errorStopsThePageAndReferralChangesTheStatus() throws Exception {
		Reply page = newWorkItem();
		String workItemId = workItemId(page);
		page = save(page, "applicantName", "Ann Lee", "applicantPhone", "555-CALL");
		assertTrue(page.body, page.body.contains("<li class=\"error\">The phone number may hold only digits"));
		assertEquals("", query("SELECT xmlstring FROM xmlstore WHERE work_item_id = ? AND xmlstring LIKE '%555-CALL%'", workItemId));
		page = save(page, "applicantName", "Ann Lee", "applicantPhone", "555 0100");
		assertFalse(page.body, page.body.contains("class=\"messages\""));
		assertEquals("1", query("SELECT status FROM work_item WHERE work_item_id = ?", workItemId));

		page = save(page, "applicantName", "Ann Lee", "applicantPhone", "+44 20 7946 0000");
		assertTrue(page.body, page.body.contains("<li class=\"warning\">The applicant&#39;s phone number is abroad"));
		assertTrue(page.body, page.body.contains("value=\"+44 20 7946 0000\""));
		assertEquals("2", query("SELECT status FROM work_item WHERE work_item_id = ?", workItemId));
		assertEquals("1 2 applicant", query("SELECT CONCAT(s.old_status, ' ', s.status, ' ', s.last_page_id) FROM audit_core c"
				+ " JOIN audit_status s ON s.audit_id = c.audit_id WHERE c.work_item_id = ? AND c.audit_type = 'STATUS'", workItemId));
		assertEquals("phoneAbroad warning", query("SELECT CONCAT(r.rule_name, ' ', r.severity) FROM audit_core c JOIN audit_rule r"
				+ " ON r.audit_id = c.audit_id WHERE c.work_item_id = ? AND r.rule_name = 'phoneAbroad'", workItemId));
		assertEquals("Referred", listedStatus(workItemId));
		assertEquals("REFER", indexedStatus(workItemId));
	}

	@Test
	public void businessApplicantIsAssignedToTheGroup() throws Exception {
		Reply page = newWorkItem();
		String workItemId = workItemId(page);
		page = save(page, "applicantName", "Lee Inc", "applicantPhone", "555 0100");
		assertTrue(page.body, page.body.contains("<li class=\"info\">A business applicant"));
		assertEquals("-1 1", query("SELECT CONCAT(owner_id, ' ', owner_group_id) FROM work_item WHERE work_item_id = ?", workItemId));
		assertEquals("update Changed ownership from ruleagent Test to agents", query("SELECT CONCAT(m.action_code, ' ', m.description)"
				+ " FROM audit_core c JOIN audit_misc m ON m.audit_id = c.audit_id WHERE c.work_item_id = ?", workItemId));
		assertEquals("[Work item created, Rules applied, Assigned]", timeline(page).keySet().toString());
	}

	@Test
	public void timelineShowsTheEditsAfterTheStatusChange() throws Exception {
		Reply page = save(newWorkItem(), "applicantName", "Ann Lee", "applicantPhone", "+44 20 7946 0000");
		page = save(page, "applicantName", "Ann Smith", "applicantPhone", "555 0100", "DATA_CHANGED", "true");
		assertTrue(page.body, page.body.contains("name = \"DATA_CHANGED\""));
		Map<String, String> events = timeline(page);
		assertEquals("[Work item created, Rules applied, Status changed, Data changed]", events.keySet().toString());
		assertTrue(events.get("Status changed"), events.get("Status changed").contains("Status: INPROGRESS &rarr; REFER"));
		assertTrue(events.get("Data changed"), events.get("Data changed").contains("<td>Name</td><td>Ann Smith</td><td>Ann Lee</td>"));
	}

	/** Imported with and without the agency system named (ClientApp), a work item's timeline events open. */
	@Test
	public void timelineOfAnImportedWorkItemOpens() throws Exception {
		int plain = SampleImport.application(app, "ruleagent", "Rule-pass-1", "TX");
		String answer = SampleImport.post(app, "ruleagent", "Rule-pass-1", "<ACORD><SignonRq><ClientApp><Org>Acme</Org><Name>AMS</Name>"
				+ "<Version>7.1</Version></ClientApp></SignonRq><InsuranceSvcRq><SamplePolicyAddRq><PersPolicy><PolicyNumber>P-100</PolicyNumber>"
				+ "<LOBCd>SAMPLE</LOBCd></PersPolicy><Applicant><Name>Bo Diaz</Name></Applicant></SamplePolicyAddRq></InsuranceSvcRq></ACORD>");
		String named = find(answer, "Upload data saved to database: (\\d+)");
		assertEquals("P-100 Bo Diaz", query("SELECT CONCAT(policy_number, ' ', entity_name) FROM work_item WHERE work_item_id = ?", named));
		String stored = query("SELECT xmlstring FROM xmlstore WHERE work_item_id = ?", named);
		assertTrue(stored, stored.contains("<PersPolicy><PolicyNumber>P-100</PolicyNumber><LOBCd>SAMPLE</LOBCd></PersPolicy>"));
		// the same, signed in on the program, through the import servlet
		newWorkItem();
		String step = "<AgencyConnectConversionStep name='upload'><ConversionProcessDescriptor>import</ConversionProcessDescriptor><ConversionGUID>"
				+ System.nanoTime() + "</ConversionGUID><InputStream>&lt;ACORD>&lt;InsuranceSvcRq>&lt;SamplePolicyAddRq>&lt;PersPolicy>&lt;LOBCd>SAMPLE"
				+ "&lt;/LOBCd>&lt;/PersPolicy>&lt;/SamplePolicyAddRq>&lt;/InsuranceSvcRq>&lt;/ACORD></InputStream></AgencyConnectConversionStep>";
		String servlet = find(browser.send("POST", "/ImportBaseServlet?CSRF_TOKEN=" + browser.csrfToken(), "application/xml",
				step.getBytes(StandardCharsets.UTF_8)).body, "Upload data saved to database: (\\d+)");
		for (String id : new String[] { String.valueOf(plain), named, servlet }) {
			Reply list = browser.get("/FrontServlet?NEXT=Timeline&METHOD=Process&PAGE_NAME=applicant&TRANSACTION_NAME=sample"
					+ "&TIMELINE_ACTION=listEvent&WORKITEMID=" + id + "&CSRF_TOKEN=" + browser.csrfToken());
			Reply created = browser.get(find(list.body, "href=\"([^\"]*)\">Work item created</a>").replace("&amp;", "&"));
			assertTrue(created.body, created.status == 200 && created.body.contains("<p>new_business.upload</p>"));
			assertEquals(created.body, id.equals(named), created.body.contains("Uploaded from Acme AMS 7.1"));
		}
	}

	/** A rule's count over a child whose name begins with the root's name counts from the root, as any other count. */
	@Test
	public void countOfAChildNamedLikeTheRootStartsAtTheRoot() {
		assertEquals("count( /SampleData/SampleDataItems/Item ) ", DataConverter.applyConverter("SampleDataItems/Item", "fn:count", null, "SampleData"));
	}

	/** A where clause's field that is the selected node's own path compares each selected node's value. */
	@Test
	public void whereFieldOfTheSelectedNodeComparesThatNode() throws Exception {
		List<ResultNode> kept = selectNodes("<step><selectNodes xpath='Applicant.Name'><where><operator type='='>"
				+ "<operand><field>Applicant.Name</field></operand><operand><constant>Ann Lee</constant></operand></operator></where>"
				+ "</selectNodes></step>", "<SampleData><Applicant><Name>Ann Lee</Name></Applicant><Applicant><Name>Bo Diaz</Name></Applicant></SampleData>");
		assertEquals(1, kept.size());
		assertEquals("Ann Lee", kept.get(0).getNode().getText());
	}

	/** A rule step keeps the driver whose name equals the applicant's (a variable), for a name with an apostrophe. */
	@Test
	public void variableWithAnApostropheIsComparedAsText() throws Exception {
		assertEquals(1, driversNamedAsTheApplicant("<variableReference>applicant</variableReference>"));
	}

	/** A rule step's SQL takes the applicant's name (a variable) with an apostrophe as its value. */
	@Test
	public void variableWithAnApostropheIsBoundInTheSQL() throws Exception {
		assertEquals(1, driversNamedAsTheApplicant("<sql>SELECT '${applicant}'</sql>"));
	}

	/** Counts the drivers whose name equals the operand, for an applicant and a driver named "Ann O'Brien" beside "Bo Diaz". */
	private static int driversNamedAsTheApplicant(String operand) throws Exception {
		return selectNodes("<step><selectNodes xpath=\"/SampleData/Driver\"><variables><variable name=\"applicant\">"
				+ "<xpath>/SampleData/Applicant/Name</xpath></variable></variables><where><operator type=\"=\"><operand><xpath>/SampleData/Driver/Name"
				+ "</xpath></operand><operand>" + operand + "</operand></operator></where></selectNodes></step>",
				"<SampleData><Applicant><Name>Ann O'Brien</Name></Applicant><Driver><Name>Bo Diaz</Name></Driver><Driver><Name>Ann O'Brien</Name></Driver>"
				+ "</SampleData>").size();
	}

	/** Selects the nodes of a rule step over the data, with the memory and index adaptors a rule run has. */
	private static List<ResultNode> selectNodes(String step, String data) throws Exception {
		DataAdaptorDirectory adaptors = new DataAdaptorDirectory();
		adaptors.addMemoryAdaptor();
		adaptors.addIndexAdaptor();
		SAXBuilder builder = new SAXBuilder();
		return new NodeSelector(builder.build(new StringReader(step)).getRootElement(), "step", adaptors)
				.evaluate(new APDataCollection("SampleData", builder.build(new StringReader(data))));
	}

	/**
	 * Opens the timeline through the page's link, then each event through its link.
	 *
	 * @return the detail page of each event by title (the last of a title)
	 */
	private static Map<String, String> timeline(Reply page) throws Exception {
		Reply list = browser.get("/" + find(page.body, "href=\"([^\"]*)\">Timeline</a>").replace("&amp;", "&"));
		Map<String, String> events = new LinkedHashMap<String, String>();
		for (Matcher event = Pattern.compile("href=\"([^\"]*)\">([^<]*)</a>").matcher(list.body); event.find();) {
			Reply detail = browser.get(event.group(1).replace("&amp;", "&"));
			assertTrue(detail.body, detail.status == 200 && detail.body.contains("<h2>" + event.group(2) + "</h2>"));
			events.put(event.group(2), detail.body);
		}
		return events;
	}

	private static Reply newWorkItem() throws Exception {
		return browser.follow(browser.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&FIRST_TIME=true"));
	}

	private static String workItemId(Reply page) {
		return find(page.body, "name=\"WORKITEMID\" value=\"(\\d+)\"");
	}

	/** Posts the page's form as the browser does: its hidden fields, the fields given, the button Save. */
	private static Reply save(Reply page, String... fields) throws Exception {
		List<String> post = new ArrayList<String>();
		Matcher hidden = HIDDEN.matcher(find(page.body, "(?s)(<form .*?</form>)"));
		while (hidden.find()) {
			if (!hidden.group(1).equals("CSRF_TOKEN")) {
				post.addAll(Arrays.asList(hidden.group(1), hidden.group(2)));
			}
		}
		post.addAll(Arrays.asList(fields));
		post.addAll(Arrays.asList("NEXT", "Save"));
		return browser.follow(browser.post("/FrontServlet", post.toArray(new String[0])));
	}

	/** @return the status shown for the work item by the work list of the home page */
	private static String listedStatus(String workItemId) throws Exception {
		JSONArray items = new JSONObject(browser.get("/WorkItemAction?action=GetRows&WorkListType=WorkItemsView").body).getJSONArray("workItem");
		for (int ix = 0; ix < items.length(); ix++) {
			if (workItemId.equals(items.getJSONObject(ix).getString("id"))) {
				return items.getJSONObject(ix).getJSONArray("status").getString(0);
			}
		}
		return null;
	}

	/** @return the status of the work item in the search index, as the work list page asks the REST API */
	private static String indexedStatus(String workItemId) throws Exception {
		Reply reply = browser.send("POST", "/api/worklists/workitems/views/WorkItemsView?CSRF_TOKEN=" + browser.csrfToken(), "application/json",
				"{\"name\":\"WorkItemsView\",\"rows\":100,\"fields\":[{\"id\":\"id\"},{\"id\":\"status\"}]}".getBytes(StandardCharsets.UTF_8));
		JSONArray rows = new JSONObject(reply.body).getJSONObject("response").getJSONObject("results").getJSONArray("rows");
		for (int ix = 0; ix < rows.length(); ix++) {
			if (workItemId.equals(rows.getJSONObject(ix).optString("id"))) {
				return rows.getJSONObject(ix).getString("status");
			}
		}
		return null;
	}

	/** @return the rows that the query (its parameter: the work item id) selects, their first columns joined by | */
	private static String query(String sql, String workItemId) throws Exception {
		try (Connection connection = app.connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setInt(1, Integer.parseInt(workItemId));
			StringBuilder all = new StringBuilder();
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					all.append(all.length() > 0 ? "|" : "").append(rs.getString(1));
				}
			}
			return all.toString();
		}
	}

	private static String find(String text, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(regex + " in " + text, matcher.find());
		return matcher.group(1);
	}
}
