/*
 * Prints text with PdfCustomField onto a new PDFBox document, then reads back through a text
 * stripper where the first character landed. Each test checks that x position. The three cases are
 * right alignment with a max width and transformed coordinates, plain positioning in points, and a
 * page whose media box comes from the page tree.
 */
package com.quatator.pdf.core;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.pdfbox.util.TextPosition;
import org.junit.Test;

/**
 * A custom field prints its text on a letter page (8.5 by 11 inches, 612 points wide), in Courier
 * 10, where "Total" is 30 points wide.
 */
public class PdfCustomFieldTest {

	@Test
	public void rightAlignedTextInInchesEndsAtThePageEdge() throws Exception {
		try (PDDocument document = new PDDocument()) {
			PDPage page = new PDPage();
			document.addPage(page);
			PdfCustomField field = new PdfCustomField(document, page, PDType1Font.COURIER, 10);
			field.setMaxWidth(20);
			field.setTransformCoordinate(true);
			field.setAlignment(PdfCustomField.ALIGN_RIGHT);
			field.print("Total");
			// Right-aligned text that ends at the 612-point page edge starts at 612 - 30 = 582.
			assertEquals("Total at 582", printed(document));
		}
	}

	@Test
	public void textPositionedWithoutMaxWidthIsPrinted() throws Exception {
		try (PDDocument document = new PDDocument()) {
			PDPage page = new PDPage();
			document.addPage(page);
			PdfCustomField field = new PdfCustomField(document, page, PDType1Font.COURIER, 10);
			// With no max width the text starts at the x it was given, 72 points.
			field.setX(72);
			field.setY(700);
			field.print("Total");
			assertEquals("Total at 72", printed(document));
		}
	}

	@Test
	public void pageInheritingItsMediaBoxIsPrinted() throws Exception {
		try (PDDocument document = new PDDocument()) {
			COSDictionary pageWithoutBox = new COSDictionary();
			pageWithoutBox.setItem(COSName.TYPE, COSName.PAGE);
			PDPage page = new PDPage(pageWithoutBox);
			document.addPage(page);
			// The media box is set only on the page tree root, so the field must find the letter
			// size by inheritance; 582 again shows that it did.
			document.getDocumentCatalog().getPages().getDictionary().setItem(COSName.MEDIA_BOX, PDPage.PAGE_SIZE_LETTER);
			PdfCustomField field = new PdfCustomField(document, page, PDType1Font.COURIER, 10);
			field.setMaxWidth(20);
			field.setAlignment(PdfCustomField.ALIGN_RIGHT);
			field.setY(700);
			field.print("Total");
			assertEquals("Total at 582", printed(document));
		}
	}

	/** The text of the document, and where its first character starts, in whole points. */
	private static String printed(PDDocument document) throws IOException {
		// A one-element array lets the anonymous stripper record the first x; NaN marks it as not
		// yet set.
		final float[] x = { Float.NaN };
		PDFTextStripper stripper = new PDFTextStripper() {
			@Override
			protected void processTextPosition(TextPosition text) {
				if (Float.isNaN(x[0])) {
					x[0] = text.getX();
				}
				// Calling super keeps each character in the stripped text.
				super.processTextPosition(text);
			}
		};
		// Trimmed text plus the rounded x, for example Total at 582.
		return stripper.getText(document).trim() + " at " + Math.round(x[0]);
	}
}
