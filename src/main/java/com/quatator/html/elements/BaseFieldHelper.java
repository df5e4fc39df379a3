package com.quatator.html.elements;

import com.quatator.locale.ResourceBundleName;
import com.quatator.product.locale.IResourceBundleInfoProvider;
import com.quatator.product.locale.ResourceBundleEntry;
import com.quatator.resource.ResourceEntityKey;

import java.util.List;

import org.jdom2.Element;

/**
 * There are times that the author of the TDF wants to clarify or provides the end user with helpful information.
 * The XML meta data for the field is able to specify a &lt;fieldHelper type="&#46;&#46;&#46;"&gt; element to handle this need.
 */
public abstract class BaseFieldHelper implements IResourceBundleInfoProvider {

    /**
     * The type of information the field helper will provide the end user.
     */
    protected String type;

    /** The array of lines for this tag as read from the file */
    protected List<String> templateLines;

    /** The number of lines within the field helper template */
    protected int numberTemplateLines;

    /**
     * The name of the field helper template to use.
     */
    protected String templateName;

    /**
     * The CSS style class name to use.
     */
    private String styleClass;

    /**
     * The Element Id of the field the field helper is for.
     */
    private final String parentElementId;

    /**
     * The HTML safe element id.
     */
    private final String parentElementHTMLSafeId;

    /**
     * The XML meta data element that completely represents the tag for the field helper.
     *
     * <p>If non-null then this element is cloned and returned as the value of {@link #renderSelfAsXML()}.</p>
     *
     * @see #renderSelfAsXML()
     */
    private Element metaDataElement;

    /**
     * A reference to the containing element or sub-element. Its resource bundle is used for this
     * field helper's localized values.
     */
    private final BaseElement parent;

    /**
     * Constructs a BaseFieldHelper
     *
     * @param parent HtmlElement for which this FieldHelper element has been created
     * @param templateName Name of the template for the element
     */
    protected BaseFieldHelper(BaseElement parent, String templateName) {
        // Both parent ids are read once here. The parent must be non-null and must already have
        // its ids.
        this.templateName = templateName;
        this.parentElementId = parent.getUniqueId();
        this.parentElementHTMLSafeId = parent.getHTMLSafeId();
        this.parent = parent;
    }

    /**
     * @param var The variable to replace
     * @return The style class for "@styleClass", otherwise an empty string
     */
    protected String replaceVariableInHtmlTemplate(String var) {
        if(var.equals("@styleClass")){
            if (this.styleClass == null){
                return "";
            }else{
                return this.styleClass;
            }
        } else {
            // Every variable except "@styleClass" becomes "", so tokens a subclass does not handle
            // render as nothing.
            return "";
        }
    }

    /**
     * Allows for type specific handling that is required in the HTML
     * <p>Abstract: subclasses must override</p>
     **/
    protected abstract void specialHandling();

    /**
     * Loads the template and replaces each token (a line starting with '@') with its data via
     * {@link #substituteTokenWithData(String, int)}, then calls {@link #specialHandling()}.
     */
    public void buildElement() {

        // Tokens are replaced in place in this list. buildElement must run before printHTML, which
        // reads templateLines and numberTemplateLines.
        this.templateLines = HTMLTemplateManager.getTemplate(this.templateName);

        // remember how many lines are in the template
        this.numberTemplateLines = this.templateLines.size();


        for (int ix = 0; ix < this.numberTemplateLines; ix++) {
            String token = this.templateLines.get(ix);

            // if the first character is a @, then we have a token
            if ((token.length() > 0) && (token.substring(0, 1).equals("@"))) {

                substituteTokenWithData(token, ix);

            }
        }

        // Runs after every substitution, so it sees the substituted lines.
        specialHandling();
    }

    /**
     * Does the actual swap of the token in the template with the data.
     * @param token
     * @param index
     */
    private void substituteTokenWithData(String token, int index) {
        // "@id" and "@parentId" are handled here; all other tokens go to replaceVariableInHtmlTemplate
        if (token.equals("@id")) {
            this.templateLines.set(index, getId());
        }
        else if (token.equals("@parentId")) {
            // The parent id is escaped for JavaScript, unlike "@id", which is inserted as built.
            this.templateLines.set(index, BaseElement.escapeJavaScriptCharacters(getParentElementId()));
        }
        else {
            String var = this.replaceVariableInHtmlTemplate(token);
            this.templateLines.set(index, var);
        }
    }

    /**
     * Returns the generated HTML
     *
     * @return The HTML of this field helper
     **/
    public String printHTML() {
        // Capacity guess of 50 characters per line; a 10-line template starts at 500.
        StringBuilder sb = new StringBuilder(50 * this.numberTemplateLines);

        // Before buildElement the line count is still 0, so this returns "".
        for (int ix = 0; ix < this.numberTemplateLines; ix++) {
            String token = this.templateLines.get(ix);
            // Only lines that are exactly "\r\n" are dropped. Other lines keep their own line
            // endings.
            if (!token.equals("\r\n")) { // leave out carriage return line feed pairs
                sb.append(token);
            }
        }

        return sb.toString();
    }

    /**
     * Gets the element id that is the owner of this field helper.
     * @return parentElementId
     */
    public String getParentElementId() {
        return this.parentElementId;
    }

    /**
     * Used by subclasses to construct unique ids.
     * @return The parent's HTML safe id
     */
    public String getParentHTMLSafeId() {
        return this.parentElementHTMLSafeId;
    }

    /**
     * Sanitizes a String
     *
     * @param originalString
     *            The string to be sanitized
     * @return The sanitized string
     */
    public String removeFunckyCharacters(final String originalString) {
        return BaseElement.removeFunckyCharacters(originalString);
    }

    /**
     * Returns a clone of the meta data element if there is one, otherwise null.
     *
     * @return a jdom2 Element. This element is not attached to a parent.
     */
    public Element renderSelfAsXML() {
        if (this.metaDataElement != null) {
            // A clone is returned so callers can attach it elsewhere without detaching the stored
            // element.
            return this.metaDataElement.clone();
        }
        return null;
    }

    /**
     * Gets the element specified from the XML meta data, or null if there is not one.
     * @return The metaDataElement
     */
    public Element getMetaDataElement() {
        return this.metaDataElement;
    }

    /**
     * Captures a meta data element that represents this object in its entirety, or null if there isn't one.
     *
     * @param metaDataElement
     *            The metaDataElement to set
     */
    public void setMetaDataElement(Element metaDataElement) {
        this.metaDataElement = metaDataElement;
    }

    /**
     * Simple class identity method to avoid instanceOf checks.
     * @return the css class name for this object
     */
    public abstract String getCSSClass();

    /**
     * Returns the combination of the parent field's HTML safe id and our css class.  For example:
     * &lt;someField id="someField"&gt; &lt;fieldHelper type="balloon" width="200"&gt;Some Field Help Tip.&lt;/fieldHelper&gt;&lt;/someField&gt;
     * will produce someField_fieldHelperBalloon
     *
     * @return the id
     */
    public String getId() {
        // e.g. parent id "someField" and CSS class "fieldHelperBalloon" give
        // "someField_fieldHelperBalloon".
        return getParentHTMLSafeId() + '_' + getCSSClass();
    }

    /**
     * Gets the styleClass (CSS class style) associated with this element
     *
     * @return The styleClass
     */
    public String getStyleClass() {
        return this.styleClass;
    }

    /**
     * Sets the styleClass (CSS class style) for this element
     *
     * @param styleClass
     *            The styleClass to set
     */
    public void setStyleClass(String styleClass) {
        this.styleClass = styleClass;
    }

    /**
     * {@inheritDoc}
     * By default returns no entries.  Subclasses override this to address their unique needs.
     * @see com.quatator.product.locale.IResourceBundleInfoProvider#getEntries()
     */
    @Override
    public List<ResourceBundleEntry> getEntries() {
        return NO_ENTRIES;
    }

    /**
     * Accessor for the {@link ResourceBundleName} associated with this object.  Derived from the element associated with this field helper.
     * {@inheritDoc}
     */
    @Override
    public final ResourceBundleName getResourceBundleName() {
        return this.parent.getResourceBundleName();
    }

    /**
     * Accessor for the {@link ResourceEntityKey} associated with this object.
     */
    @Override
    public final ResourceEntityKey getResourceBundleNameKey() {
        return this.parent.getResourceBundleNameKey();
    }

    /**
     * @return the fieldType
     */
    public String getType() {
        return this.type;
    }
}
