package com.quatator.html.elements;

/**
 * A link element.
 * 
 */
public class LinkElement extends BaseElement {
	private String icon;

	/**
	 * Constructor.
	 */
	public LinkElement() {
		templateName = getTemplateName("LINK");
	}

	/**
	 * Sets the icon image within the link element
	 * 
	 * @param icon
	 *            represents the name of the elements' icon
	 */
	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * Replaces a variable in the html template with another string value.
	 * 
	 * @param variable
	 *            represent a variable name in the html
	 * @return a value to replace
	 */
	@Override
	protected String replaceVariableInHtmlTemplate(String variable) {
		if (variable.equals(IHTMLConstants.ICON)) {
			// An unset icon yields an empty string rather than null.
			return icon == null ? "" : icon;
		}
		// Other variables are resolved by the base class.
		return super.replaceVariableInHtmlTemplate(variable);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void specialHandling() {
		// nothing to do
	}

}
