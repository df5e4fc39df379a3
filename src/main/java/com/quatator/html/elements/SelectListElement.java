package com.quatator.html.elements;

import com.quatator.html.optionutils.OptionList;
import com.quatator.html.optionutils.OptionListPrinter;

/**
 * Implementation of the select list html component
 *
 */
public class SelectListElement extends BaseListElement {

	/**
	 * Default constructor
	 */
	public SelectListElement() {
		super();
		// Set after super(), so it replaces any template name the base constructor chose.
		templateName = getTemplateName("SELECTLIST");
	}


	/*
	 * (non-Javadoc)
	 * @see com.quatator.html.elements.BaseElement#replaceVariableInHtmlTemplate(java.lang.String)
	 */
	@Override
    protected String replaceVariableInHtmlTemplate(final String variable) {
		if (variable.equals("@options")) {
			OptionList optionlist = getOptionList();

			// Renders the @options token from the option list; the printer gets both the current
			// value and the default value.
			return OptionListPrinter.print(value, defaultValue, optionlist);
		}
		// A select has no readonly attribute: a read-only list is shown disabled.
		if (variable.equals("@readonly")) {
			return this.readonly ? " disabled='disabled' class='readonly' " : "";
		}
		return super.replaceVariableInHtmlTemplate(variable);


	}

	/* (non-Javadoc)
	 * @see com.quatator.html.elements.BaseElement#specialHandling()
	 */
	@Override
    protected void specialHandling() {
		// do nothing
	}

}
