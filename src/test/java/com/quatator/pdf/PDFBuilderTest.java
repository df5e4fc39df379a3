package com.quatator.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;
import com.quatator.agencyconnect.SampleImport;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The PDF forms of a work item (page PDFForm): the sample product's form definition fills its
 * AcroForm from the work item's data, a repeat row by row, and the fields come out read only.
 */
public class PDFBuilderTest {

	private static WebAppTestSupport app;
	private static WebAppTestSupport.Browser browser;
	private static int workItemId;

	@BeforeClass
	public static void start() throws Exception {
		app = WebAppTestSupport.get();
		app.createUser("pdfagent", "pdf-Pw1");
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
		assertEquals(null, fields.get("VehicleYear_B"));
		assertEquals("true", fields.get("readOnly"));
	}

	@Test
	public void packageNamesItsForms() throws Exception {
		WebAppTestSupport.Reply reply = browser.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=PDFForm&METHOD=Display&PACKAGE=application&WORKITEMID=" + workItemId);
		assertEquals("Ann Lee", fields(reply).get("ApplicantName"));

		reply = browser.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=PDFForm&METHOD=Display&PACKAGE=Application&WORKITEMID=" + workItemId);
		assertFalse(reply.toString(), reply.body.startsWith("%PDF"));
	}

	private static Map<String, String> fields(WebAppTestSupport.Reply reply) throws Exception {
		assertTrue(reply.toString(), reply.status == 200 && reply.body.startsWith("%PDF"));
		Map<String, String> values = new HashMap<>();
		boolean readOnly = true;
		try (PDDocument document = PDDocument.load(new ByteArrayInputStream(reply.bytes))) {
			List<PDField> fields = document.getDocumentCatalog().getAcroForm().getFields();
			for (PDField field : fields) {
				values.put(field.getFullyQualifiedName(), field.getValue());
				readOnly &= field.isReadonly();
			}
		}
		values.put("readOnly", String.valueOf(readOnly));
		return values;
	}
}
