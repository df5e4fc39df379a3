package com.quatator.html.elements;

/**
 * The HiddenElement class encasulates an html hidden element.
 * 
 */
public class HiddenElement extends BaseElement {

	/**
	 * Constructor.
	 */
	public HiddenElement() {
		// The name matches IHTMLConstants.TN_HIDDEN.
		templateName = getTemplateName("HIDDEN");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void specialHandling() {
		// No special handling needed
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String replaceVariableInHtmlTemplate(String variable) {
		// No additional replacement needed
		return null;
	}

}
