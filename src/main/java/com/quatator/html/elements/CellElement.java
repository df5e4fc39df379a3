package com.quatator.html.elements;

/**
 * This class represents the CELL HTML element
 *
 */
public class CellElement extends BaseElement {

    /**
     * Constructs a <code>CellElement</code>
     */
    public CellElement() {
        this.templateName = "CELL";
    }

    /**
     * Returns the value for a variable in the HTML template
     *
     * @param variable
     *            - The variable being requested
     * @return always null
     */
    @Override
    protected String replaceVariableInHtmlTemplate(String variable) {
        // Every template variable resolves to null, and the superclass lookup is never consulted.
        return null;
    }

    /**
     * Override for {@link BaseElement#specialHandling()}
     */
    @Override
    protected void specialHandling() {}
}
