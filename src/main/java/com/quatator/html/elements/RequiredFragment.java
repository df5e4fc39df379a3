package com.quatator.html.elements;

/**
 * This class is responsible for rendering the 'required' marker for labels of fields which are
 * required.
 */
public class RequiredFragment extends BaseElement {

    public RequiredFragment() {
        // set template name
        templateName = "REQUIRED";
    }

    @Override
    protected void specialHandling() {
        // drop the last two characters of the first template line.
        String s = templateLines.get(0);
        // Requires a first template line of at least two characters, or substring throws.
        templateLines.set(0, new String(s.substring(0, s.length() - 2)));
    }

    @Override
    protected String replaceVariableInHtmlTemplate(final String variable) {
        // No variables are substituted; every token yields null.
        return null;
    }
}
