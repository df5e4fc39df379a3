package com.quatator.html.optionutils;

import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.jsp.JSPHelper;
import com.quatator.logging.LoggingManager;

import java.util.Iterator;
import java.util.logging.Logger;

/*
 *
 * Helper class which is able to output an option list.
 *
 *
 */
public final class OptionListPrinter
{
	private static final int ENTRY_BUFFER_ESTIMATE = 40;
	private final static Logger LOGGER = LoggingManager.getLogger(OptionListPrinter.class.getPackage().getName());

	private static final String OPTION_OPEN = "<option value=\"";
	private static final String OPTION_TITLE = "\" title=\"";
	private static final String OPTION_OPEN_END = "\">";
	private static final String OPTION_CLOSE = "</option>";
	private static final String OPTION_OPEN_SELECTED = "\" selected >";

	private OptionListPrinter()
	{
	}

	/**
	 * Generates an XHTML option list from an option list description.
	 *
	 * @param value
	 *            The selected value
	 * @param defaultValue
	 *            The default value
	 * @param optionsList
	 *            The possible list of values
	 * @return The html option list
	 */
	public static String print(String value, String defaultValue, OptionList optionsList)
	{
		String showValue = value;
		if (showValue == null)
		{
			// The default applies only when value is null. An empty value is kept and matches an
			// option whose value is empty.
			showValue = defaultValue;
		}

		return printHTMLShowSelected(showValue, optionsList);
	}

	/**
	 * Renders the option tags, marking the entry whose value equals selected.
	 *
	 * @param selected
	 *            The selected value
	 * @param optionsList
	 *            The list of options.
	 * @return A string containing XHTML select options
	 */
	private static String printHTMLShowSelected(String selected, OptionList optionsList)
	{
		boolean matchFound = false;
		// Forty characters per option is only the starting capacity, and the builder grows past
		// it. An empty list returns "".
		StringBuilder buff = new StringBuilder(ENTRY_BUFFER_ESTIMATE*optionsList.size());
		Iterator<OptionEntry> it = optionsList.iterator();
		while (it.hasNext())
		{
			OptionEntry entry = it.next();
			String title = entry.getTitle();
			// getTitle must not return null. An empty title adds no title attribute. A non-empty
			// one carries its own attribute prefix and opening quote.
			if (title.length()>0) {
				title = OPTION_TITLE + JSPHelper.prepareForHTML(title);
			}
			String rawValue = entry.getValue();
			String encodedValue = JSPHelper.prepareForHTML(rawValue);
			String encodedDisplayText = JSPHelper.prepareForHTML(entry.getDisplayText());

			buff.append(OPTION_OPEN);
			buff.append(encodedValue);
			buff.append(title);

			// Compared against the raw value before HTML encoding, so escaped characters still
			// match. Every entry with an equal value is marked selected.
			if (selected != null && selected.equals(rawValue))
			{
				matchFound = true;

				// Like OPTION_OPEN_END, this constant also closes the quote of the value or title
				// attribute.
				buff.append(OPTION_OPEN_SELECTED);

			}
			else
			{

				buff.append(OPTION_OPEN_END);

			}
			buff.append(encodedDisplayText);
			buff.append(OPTION_CLOSE);
			buff.append("\r\n");
		}
		// Logs only when no option matched and BaseValidator.checkIsEmpty does not report the
		// selection as empty.
		if (!matchFound && !BaseValidator.checkIsEmpty(selected))
		{

			LOGGER.info("No option found to match value ==> " + selected);

		}

		return buff.toString();
	}
}
