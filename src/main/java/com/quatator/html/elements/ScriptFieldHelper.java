/*
 * Holds the settings of a script reference field and fills them into the SCRIPT template, or into
 * the template named by a non-empty HTML definition id. Substitution maps @src, @icon, @function
 * and @linkText to the stored values and passes anything else to the base field helper. The
 * special handling step then removes the script tag lines when no source file was given.
 */
package com.quatator.html.elements;

import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.utils.AppProperties;

/**
 * Used to render a script reference in the page.
 */
public class ScriptFieldHelper extends BaseFieldHelper {

    private String  sourceFile;
    private String  iconFile;
    private String  function;
    private String  linkText;
    private String  htmlDefinitionId;

    /**
     * Standard constructor
     * 
     * @param parent the parent base element.
     */
    public ScriptFieldHelper(final BaseElement parent) {
        // set template name
        super(parent, "SCRIPT");
    }

    public void setSourceFile(final String sourceFile) {
        this.sourceFile = sourceFile;
    }

    public void setIconFile(final String iconFile) {
        this.iconFile = iconFile;
    }

    public void setFunction(final String function) {
        this.function = function;
    }

    public void setLinkText(final String linkText) {
        this.linkText = linkText;
    }

    public String getHtmlDefinitionId() {
        return htmlDefinitionId;
    }

    /**
     * An empty or null id is stored but leaves the current template name in place.
     */
    public void setHtmlDefinitionId(final String htmlDefinitionId) {
        this.htmlDefinitionId = htmlDefinitionId;
        if (!BaseValidator.checkIsEmpty(htmlDefinitionId)) {
            templateName = htmlDefinitionId;
        }
    }

    @Override
    protected String replaceVariableInHtmlTemplate(final String variable) {
        // check for known variable replacement, and do it here
        // otherwise, pass it back to the base level
        if (variable.equals("@src")) {
            // A non-empty web_content_prefix property is prepended, so prefix "/static/" and
            // source "js/calc.js" give "/static/js/calc.js". Otherwise the source is returned
            // unchanged, including when it is null or empty.
            if (!BaseValidator.checkIsEmpty(sourceFile)) {
                final String webContentPrefix = AppProperties.getAppProperties().getStringProperty(
                        "web_content_prefix", "");
                if (!BaseValidator.checkIsEmpty(webContentPrefix)) {
                    final StringBuilder buf = new StringBuilder(webContentPrefix);
                    buf.append(sourceFile);
                    return buf.toString();
                }

            }

            return sourceFile;
        }
        if (variable.equals("@icon")) {
            return iconFile;
        }
        if (variable.equals("@function")) {
            return function;
        }
        if (variable.equals("@linkText")) {
            return linkText;
        }

        return super.replaceVariableInHtmlTemplate(variable);
    }

    @Override
    protected void specialHandling() {
        /*
         * Without a source file, blank out the lines holding the script start and end tags.
         */
        if (BaseValidator.checkIsEmpty(sourceFile)) {
            // Lines are compared after trimming, so indented tags still match. A one-line pair
            // such as <script src='x'></script> meets both tests and is blanked, while lines
            // between separate start and end tags are kept.
            for (int ix = 0; ix < numberTemplateLines; ix++) {
                final String token = templateLines.get(ix).trim();
                if (token.startsWith("<script")) {
                    templateLines.set(ix, "");
                }
                if (token.endsWith("</script>")) {
                    templateLines.set(ix, "");
                }
            }
        }
    }

    @Override
    public String getCSSClass() {
        return "script";
    }

    public String getSourceFile() {
        return sourceFile;
    }

    public String getIconFile() {
        return iconFile;
    }

    public String getFunction() {
        return function;
    }

    public String getLinkText() {
        return linkText;
    }
}
