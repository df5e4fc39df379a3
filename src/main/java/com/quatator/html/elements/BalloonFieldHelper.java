package com.quatator.html.elements;

import com.quatator.product.locale.LocalizedValue;
import com.quatator.product.locale.ResourceBundleEntry;
import com.quatator.product.locale.ResourceBundleEntryKey;
import com.quatator.utils.text.StringUtilities;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * For XML meta data elements of type <code>&lt;fieldHelper type="balloon"&gt;</code> an instance of
 * this class is responsible for rendering a balloon help tip for the parent element.
 *
 * @see BaseFieldHelper#renderSelfAsXML()
 */
public class BalloonFieldHelper extends BaseFieldHelper {

    /**
     * The key that can be used to lookup the text for the balloon help tip.
     */
    private final ResourceBundleEntryKey balloonTextEntryKey;

    /**
     * The balloon text for the help tip, localized through the resource bundle
     * associated with the balloon help text entry key.
     */
    private LocalizedValue balloonText;

    /**
     * Whether the balloon text was set while encoding was turned off, in which case it is used as is.
     */
    private boolean escapedAlready = false;

    /**
     * Defaults to true. Only setEncode changes it.
     */
    private boolean encoded = true;

    private String width = "200";

    /**
     * Constructor with a default width of 200.
     *
     * @param parent the element that contains the field helper.
     */
    public BalloonFieldHelper(BaseElement parent) {
        super(parent, "BALLOON");
        this.balloonTextEntryKey = ResourceBundleEntryKey.create(parent.getKey(), BaseElement.RB_ENTRY_KEY_BASIS, "balloon");
    }

    /**
     * Sets the balloon width; empty values are ignored.
     *
     * @param width balloon width
     */
    public void setWidth(String width) {
        // Values that StringUtilities.isEmpty rejects keep the previous width, which starts as
        // "200".
        if (!StringUtilities.isEmpty(width)) this.width = width;
    }

    /**
     * Returns the field helper balloon width setting.
     *
     * @return width
     */
    public String getWidth() {
        return width;
    }

    /**
     * Sets the balloon text.
     *
     * @param balloonText
     *            the balloonText to set
     */
    public void setBalloonText(String balloonText) {

        // The encode flag is read when the text is set, so setEncode must come before
        // setBalloonText. Once escapedAlready is true it is never reset, even if encoding is later
        // turned back on.
        if(!this.encoded) {
            this.escapedAlready = true;
        }

        // The first call creates the localized value; later calls alter that same value.
        if(this.balloonText == null) {
            this.balloonText = new LocalizedValue(balloonText);
        }
        else {
            this.balloonText.alter(balloonText);
        }

    }

    /**
     * Returns the balloon help text for the tip localized to the page-specific resource bundle.
     *
     * @return the balloon help text for the tip
     */
    public String getBalloonText() {
        // Throws NullPointerException if setBalloonText was never called.
        return this.balloonText.getLocalizedValue(this.balloonTextEntryKey, this.getResourceBundleName());
    }

    /**
     * Returns the balloon text with whitespace collapsed and JavaScript characters escaped,
     * unless the text was set while encoding was turned off via {@link #setEncode(String)}.
     *
     * @return the balloon text ready for the HTML template
     */
    public String getBalloonTextEscaped() {

        if(!this.escapedAlready) {
            String preescapedBalloonText = getBalloonText();
            // collapse line breaks and other whitespace runs into single spaces
            preescapedBalloonText = preescapedBalloonText.replaceAll("\\s+", " ");
            // e.g. "Line one\n   line two" becomes "Line one line two" before escaping.
            return BaseElement.escapeJavaScriptCharacters(preescapedBalloonText, true);
        }
        else {
            return getBalloonText();
        }

    }

    /**
     * Returns the value of the variable from the HTML template
     *
     * @param variable
     *            the variable specified to replace in the template
     */
    @Override
    protected String replaceVariableInHtmlTemplate(String variable) {

        if (variable.equals("@balloonText")) {
            return getBalloonTextEscaped();
        }
        else if (variable.equals("@width")) {
            return getWidth();
        }

        return super.replaceVariableInHtmlTemplate(variable);
    }

    /**
     * No special handling is needed for a balloon.
     */
    @Override
    protected void specialHandling() {
    }

    /**
     * Renders the field helper's content into an XML Element.
     *
     * @return an element whose type is "fieldHelper" and is balloon.
     */
    @Override
    public Element renderSelfAsXML() {
        // A metadata element takes precedence. Width and text are rendered only when there is
        // none.
        if (getMetaDataElement() != null) {
            return super.renderSelfAsXML();
        }
        Element element = new Element("fieldHelper");
        element.setAttribute("type", "balloon");
        element.setAttribute("width", getWidth());
        element.setText(getBalloonText());
        return element;
    }

    /**
     * Simple class identity method to avoid "instanceof" checks.
     *
     * @see com.quatator.html.elements.BaseFieldHelper#getCSSClass()
     */
    @Override
    public String getCSSClass() {
        return "fieldHelperBalloon";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ResourceBundleEntry> getEntries() {
        final List<ResourceBundleEntry> entries = new ArrayList<>(1);
        entries.add(new ResourceBundleEntry(this.balloonTextEntryKey, this.getBalloonText(), this));
        return entries;
    }

    /**
     * Specify encoding for this field helper.<br>
     * Default value is <code>true</code>.
     * Value to specify in an XML tag is <code>"true"</code> (encoded) or <code>"false"</code> (not encoded)
     * <p>
     * An unescaped balloon tip is an issue for security.<br>
     *
     * @param encodedAttribute the value of the encode attribute. If <code>null</code> it is <code>"true"</code>.
     */
    public void setEncode(String encodedAttribute) {
        if(encodedAttribute == null) {
            this.encoded = true;
        }
        else {
            // Any value other than a case-insensitive "true" turns encoding off. For example,
            // "yes" gives false.
            this.encoded = Boolean.parseBoolean(encodedAttribute);
        }
    }


}
