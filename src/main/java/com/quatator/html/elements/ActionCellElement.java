package com.quatator.html.elements;

import java.util.Collections;
import java.util.List;

/**
 * This class represents the ACTION_CELL HTML element that provides a cell containing one or more action elements.
 **/
public class ActionCellElement extends BaseElement {

    private List<ActionElement> actionElements;

    /**
     * Constructs a <code>ActionCellElement</code>
     *
     * @param actionElements
     *            a list of action elements
     */
    public ActionCellElement(List<ActionElement> actionElements) {
        this(actionElements, false);
    }

    /**
     * Constructs a <code>ActionCellElement</code>
     *
     * @param actionElements
     *            a list of action elements
     * @param isReadOnly
     *            whether or not this cell is read only
     */
    public ActionCellElement(List<ActionElement> actionElements, boolean isReadOnly) {
        this.templateName = "ACTION_CELL";
        // The list is wrapped, not copied: actions cannot be added or removed through this
        // element, but later changes to the caller's list still show up here. A null list throws
        // NullPointerException.
        this.actionElements = Collections.unmodifiableList(actionElements);
        this.readonly = isReadOnly;
    }

    /**
     * Override for {@link BaseElement#specialHandling()}
     **/
    @Override
    protected void specialHandling() {
        // no-op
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
        if ("@readonly".equals(variable)) {
            return isReadOnly() ? "read-only" : "";
        }

        // Every variable other than "@readonly" gets the joined HTML of all actions, which are
        // regenerated on each call. An empty list gives "".
        StringBuilder helperHTML = new StringBuilder();

        for (ActionElement actionElement : this.actionElements) {
            actionElement.generateHTML();
            helperHTML.append(actionElement.printHTML());
        }

        return helperHTML.toString();
    }
}
