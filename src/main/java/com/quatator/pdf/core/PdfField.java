package com.quatator.pdf.core;

import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.utils.FileStreamHelper;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * This class represents a field that will be associated with a PDF document.
 * 
 */
public class PdfField {

	/* Define static variables      ______________________________________________________________ 
     */
	private static final  Logger LOGGER = LoggingManager.getLogger(PdfField.class.getPackage().getName());
	
	/** Vertical margin subtracted from the position of the first printed line */
	public static final float Y_MARGIN = -1f;
	
	/** Returns the height of the font - 105% of the bounding box height */
    public static float getNormalFontHeight (
            PDFont font,
            float fontSize
    ) {
        // The bounding box is in thousandths of the font size. A box height of 1000 at size 10
        // gives 10 * 1.05 = 10.5.
        float fontHeight = font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000;
        fontHeight = (fontHeight * fontSize) * 1.05f;
	    return fontHeight;	
	}
	
	/* Define instance variables      ______________________________________________________________ 
     */
    private final FieldDefinition fieldDefinition;

	private final PDPage pdfPage;
	
	private final PDDocument pdf;
	
	private String data;

	/** 
	 * The scale of the transform matrix of the page in relation to the page dimensions.
	 * This value is used to scale both the location and the font size of the printed text.
	 */
	private float transformationMatrixScale = 1;

	/* Constructor.      ______________________________________________________________ 
     */
	public PdfField (
			PDDocument pdDocument
            , PDPage pdfPage
            , FieldDefinition fieldDefinition
	) {
	    pdf = pdDocument;
	    this.pdfPage = pdfPage;
	    this.fieldDefinition = fieldDefinition;
	}

	
	/* Methods      ______________________________________________________________ 
     */

	public void setData(String dataIn) {
	    // Truncation counts characters, including the newlines that later split the lines. Null
	    // input throws here.
	    int maxWidth = fieldDefinition.getMaxWidth();
	    if (dataIn.length() > maxWidth) {
	        data = (dataIn.substring(0,maxWidth));
	    } 
	    else {
	        data = dataIn;
	    }
	}
	
	/** Prints all lines within the defined field */
	protected void print () {

		List<String>lines = getLines();

		// With no lines no content stream is opened and the page is left untouched.
		if (lines.size() > 0) {
			
    		int linesAdded = 0;

    		float fontHeight = fieldDefinition.getFontHeight();
    		
	        // findMediaBox also looks up the inherited page tree, so pages without their own box
	        // still get a height.
	        float pageHeight = pdfPage.findMediaBox().getHeight();
	        
	        // Field positions are measured from the top, so they are flipped to PDF's bottom-up
	        // axis. Subtracting the -1 margin raises the first line by one point. For example, 792
	        // - 100 + 1 = 693.
	        float yPos = pageHeight - fieldDefinition.getYposAs() - Y_MARGIN;
	        float xPos = fieldDefinition.getXposAs();
	        
	        xPos /= getTransformationMatrixScale();

	        PDPageContentStream contentStream = null; 
	        		
    		try {
    			
    			// Appends to the existing page content without compression.
    			contentStream = new PDPageContentStream(pdf, 
    	                pdfPage,
    	                true, 
    	                false);
    			
    			contentStream.setFont(
    			        fieldDefinition.getFont(), 
    			        fieldDefinition.getFontSize() / getTransformationMatrixScale());
    			
    			// Field text is always black; there is no color setting.
    			contentStream.setNonStrokingColor(Color.black);
    			
    			for (String line : lines) {
    				
    				// Each line moves down by a fixed font height, with no check against the
    				// field's height.
    				float y = yPos - (fontHeight * linesAdded);
    				
    				// A new text object per line resets the text matrix, so each move is absolute
    				// from the origin.
    				contentStream.beginText();
    				
    				contentStream.moveTextPositionByAmount(xPos, y / getTransformationMatrixScale());
    				
    				contentStream.drawString(line);

    				contentStream.endText();
    				
    				linesAdded ++;
    			}
    		} 
    		catch (IOException e) {
                LOGGER.log(Level.SEVERE, "addText()", e);
    		} 
    		finally {
    		    FileStreamHelper.safeClose(contentStream);
    		}
		}
	}

	private List<String>getLines() {
		
		List<String>lines = new ArrayList<>();
		
		String theData = data;
		
		if (theData != null && theData.length() > 0 ) {
			
			// Trimming drops leading and trailing blank lines and spaces. Blank lines in between
			// are kept and printed as empty lines.
			theData = theData.trim();
			String[] tokens = theData.split("\n");
			lines.addAll(Arrays.asList(tokens));
		}		
		
		return lines;
	}
	
	/**
	 * Each tenth character is a digit counting the position, so a printed test shows exactly where
	 * truncation falls. It is 200 characters long.
	 */
	static final private String TESTER = "Xxxxxxxxx1xxxxxxxxx2xxxxxxxxx3xxxxxxxxx4xxxxxxxxx5xxxxxxxxx6xxxxxxxxx7xxxxxxxxx8xxxxxxxxx9xxxxxxxxx0xxxxxxxxx1xxxxxxxxx2xxxxxxxxx3xxxxxxxxx4xxxxxxxxx5xxxxxxxxx6xxxxxxxxx7xxxxxxxxx8xxxxxxxxx9xxxxxxxxx0";
	
	public void printLayoutTest(TextRectangle.LayoutControl rectControl) {
	    int maxWidth = fieldDefinition.getMaxWidth();
	    // Capped so substring cannot run past the 200 test characters.
	    if (maxWidth > TESTER.length()) {
	        maxWidth = TESTER.length();
	    }
	    data = TESTER.substring(0, maxWidth);
	    
	    // Use text box if it is defined
        if (fieldDefinition.getMaxHeight() != 0) {
            try {
                PdfBox box = BasePDFDocument.cratePdfBox(pdf, pdfPage, this.fieldDefinition, transformationMatrixScale);
                box.printLayoutTest(rectControl);
                box.flush();
            } catch (APException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        // Else use rectangle
        else {          
            // The "only" setting draws the rectangle without text, and "off" draws text without
            // the rectangle.
            if (!rectControl.equals(TextRectangle.LayoutControl.only)) {
            	print();
            }
            
            if (!rectControl.equals(TextRectangle.LayoutControl.off)) {
				TextRectangle rectangle = fieldDefinition.getRectangle();
				rectangle.setTransformationMatrixScale(getTransformationMatrixScale());
				rectangle.drawRectangle(pdf, pdfPage, Color.GRAY);
            }
        }
	}
	
    /** Set the scale of the transform matrix of the page in relation to the page dimensions  */
	public void setTransformationMatrixScale(float transformationMatrixScale) {
		this.transformationMatrixScale = transformationMatrixScale;
	}

    /** Returns the scale of the transform matrix of the page in relation to the page dimensions  */
	public float getTransformationMatrixScale() {
		return transformationMatrixScale;
	}

	
}
