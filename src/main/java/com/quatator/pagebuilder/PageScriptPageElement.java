/*
 * Builds a page element that renders a script reference from page metadata. interpretMetaData
 * reads the content type and source from the element's attributes. Template substitution later
 * writes those values into the template lines and prefixes the source with the configured web
 * content prefix. The source can be replaced through the setter, and renderAlterableAttribute
 * emits whatever value it currently holds as a src attribute.
 */
package com.quatator.pagebuilder;

import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.logging.LoggingManager;
import com.quatator.utils.AppProperties;

import java.util.logging.Logger;

import org.jdom2.Attribute;
import org.jdom2.Element;

public class PageScriptPageElement extends BasePageElement {
    private static final Logger LOGGER = LoggingManager.getLogger(PageScriptPageElement.class.getPackage()
            .getName());

    private String              contentType;
    private String              scriptSource;

    public PageScriptPageElement(final Element pageElementMetaData, final Page owningPage) {
        super(pageElementMetaData, owningPage);
        this.templateName = getTemplateName("PAGE_SCRIPT");

    }

    @Override
    public void interpretMetaData() {
        // Falls back to text/javascript when the metadata has no contentType attribute.
        this.contentType = this.pageElementMetaData.getAttributeValue("contentType", "text/javascript");
        this.scriptSource = this.pageElementMetaData.getAttributeValue("src");

        // When the validator reports src as empty, a warning is logged and the source is stored as
        // an empty string.
        if (BaseValidator.checkIsEmpty(this.scriptSource)) {
            LOGGER.warning("PageScritp pageElement has invalid or missing attribute 'scriptSource'");
            this.scriptSource = "";
        }
    }

    @Override
    protected void substituteTokenWithData(final String token, final int index) {
        if (token.equals("@contentType")) {
            this.templateLines.set(index, this.contentType);
        }
        else if (token.equals("@src")) {
            // The prefix is read again on every @src substitution and defaults to null, in which
            // case the bare source is used.
            final String webContentPrefix = AppProperties.getAppProperties().getStringProperty("web_content_prefix",
                    null);

            final StringBuilder scriptSourcePath = new StringBuilder(64);
            // Prepend web_content prefix to the path if found.
            if (!BaseValidator.checkIsEmpty(webContentPrefix)) {
                // The two strings are joined directly with no separator, so prefix /web/ and
                // source js/app.js give /web/js/app.js.
                scriptSourcePath.append(webContentPrefix);
            }
            scriptSourcePath.append(this.scriptSource);
            this.templateLines.set(index, scriptSourcePath.toString());
        }
        else if (token.equals("@styleClass")) {
            super.substituteTokenWithData(token, index);
        }
        else {
            // Any token other than these three is rejected instead of being left in the template.
            throw new IllegalArgumentException("Invalid token encountered ==> " + token);
        }
    }

    /**
     * 
     * @return the script source
     */
    public String getScriptSource() {
        return this.scriptSource;
    }

    /**
     * 
     * @param scriptSource
     */
    public void setScriptSource(final String scriptSource) {
        this.scriptSource = scriptSource;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatator.pagebuilder.BasePageElement#renderAlterableAttribute(org.jdom2.Attribute)
     */
    @Override
    protected Attribute renderAlterableAttribute(final Attribute attribute) {
        // The incoming attribute is ignored, and a new src attribute holding the current script
        // source is returned, including any value set through setScriptSource.
        return new Attribute("src", this.scriptSource);
    }
}
