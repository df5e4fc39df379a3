package com.quatator.html.optionutils;

import com.quatator.html.elements.HTMLTemplateManager;
import com.quatator.html.elements.IHTMLConstants;
import com.quatator.logging.LoggingManager;
import com.quatator.utils.AppProperties;
import com.quatator.utils.text.StringUtilities;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * Helper class that supports rendering radio and check box buttons. The HTML
 * markup for each option is taken from the templates held by the
 * HTMLTemplateManager.
 *
 */
public final class MultiElementOptionListPrinter {

	private static final Logger LOGGER = LoggingManager.getLogger(MultiElementOptionListPrinter.class.getPackage().getName());

	private static final String CHECKED = "checked=\"checked\"";

	private MultiElementOptionListPrinter() {
	}

	/**
	 * Generate a mult-lement control for the specified option list
	 * 
	 * @param elementType
	 *            refers to integer constant that indicate the type of element
	 *            to be rendered. Only accepts 2 (radio option) and 4
	 *            (checkbox option).
	 * @param elementName
	 *            the name of the html element to generate.
	 * @param id
	 *            the id of the html element to generate.
	 * @param value
	 *            the selected option of the html element.
	 * @param defaultValue
	 *            the default option of the html element.
	 * @param optionsList
	 *            the option list
	 * 
	 * @return HTML markup to handle array related controls.
	 * @throws IllegalArgumentException
	 *            if the element type is not supported
	 */
	public static String print(int elementType, String elementName, String id, String value, String defaultValue,
			OptionList optionsList) {

		String template = null;
		// Per the method contract, 2 selects the radio template and 4 the checkbox template.
		switch (elementType) {
			case IHTMLConstants.RADIO:
				template = StringUtilities.concatenate(HTMLTemplateManager.getTemplate("RADIO_OPTION"));
				break;
			case IHTMLConstants.CHECKBOX:
				template = StringUtilities.concatenate(HTMLTemplateManager.getTemplate("CHECKBOX_OPTION"));
				break;
			default:
				throw new IllegalArgumentException(
						" Invalid value of elementType sepcified  in method call, value passed in ==> "
								+ elementType);
		}

		String valueToRender = null;
		// A non-null value wins, even when empty; defaultValue is used only when value is null. If
		// both are null, nothing is checked.
		if (value != null) {
			valueToRender = value;
		} else if (defaultValue != null) {
			valueToRender = defaultValue;
		}

		return printMultiSelectControl(template, elementName, id, valueToRender, optionsList);
	}

	private static String printMultiSelectControl(String template, String elementName, String id, String selected,
			OptionList optionsList) {
		boolean matchFound = false;
		Properties substituteVariables = new Properties();
		substituteVariables.put("name", elementName);

		// Starting capacity is template length times entry count; for example, a 100-char template
		// with 5 options reserves 500 chars.
		StringBuffer buff = new StringBuffer(template.length() * optionsList.size());

		// The same Properties object is reused for every entry; each key is overwritten on each
		// pass. Properties rejects null, so an entry with a null value or display text throws
		// here.
		for (int ix = 0, count = optionsList.size(); ix < count; ix++) {
			final OptionEntry entry = optionsList.get(ix);
			final String value = entry.getValue();
			final String text = entry.getDisplayText();
			String checked = "";
			// Only an exact string match is checked; entries that repeat the selected value are
			// all checked.
			if (selected != null && selected.equals(value)) {
				checked = CHECKED;
				matchFound = true;
			}

			substituteVariables.put("checked", checked);
			substituteVariables.put("displayValue", text);
			substituteVariables.put("value", value);
			// The index suffix keeps ids distinct; for example, id "state" gives state_0, state_1
			// and so on.
			substituteVariables.put("id", id + "_" + ix);

			String htmlLine = AppProperties.checkForSubstitutions(template, substituteVariables);
			buff.append(htmlLine);
			buff.append("\r\n");
		}

		// An empty or null selection is not logged as a miss.
		if (!matchFound && selected != null && selected.length() > 0) {
			LOGGER.fine("No option found to match value ==> " + selected);
		}

		return buff.toString();
	}
}
