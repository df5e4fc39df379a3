package com.quatator.pdf.core;

import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.resource.ResourceException;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.PDFontSetting;
import org.jdom2.Element;

/**
 * The PDF version of an XFieldDefinition.
 */
public class FieldDefinition {

    /**
     * The name of this class.
     */
    private static final String CLASS_NAME = FieldDefinition.class.getName();

    /**
     * The auto fill field type.
     */
    public static final int AUTO_FILL = 1;

    /**
     * The manual fill field type.
     */
    public static final int MANUAL_FILL = 2;
    
    /**
     *  The field definitions name-path. This also provides the lookup into the
     * APData object.
     */
    private final String name;
    
    /**
     * The type of field-automatic fill from an AP Data Collection, or manual.
     */
    private int type;
    
    /**
     *  The estyle object, used to determine:
     * - font (Fonts) type including color (PDColor)
     * - font size
     * - character spacing
     * - word spacing
     * - leading
     */
    private final PDFontSetting style;
    
    /**
     *  The fonts possible for use with this application- have to match names in
     * resource file or it will blow up.
     */
    private PDFont font;
    
    /**
     * Font size
     */
    private int fontSize;
    
    /**
     * The rectangle enclosing the data.
     */
    private TextRectangle rectangle;

    /**
     * Unit of measure to be stored here.
     */
    private float currentPageUnitOfMeasure;
    
    /**
     * The font height;
     */
    private float fontHeight;
    
    /**
     * FieldDefinition constructor. Checks for necessary fields within the
     * XFieldDefinition's specification, and creates a TextRectangle.
     *
     * @param pageLayout Layout of the PDF (unit of measure/origin/page height).
     * @param fieldElement The XFieldDefinition's element.
     * @throws ResourceException
     */
    FieldDefinition(final PageLayout pageLayout, final Element fieldElement)
    throws ResourceException {

        // Courier at size 12 are the defaults, kept when the "font" or "fontType" attributes are
        // absent.
        this.style = new PDFontSetting();

        /**
         * the fonts possible for use with this application- have to match names
         * in resource file or it will blow up
         */
        this.font = PDType1Font.COURIER;

        /**
         * Font size
         */
        this.fontSize = 12;

        /**
         * Sets the current page unit of measure which is required when placing
         * the text to the correct locations.
         */
        this.currentPageUnitOfMeasure = pageLayout.getUnitOfMeasure().getValue();

        // Since this is a required atribute for xpath, check if it is there....
        this.name = fieldElement.getAttributeValue("name");
        // The name is required because it is also the lookup path into the data collection.
        if (BaseValidator.checkIsEmpty(this.name)) {
            throw new ResourceException(CLASS_NAME
                                        + ": missing the field's attribute name");
        }

        // Size and font type must be read from the attributes before they are copied into style
        // and used for fontHeight.
        setFontSize(fieldElement);
        setFontType(fieldElement);
        this.style.setFont(this.font);
        this.style.setFontSize(this.fontSize);
        
        // Bounding box heights are in thousandths of the font size. For example, a box 1000 units
        // high at size 12 gives a height of 12. An unknown fontType leaves font null, and this
        // line then throws NullPointerException.
        this.fontHeight = (this.font.getFontDescriptor().getFontBoundingBox().getHeight() * this.fontSize)/1000;
        
        setType(fieldElement);

        // Only 1 (auto) and 2 (manual) are accepted. A non-numeric type has already failed in
        // setType with NumberFormatException.
        if ( this.type != AUTO_FILL && this.type != MANUAL_FILL) {
            throw new ResourceException(makeTypeMessage(this.name));
        }

        float xpos = getXPos(fieldElement);
        float ypos = getYPos(fieldElement);
        int maxWidth = getWidth(fieldElement);

        // "maxHeight" takes precedence over "height", and the default is 0. An unparseable height
        // is treated as 0, i.e. not a box.
        String sHeight =
            getAttributeValue(fieldElement, "maxHeight", "height", "0");
        int height = 0;
        if (!BaseValidator.checkIsEmpty(sHeight)) {
            try {
                height = Integer.parseInt(sHeight);
            } catch (NumberFormatException nfe) {
                // Nothing to do here.
            }
        }
        // Any non-zero height, negative included, makes this a box, and boxes must be MANUAL_FILL.
        if ( height != 0 && this.type == AUTO_FILL) {
            throw new ResourceException(makeMustBeManualMessage(this.name));
        }
        this.rectangle =
            new TextRectangle(xpos,
                              ypos,
                              maxWidth,
                              height,
                              pageLayout.getUnitOfMeasure(),
                              pageLayout.getOrigin(),
                              this.style,
                              pageLayout.getPageHeight());
        
    }

    private int getWidth(final Element fieldElement)
    throws ResourceException {
        int maxWidth;
        String sWidth =
            getAttributeValue(fieldElement, "maxWidth", "width", null);
        if (BaseValidator.checkIsEmpty(sWidth)) {
            throw new ResourceException(makeMissingMessage(this.name, "maxWidth"));
        }

        // Width must be a whole number, so "10.5" throws NumberFormatException, while x and y
        // accept decimals.
        maxWidth = Integer.parseInt(sWidth);
        return maxWidth;
    }

    private float getXPos(final Element fieldElement) throws ResourceException {
        float xpos;
        String sXpos = fieldElement.getAttributeValue("x");
        if (BaseValidator.checkIsEmpty(sXpos)) {
            throw new ResourceException(makeMissingMessage(this.name, "x"));
        }
        xpos = Float.parseFloat(sXpos);
        return xpos;
    }

    private float getYPos(final Element fieldElement) throws ResourceException {
        float ypos;
        String sYpos = fieldElement.getAttributeValue("y");
        if (BaseValidator.checkIsEmpty(sYpos)) {
            throw new ResourceException(makeMissingMessage(this.name, "y"));
        }
        ypos = Float.parseFloat(sYpos);
        return ypos;
    }

    private void setFontSize(final Element fieldElement) {
        String sFont =
            fieldElement.getAttributeValue("font");
        if (!BaseValidator.checkIsEmpty(sFont)) {
            // The "font" attribute holds the font size as an integer, not a font name.
            this.fontSize = Integer.parseInt(sFont);
        }
    }

    private void setFontType(final Element fieldElement) {
        String sFontType =
            fieldElement.getAttributeValue("fontType");
        if (!BaseValidator.checkIsEmpty(sFontType)) {
            this.font = Fonts.getFont(sFontType);
        }
    }

    private void setType(final Element fieldElement) throws ResourceException {
        String sType= fieldElement.getAttributeValue("type");
        if (BaseValidator.checkIsEmpty(sType)) {
            throw new ResourceException(makeMissingMessage(this.name, "type"));
        }
        this.type = Integer.parseInt(sType);
    }
    
    /**
     * Convenience routine to get attributes. It retrieves the attribute value
     * based on the input attributeName and defaultValue.
     *
     * @param fieldElement Element containing the attributes required
     * @param primaryAttributeName The primary attribute name to retrieve
     * @param secondaryAttributeName The secondary attribute name to retrieve
     * (used when primary attribute name is not set)
     * @param defaultValue a default value if the attribute does not exist
     * @return a String representing the attribute value.
     */
    private String
        getAttributeValue(final Element fieldElement,
        				  final String primaryAttributeName,
                          final String secondaryAttributeName,
                          final String defaultValue) {
        String value = fieldElement.getAttributeValue(primaryAttributeName);
        
        if (BaseValidator.checkIsEmpty(value)) {
            // The secondary name is consulted only when the primary is absent or empty. The
            // default applies only if the secondary attribute is absent, not if it is empty.
            value = fieldElement.getAttributeValue(secondaryAttributeName, defaultValue);
        }
        
        return value;
    }

    public String getName() {
        return this.name;
    }

    /**
     * To retrieve the type of this field definition
     * 
     * @return - a number indicating the type;
     */
    public int getType() {
        return this.type;
    }

    protected PDFontSetting getStyle() {
        return this.style;
    }

    public int getFontSize() {
        return this.fontSize;
    }

    public PDFont getFont() {
        return this.font;
    }

    public float getXpos() {
        return this.rectangle.getXpos();
    }
    
    /**
     * Gets the Xpos as its specified from the UOM
     * @return the x position multiplied by the page unit of measure
     */
    public float getXposAs() {
    	// Scaled by the page unit of measure, e.g. x = 2 with a unit of 72 gives 144.
    	return (this.rectangle.getXpos()) * this.currentPageUnitOfMeasure;
    }
    
    /**
     * Gets the Ypos as its specified in the UOM
     * @return the y position multiplied by the page unit of measure
     */
    public float getYposAs() {
    	return (this.rectangle.getYpos()) * this.currentPageUnitOfMeasure;
    }
    
    public float getYpos() {
        return this.rectangle.getYpos();
    }

    /**
     * Same as getWidth.
     * @return  - the max width of this field definition
     */
    public int getMaxWidth() {
        return this.getWidth();
    }
    
    public int getWidth() {
        return this.rectangle.getWidth();
    }
    
    /**
     * Same as getHeight.
     * @return the max height of this field definition
     */
    public int getMaxHeight() {
        return this.getHeight();
    }
    
    public int getHeight() {
        return this.rectangle.getHeight();
    }
    
    public TextRectangle getRectangle() {
        return this.rectangle;
    }
    
    /**
     * To set a default font for all of the fields.
     * @param fontName The name of the font to establish as default.
     */
    protected void setFont(String fontName) {
        // Changes only the style; font and fontHeight keep the values from the definition. An
        // unknown name puts a null font into the style.
        this.style.setFont(Fonts.getFont(fontName));
        this.style.setFontSize(this.fontSize);
    }
    
    private String makeMustBeManualMessage(final String elementName) {
        return  CLASS_NAME + ": " + elementName + " BOXES (elements with " +
                "maxHeight > 0) must be type "  + MANUAL_FILL;
    }

    private String makeMissingMessage(final String elementName, final String attrName) {
        return  CLASS_NAME + ": " + elementName + " is missing attribute: " +attrName;
    }

    private String makeTypeMessage(final String elementName) {
        return  CLASS_NAME + ": " + elementName + " the type attribute must be " +
                "either " + AUTO_FILL + " for auto fill or " + MANUAL_FILL +
                " for manual fill.";
    }
    
    /**
     * To create a visual Identifier.
     * 
     * @return the identifier representing this field definition.
     */
    @Override
    public String toString() {
        String dType= "";
        if (this.type == AUTO_FILL) {
            dType = "AUTO_FILL";
        } else {
            // Any type other than AUTO_FILL shows as MANUAL_FILL; the constructor admits only
            // these two.
            dType = "MANUAL_FILL";
        }
        return "Field Def: " + this.name + " " + "type: " + dType + ", " + this.rectangle;
    }

    /**
     * To retrieve the height of the font
     * 
     * @return the font height
     */
    public float getFontHeight() {
        return this.fontHeight;
    }
}
