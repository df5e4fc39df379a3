package com.quatator.html.optionutils;

import com.quatator.jsp.JSPHelper;
import com.quatator.locale.ResourceBundleName;
import com.quatator.logging.ExceptionLogger;
import com.quatator.product.locale.LocalizedValue;
import com.quatator.product.locale.ResourceBundleEntryKey;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the represents entries in a single option list.
 * <p>
 * An OptionEntry has one of three useful forms:
 * <li> Single value. This is useful for comma delimited values
 * <li>Value:Text pair. The value is delimited from the display text
 * <li>Value:Text:Title 3 tuple. Allows an additional piece of content to be attached
 * to each entry. 
 *
 */
public class OptionEntry implements Serializable {

	private static final long serialVersionUID = -3416229746476683731L;

	private final String value;

	private final String displayText;

	private final String title;

	private boolean selected;

	/**
	 * Not serialized; after deserialization it is null until setOriginalContainer is called.
	 */
	private transient OptionList originalContainer;

	/**
	 * Shared empty list used when no container is given, so the key and bundle lookups below can
	 * call it without checking for null.
	 */
	private static final OptionList NULL_CONTAINER = new OptionList();

	/**
	 * Constructor sets the display text and value to the text or value from the
	 * argument. If only the value is specified the constructor assumes that the
	 * value and display text are the same.
	 * 
	 * @param valueTextPair
	 *            A value pair has the form <i>value:text</i> or
	 *            <i>value:text:additional-information</i>
	 */
	public OptionEntry(String valueTextPair) {
		// This path always leaves the title empty, even when the input has a third part.
		this(ParseValueText.getValue(valueTextPair), ParseValueText.getText(valueTextPair));
	}

	/**
	 * Constructor for an option entry
	 * 
	 * @param value
	 *            option's value.
	 * @param displayText
	 *            option's display text.
	 */
	public OptionEntry(String value, String displayText) {
		this(value, displayText, "");
	}
	
	/**
	 * Constructor for an option entry
	 * 
	 * @param value
	 *            option's value.
	 * @param displayText
	 *            option's display text.
	 * @param selected
	 *            whether the option is selected.
	 */
	public OptionEntry(String value, String displayText, boolean selected) {
		this(value, displayText);
		// Set after delegation; every other constructor leaves selected false.
		this.selected = selected;
	}
	

	/**
	 * Constructor for an option entry
	 * 
	 * @param value
	 *            option's value
	 * @param displayText
	 *            option's display text
	 * @param originalContainer
	 *            the option list containing this entry
	 */
	public OptionEntry(String value, String displayText, OptionList originalContainer) {
		this(value, displayText, "", originalContainer);
	}

	/**
	 * Constructor for an option entry
	 * 
	 * @param value
	 *            option's value.
	 * @param displayText
	 *            option's display text.
	 * @param title
	 *            option's title text.
	 */
	public OptionEntry(String value, String displayText, String title) {
		this(value, displayText, title, NULL_CONTAINER);
	}

	/**
	 * Constructor for an option entry
	 * 
	 * @param value
	 *            option's value.
	 * @param displayText
	 *            option's display text.
	 * @param title
	 *            option's title text.
	 * @param originalContainer
	 *            the option list containing this entry
	 */
	public OptionEntry(String value, String displayText, String title, OptionList originalContainer) {
		this.value = value;
		this.displayText = displayText;
		this.title = title;
		// A null container is replaced by the shared empty list, but setOriginalContainer stores
		// whatever it is given.
		if (originalContainer == null) {
			this.originalContainer = NULL_CONTAINER;
		} else {
			this.originalContainer = originalContainer;
		}
	}

	/**
	 * Returns the localized Display text for the OptionEntry.
	 * 
	 * @return the Display text for the OptionEntry.
	 */
	public String getDisplayText() {
		ResourceBundleEntryKey entryKey = getEntryKey();
		ResourceBundleName bundleName = getResourceBundleName();
		// The localization key is the list's target plus this entry's value, so entries with the
		// same value in the same target share one translation.
		return LocalizedValue.getLocalizedValue(entryKey, bundleName, displayText);
	}

	/**
	 * Returns the Value text for the OptionEntry.
	 * 
	 * @return the Value text for the OptionEntry.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Returns the Title for the OptionEntry. This method may return the empty
	 * string.
	 * 
	 * @return the Title for the OptionEntry.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return this.toJSONString();
	}

	/**
	 * Convert to the JSON the OptionEntry as a JSON string.
	 * 
	 * @return JSON string representing the OptionEntry
	 */
	public String toJSONString() {
		return getJSONObject().toString();
	}

	/**
	 * Convert the OptionEntry to a JSON object.
	 * 
	 * @return JSON object representing the OptionEntry
	 */
	public JSONObject getJSONObject() {
		JSONObject jsonOutput = new JSONObject();

		try {
			// The title goes out as is, while displayText and value are prepared for JavaScript
			// first.
			jsonOutput.put("title", title);
			jsonOutput.put("selected", selected);
			jsonOutput.put("displayText", JSPHelper.prepareLabelForJavaScript(displayText));
			jsonOutput.put("value", JSPHelper.prepareForJavaScript(value));
		} catch (JSONException e) {
			// On failure, the partly filled object is still returned.
			ExceptionLogger.log(e, OptionEntry.class, "toJSONString");
		}

		return jsonOutput;
	}

	/**
	 * Returns the Option Entry as a String object.
	 */
	public String asString() {
		// Uses the raw display text, not the localized one, and leaves out the title.
		return ParseValueText.createValueTextPair(value, displayText);
	}

	/**
	 * Equality for OptionEntry is defined as having the same value.
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object another) {
		if (another instanceof OptionEntry) {
			if (this == another)
				return true;

			OptionEntry compareTo = (OptionEntry) another;
			// Equality uses only the value; display text, title and selected are ignored. A null
			// value makes equals and hashCode throw NullPointerException.
			return this.value.equals(compareTo.value);
		}
		return false;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return value.hashCode();
	}

	/**
	 * @return the resourceName
	 */
	private ResourceBundleName getResourceBundleName() {
		return originalContainer.getResourceBundleName();
	}

	/**
	 * @return the entryKey
	 */
	public ResourceBundleEntryKey getEntryKey() {
		OptionList.Key key = originalContainer.getKey();
		// An entry with no real container gets the null key, because the shared empty list is
		// built without a key.
		if (key == null) {
			return ResourceBundleEntryKey.getNullKey();
		}
		return ResourceBundleEntryKey.create(key.getTarget(), value);
	}

	/**
	 * @param originalContainer
	 *            the originalContainer to set
	 */
	public void setOriginalContainer(OptionList originalContainer) {
		this.originalContainer = originalContainer;
	}	
	
	/**
	 * @param selected
	 *            the selected flag to set
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	/**
	 * returns the selected flag 
	 * 
	 * @return yes, if the option is selected
	 */
	public boolean isSelected() {
		return this.selected;
	}
	
}
