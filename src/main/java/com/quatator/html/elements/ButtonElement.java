package com.quatator.html.elements;

/**
 * This class represents the ACTION_BUTTON HTML element
 *
 */
public class ButtonElement extends BaseElement {

    /** Stores the javascript source for the button */
    private String source;

    /**
     * Constructs a <code>ButtonElement</code>
     */
    public ButtonElement() {
        this.templateName = this.getTemplateName("ACTION_BUTTON"); //$NON-NLS-1$
    }

    /**
     * Gets the javascript for the button
     *
     * @return The source of the javascript represented by the button
     */
    public String getSource() {
        return this.source;
    }

    /**
     * Sets the javascript for the button
     *
     * @param source
     *            The source of a function to be called by this button when the user clicks on it.
     *            If it contains no opening parenthesis, a call with 0 arguments is assumed and
     *            <code>"();"</code> is appended.
     */
    public void setSource(final String source) {
        // e.g. "save" becomes "save();", while "save(1)" is kept as is. A null source throws
        // NullPointerException.
        if(source.indexOf('(') == -1) {
            this.source = source + "();"; //$NON-NLS-1$
        }
        else {
            this.source = source;
        }

    }

    /**
     * Override for {@link BaseElement#specialHandling()}
     */
    @Override
    protected void specialHandling() {
    }

    /**
     * Returns the value for a variable in the HTML template
     *
     * @param variable
     *            - The variable being requested
     * @return The string representing the variable within the template
     */
    @Override
    protected String replaceVariableInHtmlTemplate(final String variable) {
        if (variable.equals("@src")) { //$NON-NLS-1$
            // Returns null if setSource was never called.
            return this.source;
        }
        else {
            return super.replaceVariableInHtmlTemplate(variable);
        }
    }


}
