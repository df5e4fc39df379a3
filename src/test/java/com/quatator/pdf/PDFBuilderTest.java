/*
 * Drives PDF form generation in two ways. End to end, a signed-in user requests the PDFForm page
 * for an imported sample work item, and the returned bytes are parsed with PDFBox. Directly, a
 * form definition string is compiled through the resource provider and run through DataProcessor
 * against XML data. Setup creates the user and the work item once and shares the signed-in browser
 * across the web tests. The process helper swaps in the test bytes for the sample product's first
 * PDF definition, so the rest of the loading path stays as it is.
 */
package com.quatator.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;
import com.quatator.agencyconnect.SampleImport;
import com.quatator.domXML.APDataCollection;
import com.quatator.pdf.resource.Form;
import com.quatator.pdf.resource.FormField;
import com.quatator.pdf.resource.PDFDefinitionRepository;
import com.quatator.product.ProductDefinitionsManager;
import com.quatator.resource.FileResource;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.jdom2.input.SAXBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The PDF forms of a work item (page PDFForm): the sample product's form definition fills its
 * AcroForm from the work item's data, a repeat row by row, and the fields come out read only.
 */
public class PDFBuilderTest {

	private static WebAppTestSupport app;
	private static WebAppTestSupport.Browser browser;
	/**
	 * Id of the work item imported once in start and read by each web test.
	 */
	private static int workItemId;

	@BeforeClass
	public static void start() throws Exception {
		app = WebAppTestSupport.get();
		app.createUser("pdfagent", "pdf-Pw1");
		// Imports an application for the new user with state NY; the first test expects Ann Lee
		// and New York from it.
		workItemId = SampleImport.application(app, "pdfagent", "pdf-Pw1", "NY");
		browser = app.browser();
		browser.signIn("pdfagent", "pdf-Pw1");
	}

	@Test
	public void workItemFormIsFilledFromItsData() throws Exception {
		WebAppTestSupport.Reply reply = browser.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=PDFForm&METHOD=Display&WORKITEMID=" + workItemId);
		Map<String, String> fields = fields(reply);
		assertEquals("Ann Lee", fields.get("ApplicantName"));
		// a field of the transaction's pages shows the text of its option, not the code
		assertEquals("New York", fields.get("ApplicantState"));
		assertEquals("Ford", fields.get("VehicleMake_A"));
		assertEquals("2019", fields.get("VehicleYear_A"));
		assertEquals("Audi", fields.get("VehicleMake_B"));
		// A field with no value in the work item's data reads back as null from the PDF.
		assertEquals(null, fields.get("VehicleYear_B"));
		// readOnly is not a form field but the flag fields() adds; it is true only when every
		// field is read only.
		assertEquals("true", fields.get("readOnly"));
	}

	@Test
	public void packageNamesItsForms() throws Exception {
		WebAppTestSupport.Reply reply = browser.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=PDFForm&METHOD=Display&PACKAGE=application&WORKITEMID=" + workItemId);
		assertEquals("Ann Lee", fields(reply).get("ApplicantName"));

		// PACKAGE is matched with its case, so Application finds no package here and the reply is
		// not a PDF.
		reply = browser.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=PDFForm&METHOD=Display&PACKAGE=Application&WORKITEMID=" + workItemId);
		assertFalse(reply.toString(), reply.body.startsWith("%PDF"));
	}

	@Test
	public void scheduleInstanceGetsOnlyItsOwnRepeatRows() throws Exception {
		// Two Location elements each hold two Buildings with one Unit apiece, and the schedule
		// takes one instance per Building. Each instance's repeat must see only the Unit under its
		// own Building.
		FormDataMap data = process("<form resourceId='sampleSummary.pdf' name='Units'><schedule name='units' source='Location.Building'>"
				+ "<repeat size='2' source='Location.Building.Unit'><fields><field><eLabel>UnitNo</eLabel><xpath>Location.Building.Unit.No</xpath></field>"
				+ "</fields></repeat></schedule></form>",
				"<Location><Building><Unit><No>A</No></Unit></Building><Building><Unit><No>B</No></Unit></Building></Location>"
				+ "<Location><Building><Unit><No>C</No></Unit></Building><Building><Unit><No>D</No></Unit></Building></Location>");
		List<String> rows = new ArrayList<>();
		// Each schedule instance joins the values of its repeat rows; an instance that picked up
		// other Buildings' units would yield ABCD instead of A.
		for (ScheduleDataMap.DataMap building : data.getScheduleDataMap().get(0).getDataMap()) {
			StringBuilder units = new StringBuilder();
			for (Map<FormField, FieldValue> row : building.getScheduleRepeatFieldDataMap()) {
				units.append(row.values().iterator().next().getValue());
			}
			rows.add(units.toString());
		}
		assertEquals("[A, B, C, D]", rows.toString());
	}

	@Test
	public void overflowCheckBoxGroupGoesToItsOverflow() throws Exception {
		// The check box group sits only inside the overflow, so its value goes to the overflow map
		// named more, and the main field map stays empty.
		FormDataMap data = process("<form resourceId='sampleSummary.pdf' name='Smokers'><overflow resourceId='sampleSummary.pdf' name='more' size='2'>"
				+ "<fields><checkBoxGroup><xpath>Smoker</xpath><checkBox trueValue='Y'><eLabel>SmokerYes</eLabel></checkBox></checkBoxGroup></fields>"
				+ "</overflow></form>", "<Smoker>Y</Smoker>");
		assertEquals(0, data.getFieldDataMap().size());
		assertEquals(1, data.getOverflowFieldDataMap("more").size());
	}

	@Test
	public void scheduleCheckBoxGroupsAreKept() throws Exception {
		// The same group and repeat go into one schedule without a source and one sourced from
		// Location; the first instance of each must keep the check box group in its field map.
		String group = "<fields><checkBoxGroup><xpath>Location.Smoker</xpath><checkBox trueValue='Y'><eLabel>SmokerYes</eLabel></checkBox></checkBoxGroup></fields>"
				+ "<repeat size='2' source='Location'><fields><field><eLabel>Smoker</eLabel><xpath>Location.Smoker</xpath></field></fields></repeat>";
		FormDataMap data = process("<form resourceId='sampleSummary.pdf' name='Smokers'><schedule name='first'>" + group
				+ "</schedule><schedule name='each' source='Location'>" + group + "</schedule></form>", "<Location><Smoker>Y</Smoker></Location>");
		assertEquals(1, data.getScheduleDataMap().get(0).getDataMap().get(0).getFieldDataMap().size());
		assertEquals(1, data.getScheduleDataMap().get(1).getDataMap().get(0).getFieldDataMap().size());
	}

	/** Reads a form as the sample product's PDF definition file is read, and takes its data from the given elements. */
	private static FormDataMap process(String form, String elements) throws Exception {
		// The form is wrapped in a pdfDefinition element with a lob attribute, the shape of a
		// definition file.
		final byte[] definition = ("<pdfDefinition lob='TEST'>" + form + "</pdfDefinition>").getBytes(StandardCharsets.UTF_8);
		Resource sample = ProductDefinitionsManager.get().getArtifacts(ResourceType.PDF_DEFINITION)[0].getResource();
		// A FileResource with the sample's id, version and artifact, whose open returns the test
		// bytes, so the provider compiles this definition in place of the file.
		Resource resource = new FileResource(sample.getResourceId(), ResourceType.PDF_DEFINITION, sample.getVersionNumber(), sample.getArtifactId()) {
			@Override
			public InputStream open() {
				return new ByteArrayInputStream(definition);
			}
		};
		// Loading compiles the definition; the first form of the first compiled entity is the one
		// built from the string.
		PDFDefinitionRepository repository = (PDFDefinitionRepository) ResourceProvider.getResourceProvider(ResourceType.PDF_DEFINITION)
				.load(new Resource[] { resource });
		Form formArtifact = repository.getCompiledEntities().values().iterator().next().getFormArtifacts().getForms().get(0);
		PDFContext context = new PDFContext();
		// The data elements are wrapped in a Data root and set as the ACORD data of the context
		// that DataProcessor reads.
		context.setAcordData(new APDataCollection("Data", new SAXBuilder().build(new StringReader("<Data>" + elements + "</Data>"))));
		return new DataProcessor(context, formArtifact).process();
	}

	private static Map<String, String> fields(WebAppTestSupport.Reply reply) throws Exception {
		// Only a 200 reply whose body starts with the PDF header is parsed; otherwise the reply is
		// shown in the failure.
		assertTrue(reply.toString(), reply.status == 200 && reply.body.startsWith("%PDF"));
		Map<String, String> values = new HashMap<>();
		boolean readOnly = true;
		try (PDDocument document = PDDocument.load(new ByteArrayInputStream(reply.bytes))) {
			List<PDField> fields = document.getDocumentCatalog().getAcroForm().getFields();
			for (PDField field : fields) {
				values.put(field.getFullyQualifiedName(), field.getValue());
				// The flag starts true and is ANDed with each field's flag, so one editable field
				// makes it false; with no fields it stays true.
				readOnly &= field.isReadonly();
			}
		}
		values.put("readOnly", String.valueOf(readOnly));
		return values;
	}
}
