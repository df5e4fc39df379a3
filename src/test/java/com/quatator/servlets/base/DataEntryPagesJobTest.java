package com.quatator.servlets.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.quatator.servlets.base.SampleProductJobTest.data;
import static com.quatator.servlets.base.SampleProductJobTest.find;
import static com.quatator.servlets.base.SampleProductJobTest.link;
import static com.quatator.servlets.base.SampleProductJobTest.newWorkItem;
import static com.quatator.servlets.base.SampleProductJobTest.post;
import static com.quatator.servlets.base.SampleProductJobTest.submit;

import com.quatator.WebAppTestSupport;
import com.quatator.WebAppTestSupport.Browser;
import com.quatator.WebAppTestSupport.Reply;
import com.quatator.agencyconnect.SampleImport;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.behavior.BehaviorComparator;
import com.quatator.trandef.behavior.BehaviorEntry;
import com.quatator.trandef.behavior.IBehaviorComparator;
import com.quatator.trandef.behavior.TransactionDefinitionBehaviorRepository;
import com.quatator.trandef.behavior.WhereClause;
import com.quatator.trandef.behavior.comparators.BehaviorOperandComparatorFactory;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.trandef.provider.builtin.BehaviorResourceProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data-entry jobs on the sample product, through the pages' own forms and links:
 * read-only display (a work item locked by another user, the roster's View), roster Copy and Recover, Save and Exit.
 */
public class DataEntryPagesJobTest {

	private static final String FRONT = "/FrontServlet";
	private static WebAppTestSupport app;

	@BeforeClass
	public static void start() throws Exception {
		app = WebAppTestSupport.get();
		app.createUser("pages1", "Pages-pass-1", "canOpen", "canViewWorkItems");
		app.createUser("pages2", "Pages-pass-1");
	}

	/** A work item open in one session is shown read-only to another user, whose Save changes nothing. */
	@Test
	public void workItemLockedByAnotherUserIsReadOnly() throws Exception {
		Browser first = signedIn("pages1");
		Reply page = submit(first, newWorkItem(first), "Save", "applicantName", "Ann Lee", "applicantState", "NY");
		String workItemId = find(page.body, "name=\"WORKITEMID\" value=\"(\\d+)\"");

		Browser second = signedIn("pages2");
		Reply locked = second.follow(second.get(FRONT + "?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&WORKITEMID=" + workItemId));
		assertTrue(locked.body, locked.body.contains("Another user is working on this work item") && !locked.body.contains("'AutoSave'"));
		assertTrue(locked.body, locked.body.contains("class=\" read-only\""));
		assertTrue(locked.body, locked.body.matches("(?s).*id=\"applicantName\" value=\"Ann Lee\"[^>]*readonly='readonly'.*"));
		assertTrue(locked.body, locked.body.matches("(?s).*<select name=\"applicantState\" id=\"applicantState\"\\s+disabled='disabled'.*"));
		submit(second, locked, "Save", "applicantName", "Bo");
		assertTrue(data(workItemId), data(workItemId).contains("<Name>Ann Lee</Name>"));
	}

	/**
	 * The sample's behaviour (sampleBehaviors.xml) leaves Phone out for a Texas applicant, and State is a hot field: the
	 * page runs intrapage.js, which posts the page's fields to IntrapageDTRServlet when State changes; the answer sets
	 * Phone's interest level (1 hides it) in the page.
	 */
	@Test
	public void hotFieldRefreshesTheFieldsThatDependOnIt() throws Exception {
		Browser browser = signedIn("pages1");
		Reply page = newWorkItem(browser);
		String workItemId = find(page.body, "name=\"WORKITEMID\" value=\"(\\d+)\"");
		assertTrue(page.body, page.body.contains("<script src=\"dynamicpage/intrapage.js\"") && page.body.contains("data-hot=\"applicantState\""));
		String url = "/" + find(page.body, "data-url=\"([^\"]*)\"");
		assertTrue(refresh(browser, url, workItemId, "TX").matches("(?s).*getField\\(\"applicantPhone\"\\);[^}]*setInterestLevel\\(1\\);.*"));
		String answer = refresh(browser, url, workItemId, "NY");
		assertTrue(answer, answer.matches("(?s).*getField\\(\"applicantPhone\"\\);[^}]*setInterestLevel\\(2\\);.*"));
	}

	/** @return the answer of IntrapageDTRServlet to the request intrapage.js makes when State changes to the value */
	private static String refresh(Browser browser, String url, String workItemId, String state) throws Exception {
		String request = "<intraPageDTRRequest><page compoundKey=\"sample/applicant\"/><workItemId>" + workItemId + "</workItemId>"
				+ "<target>SampleData</target><pageElement uniqueId=\"applicantInfo\" interestLevel=\"2\"/>"
				+ "<fieldElement uniqueId=\"applicantName\" pos=\"0\" interestLevel=\"2\"></fieldElement>"
				+ "<fieldElement uniqueId=\"applicantPhone\" pos=\"1\" interestLevel=\"2\"></fieldElement><fieldElement uniqueId=\"applicantState\""
				+ " pos=\"2\" interestLevel=\"2\" isHot=\"true\" isOrigin=\"true\">" + state + "</fieldElement></intraPageDTRRequest>";
		Reply answer = browser.send("POST", url, "text/xml; charset=UTF-8", request.getBytes("UTF-8"));
		assertEquals(answer.body, 200, answer.status);
		return answer.body;
	}

	/**
	 * Every transaction of the sample registers the behaviours and hot fields of sampleBehaviors.xml under its own key:
	 * a lookup by the key of the sample transaction's entry gives that entry alone, in a map of the caller's own.
	 */
	@Test
	public void behaviourLookupByKeyGivesOnlyItsEntry() throws Exception {
		TransactionDefinitionManager.getTransaction("sample");
		BehaviorResourceProvider provider = TransactionDefinitionManager.getBehaviorResourceProvider();
		ResourceEntityKey key = provider.getBehaviors(ResourceEntityKey.create("*", "*", "sample")).keySet().iterator().next();
		Map<ResourceEntityKey, BehaviorResourceProvider.CompiledBehaviors> behaviors = provider.getBehaviors(key);
		assertEquals(Collections.singleton(key), behaviors.keySet());
		behaviors.clear();
		assertEquals(Collections.singleton(key), provider.getBehaviors(key).keySet());
		Map<ResourceEntityKey, BehaviorResourceProvider.CompiledHotFields> hotFields = provider.getHotFields(key);
		assertEquals(Collections.singleton(key), hotFields.keySet());
		hotFields.clear();
		assertEquals(Collections.singleton(key), provider.getHotFields(key).keySet());
	}

	/**
	 * A behaviour repository searched twice for one key, with two comparators (given, or set on the repository), answers
	 * each search by its own comparator.
	 */
	@Test
	public void behavioursAreMatchedByTheComparatorGiven() throws Exception {
		TransactionDefinitionBehaviorRepository<Integer> repository = new TransactionDefinitionBehaviorRepository<Integer>();
		repository.setBehaviorOperandComparatorFactory(new BehaviorOperandComparatorFactory());
		CompoundKey key = new CompoundKey("sample/applicant/applicantInfo/applicantPhone", "/");
		repository.addBehavior(key, WhereClause.NONE, Integer.valueOf(1));
		IBehaviorComparator matchingNothing = new BehaviorComparator() {
			private static final long serialVersionUID = 1L;

			@Override
			public int compare(BehaviorEntry<?> behaviorEntry, CompoundKey evalKey) {
				return 1;
			}
		};
		assertEquals(1, repository.findAllMatchingEntries(key, null, null).length);
		assertEquals(0, repository.findAllMatchingEntries(key, null, matchingNothing).length);
		repository.setComparator(matchingNothing);
		assertEquals(0, repository.findAllMatchingEntries(key, null).length);
	}

	/** View shows a roster row that cannot be changed; Copy opens the form filled with the row, saved as a new row. */
	@Test
	public void rosterRowIsViewedAndCopied() throws Exception {
		Browser browser = signedIn("pages1");
		String workItemId = find(newWorkItem(browser).body, "name=\"WORKITEMID\" value=\"(\\d+)\"");
		Reply page = browser.get(FRONT + "?TRANSACTION_NAME=sample&PAGE_NAME=vehicles&METHOD=Display&WORKITEMID=" + workItemId);
		page = submit(browser, page, "Add", "vehicleMake", "Volvo", "vehicleYear", "2010");

		Reply view = browser.get(link(page, "Volvo", "View"));
		assertTrue(view.body, view.body.matches("(?s).*id=\"vehicleMake\" value=\"Volvo\"[^>]*readonly='readonly'.*"));

		Reply copy = browser.get(link(page, "Volvo", "Copy"));
		assertTrue(copy.body, copy.body.contains("value=\"Volvo\"") && copy.body.contains("value=\"2010\""));
		page = submit(browser, copy, "Save", "vehicleMake", "Volvo", "vehicleYear", "2012");
		assertEquals("<SampleData><Vehicle><Make>Volvo</Make><Year>2010</Year></Vehicle><Vehicle><Make>Volvo</Make><Year>2012</Year></Vehicle></SampleData>",
				data(workItemId).replaceAll("<Vehicle [^>]*>", "<Vehicle>"));
	}

	/**
	 * The sample transaction keeps original values (its schema declares ModInfo): an imported work item shows each
	 * vehicle once; a vehicle deleted since the import stays on the roster with only Recover, which restores it.
	 */
	@Test
	public void deletedImportedVehicleIsRecovered() throws Exception {
		Browser browser = signedIn("pages1");
		int workItemId = SampleImport.application(app, "pages1", "Pages-pass-1", "NY");
		Reply page = browser.get(FRONT + "?TRANSACTION_NAME=sample&PAGE_NAME=vehicles&METHOD=Display&WORKITEMID=" + workItemId);
		assertFalse(page.body, page.body.matches("(?s).*<td>Audi</td>.*<td>Audi</td>.*"));

		page = browser.follow(browser.get(link(page, "Audi", "Delete")));
		String row = find(page.body, "(?s)(<tr [^>]*><td>Audi</td>.*?</tr>)");
		assertTrue(row, row.contains("was-deleted") && row.contains(">Recover</a>") && !row.contains(">Edit</a>"));
		assertFalse(data("" + workItemId).contains("Audi"));

		page = browser.follow(browser.get(link(page, "Audi", "Recover")));
		assertTrue(find(page.body, "(?s)(<td>Audi</td>.*?</tr>)").contains(">Edit</a>"));
		assertTrue(data("" + workItemId), data("" + workItemId).matches(".*<Vehicle id=\"2\"[^>]*><Make>Audi</Make></Vehicle>.*"));
	}

	/**
	 * A quote from the menu: its summary is a page of type "page" (CMDBaseDisplayPage, CMDBaseProcessPage); Convert to
	 * Application turns the work item into the related application, opened with the quote's values. A quote never saved
	 * converts too, with its stored values (none yet).
	 */
	@Test
	public void quoteIsConvertedToApplication() throws Exception {
		Browser browser = signedIn("pages1");
		Reply home = browser.follow(browser.get("/DisplayWorkInProgress"));
		String newQuote = "/" + find(home.body, "<a href=\"([^\"]*)\"[^>]*>New sample quote</a>").replace("&amp;", "&");
		Reply quote = browser.follow(browser.get(newQuote));
		String workItemId = find(quote.body, "name=\"WORKITEMID\" value=\"(\\d+)\"");
		Reply summary = submit(browser, quote, "Continue", "applicantName", "Dee", "applicantState", "TX");
		assertTrue(summary.body, summary.body.contains("<h1>Quote summary</h1>")
				&& summary.body.matches("(?s).*id=\"summaryState\" value=\"TX\"[^>]*readonly='readonly'.*"));
		summary = submit(browser, summary, "Save");
		assertTrue(summary.body, summary.body.contains("<h1>Quote summary</h1>"));

		Reply application = submit(browser, summary, "ConvertToApplication");
		assertTrue(application.body, application.body.contains("<h1>Applicant</h1>") && application.body.contains("name=\"TRANSACTION_NAME\" value=\"sample\"")
				&& application.body.contains("value=\"Dee\"") && application.body.contains("<option value=\"TX\" selected"));
		assertEquals("<Applicant><Name>Dee</Name><State>TX</State></Applicant>", data(workItemId).replaceAll("(?s).*(<Applicant>.*</Applicant>).*", "$1"));

		Reply unsaved = browser.follow(browser.get(newQuote));
		application = submit(browser, unsaved, "ConvertToApplication", "applicantName", "Eve");
		assertTrue(application.body, application.body.contains("<h1>Applicant</h1>") && application.body.contains("id=\"applicantName\" value=\"\""));
		try (Connection connection = app.connect();
				PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM work_item WHERE transaction_id = 'sample' AND work_item_id IN (?, ?)")) {
			statement.setInt(1, Integer.parseInt(workItemId));
			statement.setInt(2, Integer.parseInt(find(unsaved.body, "name=\"WORKITEMID\" value=\"(\\d+)\"")));
			try (ResultSet rs = statement.executeQuery()) {
				assertTrue(rs.next());
				assertEquals(2, rs.getInt(1));
			}
		}
	}

	/**
	 * The page autosaves (its script posts the form with NEXT=AutoSave); reopened from the work list, the work item
	 * shows the autosaved values, which are not yet saved. Save and Exit and AutoSaveExit lead to the home page.
	 */
	@Test
	public void autosavedValuesComeBackAndExitLeadsHome() throws Exception {
		Browser browser = signedIn("pages1");
		Reply page = submit(browser, newWorkItem(browser), "Save", "applicantName", "Ann Lee");
		String workItemId = find(page.body, "name=\"WORKITEMID\" value=\"(\\d+)\"");
		assertTrue(page.body, page.body.contains("data.set('NEXT', 'AutoSave');") && page.body.contains("data.set('ISAUTOSAVE', '1');"));
		Reply autosaved = post(browser, page, "Save", "AutoSave", "ISAUTOSAVE", "1", "applicantName", "Typed");
		assertTrue(autosaved.body, autosaved.status == 200 && autosaved.body.matches("\\d.*\\d.*"));

		String open = find(browser.get("/DisplayWorkInProgress").body, "data-open=\"([^\"]*)\"").replace("&amp;", "&");
		Reply reopened = browser.follow(browser.get("/" + open + "&WORKITEMID=" + workItemId));
		assertTrue(reopened.body, reopened.body.contains("{\"uniqueId\":\"applicantName\",\"value\":\"Typed\"}")
				&& reopened.body.contains("The values autosaved at "));
		assertTrue(data(workItemId), data(workItemId).contains("<Name>Ann Lee</Name>"));

		Reply home = browser.follow(post(browser, reopened, "Save", "AutoSaveExit", "applicantName", "Typed"));
		assertTrue(home.body, home.body.contains("<h1>Work in progress</h1>"));
		home = submit(browser, newWorkItem(browser), "Save and Exit", "applicantName", "Cy");
		assertTrue(home.body, home.body.contains("<h1>Work in progress</h1>"));
	}

	static Browser signedIn(String login) throws Exception {
		Browser browser = app.browser();
		browser.signIn(login, "Pages-pass-1");
		return browser;
	}
}
