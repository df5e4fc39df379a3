package com.quatator.pdf.core;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * This class represents the underlining of text. Applications can set a
 * variety of settings that control the placement, line thickness, and other
 * aspects of how to underline text.
 */
public final class TextUnderline {

  public static final int DEFAULT_THICKNESS = 1;
  /**
   * Added to y, so -1 starts the underline one point below the given baseline.
   */
  public static final int DEFAULT_POINTS_BELOW_TEXT_TO_START_UNDERLINE = -1;

  // these are used for underlining text.
  private final int pointsBelowTextToStartUnderline;
  private final PDFont font;
  private final float widthMultiplier;
  private final int thickness;

  public TextUnderline(
      FieldDefinition fieldDefinition,
      float transformationMatrixScale) {
    this(fieldDefinition, transformationMatrixScale,
        DEFAULT_THICKNESS,
        DEFAULT_POINTS_BELOW_TEXT_TO_START_UNDERLINE);
  }

  public TextUnderline(
      FieldDefinition fieldDefinition,
      float transformationMatrixScale,
      int thickness,
      int pointsBelowTextToStartUnderline) {
    // Dividing by the scale keeps the width in the scaled coordinate space: 10-point text at scale
    // 2 measures as 5 points.
    this(fieldDefinition.getFont(),
        fieldDefinition.getFontSize() / transformationMatrixScale,
        thickness,
        pointsBelowTextToStartUnderline);
  }

  public TextUnderline(PDFont font, float fontSize) {
    this(font, fontSize,
        DEFAULT_THICKNESS,
        DEFAULT_POINTS_BELOW_TEXT_TO_START_UNDERLINE);
  }

  public TextUnderline(PDFont font, float fontSize, int thickness, int pointsBelowTextToStartUnderline) {
    this.font = font;
    // Glyph widths come in thousandths of the font size, so a 12-point font multiplies by 0.012.
    this.widthMultiplier = fontSize / 1000;
    this.thickness = thickness;
    // Zero is accepted and draws nothing; only negative values are rejected.
    if (thickness < 0) {
      throw new IllegalArgumentException("Underline thickness must be greater than zero");
    }

    this.pointsBelowTextToStartUnderline = pointsBelowTextToStartUnderline;
  }

  /**
   * Print the underline under the given text
   * 
   * @param contentStream the page content stream to write to
   * @param textToBeUnderlined the text whose width the underline spans
   * @param xPos The x-position on the page to start the underline
   * @param yPos The y-position on the page to start the underline
   * @throws IOException thrown if the text width can't be measured or the line can't be written
   */
  public void print(PDPageContentStream contentStream, String textToBeUnderlined, final float xPos, final float yPos)
      throws IOException {
    float yAdjustment = this.pointsBelowTextToStartUnderline;

    final float width = this.widthMultiplier * this.font.getStringWidth(textToBeUnderlined);
    
    float xEndPos = xPos + width;
    int thicknessLeft = this.thickness;
    // Each unit of thickness is a separate line one point lower than the last: thickness 3 with
    // the default offset draws at y-1, y-2 and y-3.
    while (thicknessLeft > 0) {
      thicknessLeft--;
      contentStream.drawLine(xPos, yPos + yAdjustment, xEndPos, yPos + yAdjustment);
      yAdjustment = yAdjustment - 1;
    }
  }
  
  @Override
  public String toString() {
    return "TextUnderline [yStartAdjustmentUnderline=" + pointsBelowTextToStartUnderline + ", font=" + font
        + ", widthMultiplier=" + widthMultiplier + ", thickness=" + thickness + "]";
  }

  
}
