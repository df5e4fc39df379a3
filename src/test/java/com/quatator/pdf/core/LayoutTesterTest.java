package com.quatator.pdf.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The layout tester, run as its command line runs it on a PDF form and a layout definition: each
 * field of the layout is outlined on the form, a field of fixed height is filled with a test text,
 * and the text found in each field's rectangle is written to the extraction file.
 */
public class LayoutTesterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void layoutIsDrawnOnTheFormAndItsFieldsExtracted() throws Exception {
		File layout = folder.newFile("SUMMARY_LAYOUT.xml");
		Files.write(layout.toPath(), ("<layout name='summaryLayout' unitOfMeasure='points' origin='bottom,left'><page pageNum='1' pageHeight='190'>"
				+ "<field name='Remarks' type='2' x='10' y='20' maxWidth='280' height='30' fontType='COURIER'/></page></layout>")
				.getBytes(StandardCharsets.UTF_8));
		File out = new File(folder.getRoot(), "out.pdf");
		File extract = new File(folder.getRoot(), "extract.txt");

		LayoutTester.main(new String[] { "-pdf", "src/main/webapp/products/sample/sampleSummary.pdf", "-pdf_layout", layout.getPath(),
				"-out", out.getPath(), "-extract_data_file", extract.getPath() });

		try (PDDocument document = PDDocument.load(out)) {
			assertEquals(1, document.getNumberOfPages());
		}
		String extracted = new String(Files.readAllBytes(extract.toPath()), StandardCharsets.UTF_8);
		assertTrue(extracted, extracted.startsWith("Remarks Xxxxxxxxx1"));
	}
}
