package com.quatator.agencyconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quatator.WebAppTestSupport;
import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.data.DataManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.id.Id;
import com.quatator.pagebuilder.Page;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.trandef.validation.TransactionValidationManager;
import com.quatator.trandef.validation.TransactionValidationReport;
import com.quatator.trandef.validation.ValidationResult;
import com.quatator.trandef.validation.ValidationResults;
import com.quatator.webshared.ControlData;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jdom2.input.SAXBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An agency system posts an ACORD document to api/uploadwriter (the upload writer named by the
 * sample product is ImportBaseProcessor): the policy element becomes the data of a new work item
 * of the transaction named for its line of business, with the values the transaction refuses removed.
 */
public class ImportBaseProcessorTest {

	private static WebAppTestSupport app;

	@BeforeClass
	public static void start() throws Exception {
		app = WebAppTestSupport.get();
		app.createUser("importer", "import-Pw1");
	}

	@Test
	public void acordDocumentBecomesWorkItem() throws Exception {
		String answer = SampleImport.post(app, "importer", "import-Pw1", "<ACORD><InsuranceSvcRq><SamplePolicyAddRq><LOBCd>SAMPLE</LOBCd>"
				+ "<Applicant><Name>Ann Lee</Name><State>OH</State></Applicant><Vehicle><Make>Ford</Make></Vehicle>"
				+ "<Vehicle><Make>Audi</Make></Vehicle></SamplePolicyAddRq></InsuranceSvcRq></ACORD>");
		assertTrue(answer, answer.startsWith("200 ") && answer.contains("Upload data saved to database: "));
		// OH is not one of the options of Applicant.State: data correction removes it and says so
		assertTrue(answer, answer.contains("CORRECTION_DATA_REMOVED"));
		int workItemId = Integer.parseInt(answer.replaceAll("(?s).*Upload data saved to database: (\\d+).*", "$1"));

		try (Connection connection = app.connect();
				PreparedStatement statement = connection.prepareStatement("SELECT xmlstring FROM xmlstore WHERE work_item_id = ?")) {
			statement.setInt(1, workItemId);
			try (ResultSet rs = statement.executeQuery()) {
				assertTrue(rs.next());
				String xml = rs.getString(1);
				assertTrue(xml, xml.startsWith("<SamplePolicyAddRq>") && xml.contains("<Name>Ann Lee</Name>")
						&& xml.contains("<Make>Ford</Make>") && xml.contains("<Make>Audi</Make>"));
				assertFalse(xml, xml.contains("OH"));
			}
		}
		try (Connection connection = app.connect();
				PreparedStatement statement = connection.prepareStatement("SELECT transaction_id FROM work_item WHERE work_item_id = ?")) {
			statement.setInt(1, workItemId);
			try (ResultSet rs = statement.executeQuery()) {
				assertTrue(rs.next());
				assertEquals("sample", rs.getString(1));
			}
		}
	}

	@Test
	public void documentWithoutPolicyIsRefusedAndStoresNothing() throws Exception {
		int before = count();
		String answer = SampleImport.post(app, "importer", "import-Pw1",
				"<ACORD><InsuranceSvcRq><SampleQuoteRq><LOBCd>SAMPLE</LOBCd></SampleQuoteRq></InsuranceSvcRq></ACORD>");
		assertTrue(answer, answer.startsWith("500 ") && answer.contains("unable to find a *Policy* named child"));
		answer = SampleImport.post(app, "importer", "import-Pw1", "<ACORD><SignonRq/></ACORD>");
		assertTrue(answer, answer.startsWith("500 ") && answer.contains("neither an InsuranceSvcRq or InsuranceSvcRs"));
		assertEquals(before, count());
	}

	/**
	 * Validation with a data manager that has no current page, as the import makes it (createDataManager), and no page
	 * to validate (as an optimizer may find): the report is clean.
	 */
	@Test
	public void noPageIsValidatedWithoutACurrentPage() throws Exception {
		APDataCollection data = new APDataCollection("SampleData", new SAXBuilder().build(new StringReader(
				"<SampleData><Applicant><Name>Ann Lee</Name><State>OH</State></Applicant></SampleData>")));
		ControlData controlData = new ControlData();
		controlData.put("DEFAULT_DATA_COLLECTION", data.getName());
		DataManager dataManager = new DataManager(null, controlData, null, null);
		dataManager.getDataCollectionProcessor().setAPDataCollection(data);
		TransactionValidationReport report = new TransactionValidationManager(dataManager, data).create(new Id(1),
				TransactionDefinitionManager.getTransaction("sample"), new Page[0], TransactionValidationReport.CreationMode.FROM_DYNAMIC_EXECUTION,
				false, null, null);
		assertTrue(report.toString(), report.isClean());
	}

	/**
	 * Results for one field, as data correction compares its validation runs: one without a rule id (or text) comes before
	 * those with one (rules R1 and R2) and equals neither, so the order holds for all three.
	 */
	@Test
	public void resultWithoutRuleIdIsOrderedBeforeThoseWithOne() {
		CompoundKey key = new CompoundKey("sample/applicant/applicantInfo/applicantState", "/");
		int category = ValidationResult.VALIDATION_CATEGORY_ENTITY_PRESENT_BUT_INCORRECT;
		ValidationResult none = new ValidationResults(null).addResult(key, category, "", "");
		ValidationResult r1 = new ValidationResults(null).addResult(key, category, "", "R1");
		ValidationResult r2 = new ValidationResults(null).addResult(key, category, "", "R2");
		assertTrue(none.compareTo(r1) < 0 && none.compareTo(r2) < 0 && r1.compareTo(r2) < 0);
		assertFalse(none.equals(r1));
		// the same for the message text
		assertTrue(r1.compareTo(new ValidationResults(null).addResult(key, category, "Wrong", "R1")) < 0);
	}

	/** An answer whose custom data is not well-formed XML cannot be built, rather than going out without it. */
	@Test
	public void answerWithCustomDataThatIsNotXmlIsNotBuilt() {
		AgencyConnectConversionStepData answer = new AgencyConnectConversionStepData();
		answer.setStepName("upload");
		answer.setCustomData("<CustomData><Agent>Ann Lee</CustomData>");
		try {
			fail(new org.jdom2.output.XMLOutputter().outputString(answer.buildDOM()));
		} catch (IllegalStateException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("Cannot parse XML document"));
		}
	}

	private static int count() throws Exception {
		try (Connection connection = app.connect(); ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM work_item")) {
			rs.next();
			return rs.getInt(1);
		}
	}
}
