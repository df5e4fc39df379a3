/*
 * Holds a field's box as a position plus a width and height, and turns it into a point-based
 * rectangle by measuring the font in its PDFontSetting. Outside points, width and height count
 * characters and text lines. copyInPoints is the hub: the point-size getters, getRectangleInPoints
 * and getPoints all build a converted copy and read from it. drawRectangle then uses getPoints to
 * stroke a dashed outline onto a PDF page. The y coordinate is flipped against the page height
 * during conversion, and changeOrigin flips the stored y in place. The style object is mutable and
 * shared by reference with copies, so setFont affects every copy.
 */
package com.quatator.pdf.core;

import com.quatator.logging.LoggingManager;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.PDFontSetting;

public class TextRectangle implements Cloneable {
  private static final Logger LOGGER = LoggingManager.getLogger(TextRectangle.class.getPackage().getName());
  private float xpos;
  private float ypos;
  /**
   * Outside POINTS units this is a number of characters, measured during conversion as that many
   * 'X' glyphs in the style's font.
   */
  private int width;
  /**
   * Outside POINTS units this is a number of text lines; a value below 1 means a single line whose
   * height is just the font size.
   */
  private int height;

  public enum LayoutControl {
    on, off, only
  }

  /**
   * Divisor applied only in drawRectangle to map point coordinates into the page's scaled drawing
   * space; copies made by the copy constructor keep the default of 1.
   */
  private float transformationMatrixScale = 1F;
  private final UnitOfMeasure unitOfMeasure;
  private Origin origin;
  private final PDFontSetting style;
  /**
   * Page height in the same unit as xpos and ypos; getYposAs converts it alongside ypos before
   * subtracting.
   */
  private float pageHeight;

  public TextRectangle(float xpos, float ypos, int width, int height, UnitOfMeasure unitOfMeasure, Origin origin,
      PDFontSetting style, float pageHeight) {
    this.xpos = xpos;
    this.ypos = ypos;
    this.width = width;
    this.height = height;
    this.unitOfMeasure = unitOfMeasure;
    this.origin = origin;
    this.style = style;
    this.pageHeight = pageHeight;
  }

  public TextRectangle(TextRectangle src) {
    this.xpos = src.xpos;
    this.ypos = src.ypos;
    this.width = src.width;
    this.height = src.height;
    this.unitOfMeasure = src.unitOfMeasure;
    this.origin = src.origin;
    this.style = src.style;
    this.pageHeight = src.pageHeight;
  }

  public float getXpos() {
    return this.xpos;
  }

  public float getYpos() {
    return this.ypos;
  }

  public int getWidth() {
    return this.width;
  }

  public int getHeight() {
    return this.height;
  }

  public UnitOfMeasure getUnitOfMeasure() {
    return this.unitOfMeasure;
  }

  public Origin getOrigin() {
    return this.origin;
  }

  public float getXposAs(UnitOfMeasure unitOfMeasure) {
    return convertPositionValue(this.xpos, unitOfMeasure);
  }
  
  public int getXposInPoints() {
    // Flooring moves toward negative infinity, so 71.9 points becomes 71 and -0.5 becomes -1.
    return (int) Math.floor(getXposAs(UnitOfMeasure.POINTS));
  }

  public int getYposInPoints() {
    return (int) Math.floor(getYposAs(UnitOfMeasure.POINTS)); 
  }

  public int getWidthInPoints() {
    // Builds a full converted copy just to read one dimension, so each call measures the font
    // again.
    TextRectangle rect = copyInPoints();
    return rect.getWidth();
  }

  public int getHeightInPoints() {
    TextRectangle rect = copyInPoints();
    return rect.getHeight();
  }

  private float convertPositionValue(float value, UnitOfMeasure requestedUnitOfMeasure) {
    return this.unitOfMeasure.convert(value, requestedUnitOfMeasure);
  }

  public float getYposAs(UnitOfMeasure unitOfMeasure) {
    // y is measured from the other edge of the page, so flip it against the page height
    float pageHeightAsPoint = convertPositionValue(this.pageHeight, unitOfMeasure);
    return pageHeightAsPoint - convertPositionValue(this.ypos, unitOfMeasure);
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  /**
   * Returns an empty string when numberOfCharacters is zero or negative, since the loop never
   * runs.
   */
  private static String allocateWidthGuideString(int numberOfCharacters) {
    StringBuilder sb = new StringBuilder();
    for (int ix = 0; ix < numberOfCharacters; ix++) {
      sb.append('X');
    }
    return sb.toString();
  }

  public Rectangle getRectangleInPoints() {
    TextRectangle copy = copyInPoints();
    return new Rectangle((int) copy.xpos, (int) copy.ypos, copy.width, copy.height);
  }

  public TextRectangle copyInPoints() {
    // Values already in points pass through unchanged, with no flip of y and no font measurement.
    if (this.unitOfMeasure.equals(UnitOfMeasure.POINTS)) {
      return new TextRectangle(this);
    }
    float theWidth = getCharacterWidthInPoints();
    float theHeight = getLineHeightInPoints();
    if (this.height > 0) {
      theHeight = theHeight * this.height;
    }

    int finalX = getXposInPoints();
    int finalY = getYposInPoints();
    
    // Adding 0.5 before flooring rounds to nearest, so a measured 20.5 becomes 21 and 20.4 becomes
    // 20.
    float floor = 0.5f;
    int finalWidth = (int) Math.floor(theWidth + floor);
    int finalHeight = (int) Math.floor(theHeight + floor);

    // With a line count, y is the flipped top minus the box height, giving the lower edge: ypos 1
    // inch on an 11 inch page gives 792 - 72 = 720, and two 10 point lines then give 720 - 20 =
    // 700.
    if (this.height > 0) {
      return new TextRectangle(finalX, finalY - finalHeight, finalWidth, finalHeight, UnitOfMeasure.POINTS, this.origin, this.style,
      this.pageHeight);
    }
    // Without a line count, y stays at the flipped value and the height is one font size.
    return new TextRectangle(finalX, finalY, finalWidth, finalHeight, UnitOfMeasure.POINTS, this.origin, this.style,
        this.pageHeight);
  }

  private float getLineHeightInPoints() {
    // Heights below one line skip the font lookup and use the font size directly.
    if (this.height < 1) {
      return this.style.getFontSize();
    }
    try {
      // Bounding box heights are in glyph units of 1000 per em, so a box 1200 high at font size 10
      // gives 12 points per line.
      float fontHeight = this.style.getFont().getFontDescriptor().getFontBoundingBox().getHeight() / 1000f;
      fontHeight = fontHeight * this.style.getFontSize();
      return fontHeight; 
    } catch (IOException e) {
      // this isn't critical if it fails, but may cause the wrong font height 
      LOGGER.log(Level.FINEST, "Unable to get font size", e);
      return this.style.getFontSize();
    }
  }

	private float getCharacterWidthInPoints() {
    String test = allocateWidthGuideString(this.width);
    try {
      PDFont font = this.style.getFont();
      // Uses the same 1000-units-per-em scaling as the line height; a failed lookup returns 0,
      // which yields a zero-width box.
      return (float) Math.floor(font.getStringWidth(test) / 1000 * this.style.getFontSize());
    } catch (IOException e) {
      LOGGER.log(Level.FINEST, "Unable to get character width in points", e);
      return 0F;
    }
  }

  public Point[] getPoints() {
    TextRectangle rect = copyInPoints();

    Point[] points = new Point[] { new Point(), new Point() };
    // Bottom-oriented boxes extend downward from the converted y and top-oriented ones upward; in
    // both cases points[0] is the left corner and points[1] lies width to its right.
    if (this.origin.isBottomOriented()) {
      points[0].setLocation(rect.getXpos(), rect.getYpos() + (rect.getHeight() * -1));
      points[1].setLocation(rect.getXpos() + rect.getWidth(), rect.getYpos());
    } else {
      points[0].setLocation(rect.getXpos(), rect.getYpos());
      points[1].setLocation(rect.getXpos() + rect.getWidth(), rect.getYpos() + rect.getHeight());
    }
    return points;
  }

  public PDFontSetting getStyle() {
    return this.style;
  }

  public void drawRectangle(PDDocument pdf, PDPage pdfPage, Color color) {
    Point[] points = getPoints();
    float xPos = (float) points[0].getX() /  getTransformationMatrixScale();
    float yPos = (float) points[0].getY() /  getTransformationMatrixScale();
    // Boxes whose first corner lands at a negative coordinate are skipped without drawing
    // anything.
    if (yPos < 0 || xPos < 0) { 
      return;  
    }
    float xPos2 = (float) points[1].getX() /  getTransformationMatrixScale();
    float yPos2 = (float) points[1].getY() /  getTransformationMatrixScale();
    PDPageContentStream contentStream = null;
    try {
      // Opens the page stream in append mode without compression, so existing page content stays
      // and the outline is drawn on top.
      contentStream = new PDPageContentStream(pdf, pdfPage, true, false);
      contentStream.setFont(PDType1Font.HELVETICA, 8);

      contentStream.setStrokingColor(color);
      float dash[] = { 2, 3 };
      // Dashes are 2 units on and 3 off, starting 3 units into the pattern.
      contentStream.setLineDashPattern(dash, 3);
      contentStream.drawLine(xPos, yPos, xPos, yPos2);
      contentStream.drawLine(xPos, yPos, xPos2, yPos);
      contentStream.drawLine(xPos, yPos2, xPos2, yPos2);
      contentStream.drawLine(xPos2, yPos, xPos2, yPos2);
    } catch (IOException e) {
      LOGGER.log(Level.SEVERE, "drawRectangle() error", e);
    } finally {
      // Closing in finally ends the stream even when a draw call fails; a failing close is
      // ignored.
      if (contentStream != null) {
        try {
          contentStream.close();
        } catch (IOException e) {
          // couldn't close stream
        }
      }
    }
  }

  public void setFont(PDFont font, float fontSize) {
    style.setFont(font);
    style.setFontSize(fontSize);
  }

  public void changeOrigin(Origin newOrigin, float pageHeight) {
    // A matching origin returns early, so repeated calls with one origin never flip y twice.
    if (newOrigin.equals(this.origin)) {
      return;
    }
    // Uses the passed height rather than the stored pageHeight, which is left as is; ypos 100 on a
    // 792 high page becomes 692.
    this.ypos = pageHeight - this.ypos;
    this.origin = newOrigin;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Text rectangle -");
    sb.append(" x: ");
    sb.append(this.xpos);
    sb.append(", y: ");
    sb.append(this.ypos);
    sb.append(", width: ");
    sb.append(this.width);
    sb.append(", height: ");
    sb.append(this.height);
    sb.append(", unit of measure: ");
    sb.append(this.unitOfMeasure);
    sb.append(", origin: ");
    sb.append(this.origin);
    sb.append(", style: ");
    sb.append(this.style);
    return sb.toString();
  }

  public void setTransformationMatrixScale(float transformationMatrixScale) {
    this.transformationMatrixScale = transformationMatrixScale;
  }

  public float getTransformationMatrixScale() {
    return transformationMatrixScale;
  }
}
