package com.quatator.html.elements;

public class TextAreaElement extends BaseTextElement {

	/**
	 * Both default to 0 and render as "0" if never set.
	 */
	private int cols;
	private int rows;

	public TextAreaElement(){
		// set template name
		templateName = getTemplateName("TEXTAREA");
	}


	public void setColumns(int c) {
		cols = c;
	}

	public void setRows(int r) {
		rows = r;
	}

	@Override
    protected String replaceVariableInHtmlTemplate(final String variable) {
        // check for known variable replacement, and do it here
        // otherwise, pass it back to the base level
        if (variable.equals("@cols")) {
            return Integer.toString(cols);
        }

        if (variable.equals("@rows")) {
            return Integer.toString(rows);
        }

        if (variable.equals("@maxlength")) {
            // A max length of -1 renders nothing; any other value, e.g. 200, renders as
            // maxlength='200'.
            if (maxLength != BaseTextElement.NOT_INITIALIZED) {
                return "maxlength='" + Integer.toString(maxLength) + "'";
            } else {
                return "";
            }
        }

		return super.replaceVariableInHtmlTemplate(variable);
	}

	public int getColumns() {
		return cols;

	}
	public int getRows() {
		return rows;
	}



}
