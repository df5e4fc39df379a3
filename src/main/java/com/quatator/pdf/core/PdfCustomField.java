package com.quatator.pdf.core;

import com.quatator.logging.LoggingManager;
import com.quatator.utils.FileStreamHelper;

import java.awt.Color;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.PDFontSetting;

/**
 * This class deals with one specific field in a PDF.
 * The initiator will provide a pointer to the containing PDF document and a pointer to the field name
 * This class will then interrogate the PDF document to try and find the requested field and will
 * provide convenience method for dealing with that field through the class lifecycle.
 * 
 * Supports underlining of text via the TextUnderline class.
 */
public class PdfCustomField {
    private static final Logger LOGGER = LoggingManager.getLogger(PdfCustomField.class.getPackage().getName());
    
    public static final float TIMES_12_Y_HEIGHT = 0.18f;
    public static final float TIMES_10_Y_HEIGHT = 0.16f;
    public static final float HELVETICA_12_Y_HEIGHT = 0.18f;
    public static final float HELVETICA_10_Y_HEIGHT = 0.16f;
    
    public static final int ALIGN_LEFT = 1;
    public static final int ALIGN_RIGHT = 2;
    public static final int ALIGN_CENTER = 3;
    
    /**
     * The font setting style object
     */
    private PDFontSetting fontSetting = new PDFontSetting();

    /**
     * The font used by this field.
     */
    private PDFont pdfFont;
    
    /**
     * The current X position
     */
    private float xpos = 0f;

    /**
     * The current Y position
     */
    private float ypos = 0f;

    /**
     * This defines the maximum number of characters allowed in this Field. 
     * All output strings should be truncated to this size. There is no limit until one is set.
     */
    private int maxWidth = Integer.MAX_VALUE;

    /**
     * The font color for this PDF field. Defaults to black.
     */
    private Color fontColor = Color.black;

    /**
     * Access to the PDPage object representing the current page in the PDF document
     */
    private PDPage currentPage;

    /**
     * The PDF document.
     */
    private PDDocument pdDocument;

    /**
     * Text alignment defaults to left.
     */
    private int alignment = ALIGN_LEFT;

    /**
     * This is normally the width of the page unless an amount less than the page width
     * is requested for alignment purposes.
     */
    private float rightXPos = 0f;
    
    /** 
     * The scale of the transform matrix of the page in relation to the page dimensions 
     */
    private float transformationMatrixScale = 1;
    
    /** Controls default conversion of coordinate system */
    private boolean transformCoordinate = false;
    
    /** Defines the Unit of Measure */
    private UnitOfMeasure unitOfMeasure = UnitOfMeasure.INCHES;
    
    /** Defines current page dimensions */
    private float pageHeight;
    
    /** Will add underline when <b>true</b> */
    private boolean underline;
    
    /** Defines number of points for underline thickness */
    private int underlineThickness = 1;
    
    /** Defines how many points below supplied text ypos underline is rendered */
    private int pointsBelowTextToStartUnderline = -1;

    /**
     * Creates a new field that points to the current page of the supplied pdfDocument,
     * using Courier at size 10. The text location defaults to 0,0.
     * 
     * @param pdfDocument		A pointer to the current PDF document being edited.
     */
    public PdfCustomField (PdfDocument pdfDocument) {
        // Starts with Courier at size 10. The three layout-page values below then replace the
        // defaults that the base constructor leaves in place (scale 1, inches, height 0).
        this(
                pdfDocument.getPDF(), 
                pdfDocument.getPDFPage(), 
                PDType1Font.COURIER,
                10
        );
        
        // These are copied once from the current layout page. setCurrentPdfPage later refreshes
        // the scale and page height but never the unit of measure.
        transformationMatrixScale = pdfDocument.getCurrentLayoutPage().getTransformationMatrixScale();
        unitOfMeasure             = pdfDocument.getCurrentLayoutPage().getUnitOfMeasure();
        pageHeight                = pdfDocument.getCurrentLayoutPage().getPageHeight();
    }
    
    /**
     * Creates a new field that points to the current page of the supplied pdfDocument,
     * using the named font at the given size. The text location defaults to 0,0.
     * 
     * @param pdfDocument       A pointer to the current PDF document being edited.
     * @param fontName          The name of the font in the font file
     * @param fontSize          The font size
     */
    public PdfCustomField (PdfDocument pdfDocument, String fontName, int fontSize) {
    	
        // getFont may return null when neither the name nor its upper-case form is known. A null
        // fontName throws at toUpperCase.
        this(
                pdfDocument.getPDF(), 
                pdfDocument.getPDFPage(), 
                getFont(fontName),
                fontSize
        );
    	
        transformationMatrixScale = pdfDocument.getCurrentLayoutPage().getTransformationMatrixScale();
        unitOfMeasure             = pdfDocument.getCurrentLayoutPage().getUnitOfMeasure();
        pageHeight                = pdfDocument.getCurrentLayoutPage().getPageHeight();
    }
    
    /**
     * Creates a new field that points to the supplied document and page,
     * using the given font and size. The text location defaults to 0,0.
     */
    public PdfCustomField (
    		PDDocument pdDocument,
    		PDPage currentPage,
    		PDFont pdfFont,
            int fontSize
    ) {
        super();

        this.pdDocument = pdDocument;
        this.currentPage = currentPage;
        this.pdfFont = pdfFont;
        
        // print reads the font and size from fontSetting, not from pdfFont, so the two must be
        // kept in step.
        fontSetting.setFont(pdfFont);
        fontSetting.setFontSize(fontSize);
    }

    /** Looks up the font by name, falling back to the upper case name. */
    private static PDFont getFont(String fontName) {
        // Retries with the upper-case name, so "courier" can match a font registered as "COURIER".
        PDFont font = Fonts.getFont(fontName);
        if (font == null) {
            font = Fonts.getFont(fontName.toUpperCase());
        }
        return font;
    }

    /**
     * This will reset the page pointer to point to the page from the pdfDocument
     * @param pdfDocument
     */
    public void setCurrentPdfPage (PdfDocument pdfDocument) {
        // Only the page, scale and height change. Position, font and unitOfMeasure are kept.
        currentPage = pdfDocument.getPDFPage();
        transformationMatrixScale = pdfDocument.getCurrentLayoutPage().getTransformationMatrixScale(); 
        pageHeight = pdfDocument.getCurrentLayoutPage().getPageHeight();
    }

    /**
     * This method will set the class variables (xpos, ypos and MaxWidth) to the values stored
     * in the PDFieldDefinition instance stored in the PDF document. 
     * @param pdfDocument		pointer to the PdfDocument for the current page
     * @param fieldName			the name of the field that will point to the field definition data
     * 							in the PdfDocument instance.
     */
    public void getInitialCoordinates (
    		PdfDocument pdfDocument,
    		String fieldName
    ) {
    	
    	// A name with no definition on the current layout page gives null here and fails on the
    	// next line.
    	FieldDefinition fieldDef = pdfDocument.getCurrentLayoutPage().getFieldDefinition(fieldName);
    	xpos = fieldDef.getXpos();
    	ypos = fieldDef.getYpos();
    	maxWidth = fieldDef.getMaxWidth();
    }

    public void setFont(String fontName) {
        pdfFont = Fonts.getFont(fontName);
        fontSetting.setFont(pdfFont);
        // Changing the font always resets the size to 10, discarding any size set earlier.
        fontSetting.setFontSize(10f);
    }

    /**
     * Set the font size to be used by the PDField Object
     */
    public void setFontSize (int fontSize) {
        // Re-applies pdfFont, so a different font put in place through setStyle is overwritten.
        fontSetting.setFont(pdfFont);
        fontSetting.setFontSize(fontSize);
    }

    public void setFontAndSize(String fontName, int fontSizeIn) {
        pdfFont = Fonts.getFont(fontName);
        fontSetting.setFont(pdfFont);
        fontSetting.setFontSize(fontSizeIn);
    }

    public void setAlignment (int alignment) {
        this.alignment =  alignment;
    }

    /**
     * Sets the x position for the text
     */
    public void setX (float f) {
        xpos = f;
    }

    /**
     * Sets the y position for the text
     */
    public void setY (float f) {
        ypos = f;
    }

    /**
     * Gets the current x position of the PDField
     */
    public float getX () {
        return xpos;
    }

    /**
     * Gets the current y position of the PDField
     */
    public float getY () {
        return ypos;
    }

    /**
     * Sets the maximum width of the field. This is essentially a truncation limit.
     * The string that is output will never be larger than this size.
     */
    public void setMaxWidth (int maxWidth) {
    	// The count is in characters, not points. Until this or getInitialCoordinates is called
    	// strings are not truncated. A negative value makes print throw on substring.
    	this.maxWidth = maxWidth;
    }

    /**
     * Switches the current PdfField to reference a given page on 
     * a given PDF document.
     * @param pdfDocument
     */
    public void setCurrentPage (PdfDocument pdfDocument) {
        setCurrentPdfPage(pdfDocument);
    }

    /**
     * Sets the font color for this PDF field
     */
    public void setColor (Color color) {
        this.fontColor = color;
    }

    /**
     * Prints the supplied data to the current PDDocument, current page, current x,y and current font at fontSize.
     * out puts the string using the current style settings.
     */
    public void print (String data) { 	
        // Null prints as an empty string, but a content stream is still opened and written.
        if (data == null) {
            data = "";
        }
        String dataString = data;
        if (data.length() > maxWidth) {
            dataString = data.substring(0,maxWidth);
        }
        PDPageContentStream contentStream = null;
		try {
			// Appends to the page's existing content, compressed, instead of replacing it.
			contentStream = new PDPageContentStream(pdDocument, 
	                currentPage,
	                true, 
	                true);
			
			PDFont font = fontSetting.getFont();
			
            // Divided by the scale so the page transform brings the text back to the requested
            // size. For example, size 10 at scale 2 is set as 5. The scale is 1 unless
            // transformCoordinate is true.
            float fontSize = fontSetting.getFontSize() / getTransformationMatrixScale();
			
			contentStream.setFont(font, fontSize);
			
			contentStream.setNonStrokingColor(fontColor);
			contentStream.beginText();
			
            // Alignment is worked out first in the field's own coordinates, then converted to
            // points and scaled.
            float xPosStart = (float) getXposPoints(getXpos(dataString)) / getTransformationMatrixScale();
            float yPosStart = (float) getYposPonts(ypos) / getTransformationMatrixScale();
            
            // Right after beginText the text matrix is the identity, so this relative move acts as
            // an absolute position.
            contentStream.moveTextPositionByAmount(xPosStart, yPosStart);
			
			contentStream.drawString(dataString);
			
			contentStream.endText();
			
			// The underline is drawn after endText on the same stream, using the already scaled
			// start position and font size.
			if (underline) {
			    TextUnderline underlineControl = new TextUnderline(font, fontSize, underlineThickness, pointsBelowTextToStartUnderline);
			    underlineControl.print(contentStream, dataString, xPosStart, yPosStart);
			}
			
		} catch (IOException e) {
            // The failure is only logged; the caller gets no exception and the page may lack the
            // text.
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
		} finally {
		    // Closed on both the success and failure paths so the page content is not left
		    // half-written.
		    FileStreamHelper.safeClose(contentStream);
		}
    }


    /** Returns the x position adjusted for the current alignment. */
    protected float getXpos(String data) throws IOException {
        String dataString = data;
        if (data.length() > maxWidth) {
            dataString = data.substring(0,maxWidth);
        }
        float alignAdjustedXpos = xpos;
        // The text width and the media box are in points, while xpos is in the unit of measure
        // when coordinates are transformed, so both are converted to the unit of xpos.
        UnitOfMeasure xposUnit = transformCoordinate ? unitOfMeasure : UnitOfMeasure.POINTS;
        // Glyph widths are in thousandths of the font size. Five Courier characters of 600 each at
        // size 10 give 3000 / 1000 * 10 = 30 points.
        float dataWidth = UnitOfMeasure.POINTS.convert(fontSetting.getFont().getStringWidth(dataString) / 1000 * fontSetting.getFontSize(), xposUnit);
        float rightXPosAlignment = UnitOfMeasure.POINTS.convert(currentPage.findMediaBox().getWidth(), xposUnit);
        // Zero or negative means not set, so the media box width is the right edge.
        if (rightXPos > 0) {
            rightXPosAlignment = rightXPos;
        }
        if (alignment == ALIGN_RIGHT){
            // Right alignment ignores xpos entirely; the text ends at the right edge.
            alignAdjustedXpos = rightXPosAlignment - dataWidth;
        }
        else if (alignment == ALIGN_CENTER){
            // Centers between xpos and the right edge. With xpos 100, right edge 600 and width
            // 100: 100 + (600 - 100 - 100) / 2 = 300. Any alignment value other than right or
            // center leaves xpos unchanged.
            alignAdjustedXpos = xpos + ((rightXPosAlignment - dataWidth - xpos)/2);
        }
        return alignAdjustedXpos;
    }
    
    /** 
     * Convert supplied <i>ypos</i> to POINTS if transformCoordinate is set to <i>true</i>
     * otherwise, return <i>ypos</i> as an int. Additionally; <i>ypos</i>
     * is inverted to account for the PDF reverse orientation.
     * 
     * @param ypos
     * @return Converted <b>ypos</b> as an <i>int</i>
     */
    protected int getYposPonts(float ypos) {
        if (!transformCoordinate) {
            // Untransformed positions are floored to whole points, so fractions are dropped.
            return (int) Math.floor(ypos);
        }
        
        // PDF's origin is the bottom-left, so ypos is measured from the top and flipped. At 72
        // points per inch, an 11 inch page with ypos 1 gives 792 - 72 = 720.
        float pageHeightAsPoint = unitOfMeasure.convert(pageHeight, UnitOfMeasure.POINTS);

        return (int) Math.floor(pageHeightAsPoint - unitOfMeasure.convert(ypos, UnitOfMeasure.POINTS));
    }
    
    /** 
     * Convert supplied <i>xpos</i> to POINTS if transformCoordinate is set to <i>true</i>
     * otherwise, return <i>xpos</i> as an int.
     * 
     * @param xpos
     * @return Converted <b>xpos</b> as an <i>int</i>
     */
    protected int getXposPoints (float xpos) {
        if (!transformCoordinate) {
            return (int) Math.floor(xpos);
        }
        return (int) Math.floor(unitOfMeasure.convert(xpos, UnitOfMeasure.POINTS));
    }

    public void setStyle(PDFontSetting styleIn) {
        // The supplied object is used as is, not copied; later font and size setters change it for
        // every holder. pdfFont is not updated from it.
        fontSetting = styleIn;
    }

    public PDFontSetting getStyle() {
        return fontSetting;
    }
    
    /**
     * The scale of the transform matrix of the page in relation to the page dimensions.
     * 
     * Returns 1 (no scaling) unless transformCoordinate is set.
     *  
     * @return Returns the transformationMatrixScale.
     */
    public float getTransformationMatrixScale() {
        // The stored scale is ignored unless coordinates are transformed, keeping font size and
        // position unscaled.
        if (!transformCoordinate) {
            return 1f;
        }
        return transformationMatrixScale;
    }


    
    /**
     * Will manually set the x position at which the alignment of the text will be done.
     * When not set (zero or less) the width of the current page is used.
     * @param rightXPos
     */
    public void setRightXPos(float rightXPos) {
        this.rightXPos = rightXPos;
    }

    /** Will convert x and y positions from the unit of measure to points if <i>true</i> */
    public void setTransformCoordinate(boolean transformCoordinate) {
        this.transformCoordinate = transformCoordinate;
    }

    /** Will underline text if <i>true</i>, otherwise will not without error */
    public void setUnderline(boolean underlineText) {
        this.underline = underlineText;
    }
    
    /** Will set underline thickness */
    public void setUnderlineThickness(int underlineThickness) {
        this.underlineThickness = underlineThickness;
    }

    /** 
     * Will set underline position below text based on ypos
     */ 
    public void setPointsBelowTextToStartUnderline(int pointsBelowTextToStartUnderline) {
        this.pointsBelowTextToStartUnderline = pointsBelowTextToStartUnderline;
    }
    
    /** Returns Integer value of <i>underlineThickness</i> */
    public int getUnderlineThickness() {
        return underlineThickness;
    }
    
    /** Returns Integer value of <i>pointsBelowTextToStartUnderline</i> */
    public int getPointsBelowTextToStartUnderline() {
        return pointsBelowTextToStartUnderline;
    }
}
