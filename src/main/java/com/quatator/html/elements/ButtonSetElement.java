package com.quatator.html.elements;

/**
 * This class represents an HTML element holding a set of buttons, rendered from the given template.
 *
 */
public class ButtonSetElement extends BaseElement {

    /**
     * Constructs a <code>ButtonSetElement</code> with the given template
     *
     * @param templateName the name of the template to render
     */
    public ButtonSetElement(String templateName) {
        // The template name is stored as given, without any check.
        this.templateName = templateName;
    }

    /**
     * Returns the value for a variable in the HTML template
     *
     * @param variable
     *            - The variable being requested
     * @return The string representing the value of the variable
     */
    @Override
    protected String replaceVariableInHtmlTemplate(String variable) {
        // Every variable is resolved as a localized UI prompt. This element defines no variables
        // of its own.
        return this.replaceLocalizedUIPromptVariable(variable, true);
    }

    /**
     * Override for {@link BaseElement#specialHandling()}.
     */
    @Override
    protected void specialHandling() {
    }
}
