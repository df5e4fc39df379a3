package com.quatator.pdf.core;

import com.quatator.logging.LoggingManager;
import com.quatator.utils.FileStreamHelper;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.PDFontSetting;

/**
 * Text Rectangle Container and Printer.
 *
 */
public class PdfBox {

    /**
     * LOGGER.
     */
    protected static final Logger LOGGER = LoggingManager.getLogger(PdfBox.class.getPackage().getName());
    
    /**
     * Y_MARGIN.
     */
    public static final float Y_MARGIN = 1;
    /**
     * fieldDefinition.
     */
    private final FieldDefinition fieldDefinition;
    /**
     * pdfPage.
     */
    private final PDPage pdfPage;
    /**
     * NOT_ENOUGH_ROOM.
     */
    public static final int NOT_ENOUGH_ROOM = 99999;

    /**
     * rectangle.
     */
    private final TextRectangle rectangle;
    /**
     * pdfDocument.
     */
    private PDDocument pdfDocument;
    /**
     * contentStream.
     */
    private PDPageContentStream contentStream = null;

    /**
     * fontHeight.
     */
    private float fontHeight;
    /**
     * linesAdded.
     */
    private int linesAdded = 0;
    /**
     * lineIndex.
     */
    private int lineIndex = 0;
    /**
     * transformationMatrixScale.
     */
    private float transformationMatrixScale = 1;

    // line per entry in list
    /**
     * data.
     */
    private List<String> data = new ArrayList<String>();

    // text styles
    /**
     * style.
     */
    private PDFontSetting style;
    
    
    // tester for layout
    /**
     * TESTER.
     */
    private static final String TESTER = "Xxxxxxxxx1xxxxxxxxx2xxxxxxxxx3xxxxxxxxx4xxxxxxxxx5xxxxxxxxx6xxxxxxxxx7xxxxxxxxx8"
                                        + "xxxxxxxxx9xxxxxxxxx0xxxxxxxxx1xxxxxxxxx2xxxxxxxxx3xxxxxxxxx4xxxxxxxxx5xxxxxxxxx6"
                                        + "xxxxxxxxx7xxxxxxxxx8xxxxxxxxx9xxxxxxxxx0xxxxxxxxx1xxxxxxxxx2xxxxxxxxx3xxxxxxxxx4"
                                        + "xxxxxxxxx5xxxxxxxxx6xxxxxxxxx7xxxxxxxxx8";

    /**
     * 
     * Constructor.
     *
     * @param pdfDocument
     * @param pdfPage
     * @param fieldDefinition
     * @param transformationMatrixScale
     */
    public PdfBox(PDDocument pdfDocument, PDPage pdfPage, FieldDefinition fieldDefinition,
                   Float transformationMatrixScale) {
        this.pdfPage = pdfPage;
        this.fieldDefinition = fieldDefinition;
        this.rectangle = new TextRectangle(fieldDefinition.getRectangle());
        this.pdfDocument = pdfDocument;
        // The Float is unboxed here, so a null scale throws NullPointerException.
        this.transformationMatrixScale = transformationMatrixScale;
        try {
            // appends to the existing page content
            this.contentStream = new PDPageContentStream(pdfDocument, pdfPage, true, true);
            // The drawn font size is divided by the page scale, for example size 10 at scale 2 is
            // set as 5. If opening the stream fails, contentStream stays null, and flush then
            // draws nothing but still clears the queued lines.
            contentStream.setFont(fieldDefinition.getFont(), fieldDefinition.getFontSize() / transformationMatrixScale);
            contentStream.setNonStrokingColor(Color.black);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "PDPageContentStream error", e);
        }

        // style keeps the unscaled size. Scaling is applied only when flush sets the font on the
        // stream.
        style = new PDFontSetting();
        style.setFont(fieldDefinition.getFont());
        style.setFontSize(fieldDefinition.getFontSize());
        fontHeight = fieldDefinition.getFontHeight();
    } // ctor

    /**
     * print.
     */
    public void print() {
        this.flush();
    } // print

    /**
     * flush.
     */
    public void flush() {

        // PDF y runs up from the bottom, so the top-based field position is flipped. For example,
        // page height 792, Ypos 100 and fontHeight 12 put the first baseline at 680.
        float pageHeight = pdfPage.findMediaBox().getHeight();
        float yPos = pageHeight - fieldDefinition.getYposAs() - fontHeight;
        float xPos = fieldDefinition.getXposAs();
        
        // x is scaled once here; y is scaled per line when the text position is set below.
        xPos = xPos / this.getTransformationMatrixScale();

        if (contentStream != null) {
            try {
                // The font is set again because setFont or setFontSize may have changed style
                // since the constructor.
                contentStream.setFont(style.getFont(), style.getFontSize() / this.getTransformationMatrixScale());

                float y;
                for (String line : data) {
                    // Each line sits one fontHeight lower, and only the first drops an extra
                    // Y_MARGIN. With yPos 680 and fontHeight 12, lines land at 679, 668, 656.
                    y = yPos - (fontHeight * linesAdded);
                    if (linesAdded == 0) { // extra margin above the first line
                        y -= Y_MARGIN;
                    }
                    // Each line is its own text object, so the move is measured from the text
                    // origin and acts as an absolute position.
                    contentStream.beginText();
                    contentStream.moveTextPositionByAmount(xPos, y / this.getTransformationMatrixScale());
                    contentStream.drawString(line);
                    contentStream.endText();

                    ++linesAdded;

                } // for
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "flush()", e);
            } finally {
                // The stream is closed and nulled after the first flush. A later flush on this box
                // only discards queued lines.
                FileStreamHelper.safeClose(contentStream);
                contentStream = null;
            }

            
        } // if
        data.clear();
    } // flush

    /**
     * addText.
     *
     * @param textIn
     * @return the number of lines added
     */
    public int addText(String textIn) { // route thru parse for size control and word-wrapping.
        // Returns the number of wrapped lines queued; null or empty text queues none and returns
        // 0.
        List<String> lines = getLines(textIn, false);

        if (lines.size() > 0) {
            data.addAll(lines);
        }
        return lines.size();
    } // addText

    /**
     * addLine.
     *
     * @param textIn
     */
    public void addLine(String textIn) {
        // Null is ignored. Blank text becomes an explicit line break because getLines would trim
        // it to nothing.
        if (textIn != null) {
            String text = textIn.trim();
            if (text.length() == 0) {
                addLineBreak();
            } else {
                addText(textIn);
            }
        }
             
    } // addLine

    /**
     * addTextTruncate.
     *
     * @param textIn
     */
    public void addTextTruncate(String textIn) {
        List<String> lines = getLines(textIn, true);
        if (lines.size() > 0) {
            this.data.addAll(lines);
        }
    } // addTextTruncate

    // lines in the input are treated serially.
    /**
     * getLines.
     *
     * @param textIn
     * @param truncated
     *            
     * @return List
     */
    private List<String> getLines(String textIn, boolean truncated) { // if truncated, any text beyond the height is ignored.

        List<String> lines = new ArrayList<String>();
        if (textIn != null && textIn.length() > 0) {
            String theData = textIn.trim(); // chop
            // Only the outer whitespace is trimmed. Each newline-separated segment is then wrapped
            // on its own.
            String[] tokens = theData.split("\n");
            for (int i = 0; i < tokens.length; i++) {
                lines.addAll(parseText(tokens[i], truncated));
            }
        }
        return lines;
    }

    /**
     * parseText.
     *
     * @param textIn
     * @param truncated
     *            
     * @return List
     */
    private List<String> parseText(String textIn, boolean truncated) {
        int length = textIn.length();
        int begin = 0;
        
        // Width is in characters and height in lines. The break falls at the last space at or
        // before end, and that space is skipped. With no space after begin, the line is cut hard
        // at the width. For example, width 10 and "hello world foo" gives "hello" and "world foo".
        int maxWidth = rectangle.getWidth();
        int maxHeight = rectangle.getHeight();
        int breakpoint = 0;
        int end = maxWidth; // End of the text fragment initially width of column
        boolean advanceBegin = true; // after break, need to step over space

        List<String> lines = new ArrayList<String>();
        // search for breakpoint with spaces
        while (end < length) {
            // lineIndex is a field and is never reset, so the height limit counts every line
            // produced on this box, including those counted by wouldCauseOverflow.
            lineIndex++;
            breakpoint = textIn.lastIndexOf(' ', end); // find space near end
            if ((breakpoint == -1) || (breakpoint < begin)) { // No whitespace Character found
                breakpoint = end; // do not advance subscript
                advanceBegin = false;
            } else {
                advanceBegin = true; // there was extra space
            }

            if (truncated) { // need check of the current location WRT page height.
                // Lines past maxHeight are still counted but not kept.
                if (lineIndex <= maxHeight) {
                    lines.add(textIn.substring(begin, breakpoint).trim());
                }

            } else {
                lines.add(textIn.substring(begin, breakpoint).trim());
            }

            if (advanceBegin) {
                begin = breakpoint + 1; // step over space if necessary
            } else {
                begin = breakpoint;
            }
            end = begin + maxWidth; // advance end
        }

        if (begin < length) { // if there's any left over text, write it out.
            ++lineIndex;
            if (!truncated || (lineIndex <= maxHeight)) {
                lines.add(textIn.substring(begin, length).trim());
            }
        }
        return lines;

    } // parseText

    // is this string longer than the size of the textbox?
    // returns true when the string cannot fit, false when it can.

    /**
     * wouldCauseOverflow.
     *
     * @param textIn       
     * @return boolean
     */
    public boolean wouldCauseOverflow(String textIn) {
        // Uses the same wrapping rule as parseText but stops at the first line past the height. It
        // advances the shared lineIndex as it goes.
        String lineText = textIn;
        int length = lineText.length();
        int begin = 0;

        int maxWidth = rectangle.getWidth();
        int maxHeight = rectangle.getHeight();
        int breakpoint = 0;
        int end = maxWidth; // End of the text fragment initially width of column
        boolean advanceBegin = true; // after break, need to step over space

        // search for breakpoint with spaces
        while (end < length) {
            ++lineIndex;
            breakpoint = lineText.lastIndexOf(' ', end); // find space near end
            if ((breakpoint == -1) || (breakpoint < begin)) { // No whitespace Character found
                breakpoint = end; // do not advance subscript
                advanceBegin = false;
            } else {
                advanceBegin = true; // there was extra space
            }

            if (lineIndex > maxHeight) {
                return true; // it has overflowed. doesnt matter how much.
            }

            if (advanceBegin) {
                begin = breakpoint + 1; // step over space if necessary
            } else {
                begin = breakpoint;
            }
            end = begin + maxWidth; // advance end
        }

        if (begin < length) { // if there's any left over text, check it too.
            ++lineIndex;
            if (lineIndex > maxHeight) {
                return true;
            } // if
        } // if
        return false;

    } // wouldCauseOverflow

    /**
     * addTextNoWordBreak.
     *
     * @param textIn
     */
    public void addTextNoWordBreak(String textIn) {
        // Cuts text into exact width-sized pieces with no trimming and no height limit. For
        // example, width 10 and 25 characters give pieces of 10, 10 and 5. Null text throws at
        // length().
        List<String> lines = new ArrayList<String>();
        String lineText = textIn;
        int length = lineText.length();
        int begin = 0;
        

        int maxWidth = rectangle.getWidth();
        int end = maxWidth; // End of the text fragment initially width of column

        // cut into fixed-width pieces
        while (end < length) {
            lines.add(lineText.substring(begin, end));
            begin += maxWidth;
            end += maxWidth;
        }

        if (begin < length) { // if there's any left over text, write it out.
            lines.add(lineText.substring(begin, length));
        }

        if (lines.size() > 0) {
            data.addAll(lines);
        }
    } // addTextNoWordBreak

    /**
     * addLineBreak.
     *
     */
    public void addLineBreak() {
        // A single space rather than an empty string, so the break still occupies a row when
        // flushed.
        data.add(" ");
    }

    /**
     * printLayoutTest.
     *
     * @param rectControl
     */
    public void printLayoutTest(TextRectangle.LayoutControl rectControl) {
        // "only" draws just the outline. Otherwise every row is filled with a ruler whose digit
        // marks every tenth column. The ruler holds 280 characters, so a wider box throws
        // StringIndexOutOfBoundsException.
        if (!rectControl.equals(TextRectangle.LayoutControl.only)) {
            for (int ix = 0; ix < rectangle.getHeight(); ++ix) {
                addText(TESTER.substring(0, rectangle.getWidth()));
            } // for
        } // if
    } // printLayoutTest

    /**
     * drawRectangle.
     *
     */
    public void drawRectangle() {
        // The rectangle gets the same scale as the text so the outline lines up with it.
        rectangle.setTransformationMatrixScale(this.getTransformationMatrixScale());
        rectangle.drawRectangle(pdfDocument, this.pdfPage, Color.LIGHT_GRAY);
    } // drawRectangle

    /**
     * For the text box renovator to set up the font style.
     *
     * @param fontName
     */
    public void setFont(String fontName) {
        PDFont font = Fonts.getFont(fontName);
        rectangle.setFont(font, -1);
        style.setFont(font);
        try {
            // Computing font height from the font bounding box.
            fontHeight = (style.getFont().getFontDescriptor().getFontBoundingBox().getHeight() * style.getFontSize()) / 1000.0f;
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "setFont()", e);
        }
    } // setFont

    /**
     * For the text box renovator to set up the font size.
     *
     * @param fontSize
     */
    public void setFontSize(int fontSize) {
        rectangle.setFont(null, fontSize);
        style.setFontSize(fontSize);
        try {
            // Computing font height from the font bounding box.
            fontHeight = style.getFont().getFontDescriptor().getFontBoundingBox().getHeight() * style.getFontSize() / 1000.0f;

        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "setFontSize()", e);
        }
    } // setFontSize

    /**
     * Coordinates in screen space.
     *
     * @return float
     */
    public float getX() {
        return rectangle.getXpos();
    } // getX

    /**
     * Coordinates in screen space.
     *
     * @return float
     */
    public float getY() {
        return rectangle.getYpos();
    } // getY

    /**
     * The field definition of this box.
     *
     * @return FieldDefinition
     */
    protected FieldDefinition getFieldDefinition() {
        return this.fieldDefinition;
    }

    /**
     * setTransformationMatrixScale.
     * @param transformationMatrixScale1 sets the transformationMatrixScale
     */
    public void setTransformationMatrixScale(float transformationMatrixScale1) {
        this.transformationMatrixScale = transformationMatrixScale1;
    }
    
    
    /**
     * getTransformationMatrixScale.
     * @return the transformationMatrixScale
     */
    public float getTransformationMatrixScale() {
        return transformationMatrixScale;
    }
    
} // Pdfbox
