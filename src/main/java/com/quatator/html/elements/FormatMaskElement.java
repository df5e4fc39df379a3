package com.quatator.html.elements;

import com.quatator.fieldformatmask.FormatMaskType;
import com.quatator.logging.ExceptionLogger;
import com.quatator.pagebuilder.BasePageElement;
import com.quatator.pagebuilder.Page;
import com.quatator.utils.text.StringUtilities;
import com.quatator.xml.XMLOutputterFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

/**
 * The FormatMaskElement class encapsulates a format mask.
 * 
 */
public class FormatMaskElement {

	/**
	 * String for the format mask XML tag.
	 */
	public static final String FORMATMASK_TAG = "formatMask";

	private final BaseElement parent;
	private final String type;
	/**
	 * A format mask can be a raw format mask (e.g. custom mask) or one represented by a string (e.g. a field spec
	 * mask). * If this String is one of the pre defined masks ({@link FormatMaskType#STRING}, {@link FormatMaskType#NUMERIC},
	 * {@link FormatMaskType#ALPHA}, etc.)
	 * <ul>
	 * <li>example: {@link FormatMaskType#ALPHA} ==> "A"</li>
	 * </ul>
	 * If the type of this String is {@link FormatMaskType#CUSTOM_MASK} or {@link FormatMaskType#CUSTOM_NUMERIC}, it is
	 * the raw value retrieved from a &lt;formatMask&gt; configuration element. {@link #formatMaskElement}.
	 * <ul>
	 * <li>example for {@link FormatMaskType#CUSTOM_MASK} formatMaskValue would be: 'MM/dd/yyyy';</li>
	 * <li>example for {@link FormatMaskType#CUSTOM_NUMERIC} * formatMaskValue would be:
	 * maxIntegerDigits=10,maxFractionDigits=4,decimalSeparator=.,groupSeparator=* ",",groupSize=3,positivePrefix='+',
	 * negativePrefix='-',plusSignMandatory=false,parseIntegerOnly=false;</li>
	 * </ul>
	 */
	private final String formatMask;
	private final String id;

	/**
	 * This holds the actual FormatMask XML element that this wrapper represents.
	 */
	private final Element formatMaskElement;

	/**
	 * @param parent
	 *            Parent BaseElement referencing this FormatMaskElement
	 * @param formatMaskElement
	 *            XML formatMask element
	 */
	public FormatMaskElement(BaseElement parent, Element formatMaskElement) {
		this.parent = parent;
		this.formatMaskElement = formatMaskElement;
		type = formatMaskElement.getAttributeValue("type");
		id = formatMaskElement.getAttributeValue("id");

		// Fails fast on an unknown type, so the later lookups of getFormatMaskType(type) in this
		// class always get a non-null value, since type is final.
		FormatMaskType formatMaskInstance = FormatMaskType.getFormatMaskType(type);
		if (formatMaskInstance == null) {
			// If we don't have a custom mask and the type in the config xml is not a valid type
			throw new IllegalArgumentException("No FormatMaskType defined for " + type);
		}

		// Determine the format mask value (e.g. mask or numeric definition)
		if (formatMaskInstance == FormatMaskType.CUSTOM_MASK || formatMaskInstance == FormatMaskType.CUSTOM_NUMERIC) {
			// Custom types take the mask from the element's trimmed text; an empty or
			// whitespace-only body is rejected.
			formatMask = formatMaskElement.getTextTrim();
			if (StringUtilities.isEmpty(formatMask)) {
				throw new IllegalArgumentException("No value for custom format mask ");
			}
		} else {
			// Predefined types ignore the element text and use the mask that their FormatMaskType
			// defines.
			formatMask = formatMaskInstance.getFormatMask();
		}
	}

	/**
	 * Get the parent BaseElement instance for the current FormatMaskElement instance.
	 * 
	 * @return the parentElement
	 */
	public BaseElement getParent() {
		return parent;
	}

	/**
	 * Get the parent BasePageElement instance for the current FormatMaskElement instance.
	 * 
	 * @return the parentElement
	 */
	public BasePageElement getParentPageElement() {
		// Assumes the parent has a page element; getFieldLabel shows that it can be null.
		return getParent().getParentPageElement();
	}

	/**
	 * Returns the parentPage instance, being the owner of the FormMaskElement
	 * 
	 * @return the current parentPage instance.
	 */
	public Page getOwningPage() {
		return getParentPageElement().getOwningPage();
	}

	/**
	 * Get the type of this format mask.
	 * 
	 * @return the type of format mask for the current instance.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Get the value for this format mask.
	 * 
	 * @return the formatMask value
	 */
	public String getFormatMask() {
		return formatMask;
	}

	/**
	 * @return the parent's element id
	 */
	public String getFieldId() {
		return getParent().getId();
	}

	/**
	 * @return the parent's field label
	 */
	public String getFieldLabel() {
		BasePageElement pageElement = getParentPageElement();
		if (pageElement != null) {
			// For example, legend "Driver" and label "Name" give "Driver.Name".
			return getParentPageElement().getLegend() + "." + getParent().getLabel();
		} else {
			return getParent().getLabel();
		}
	}

	/**
	 * @return a {@link Element} instance representing the raw format mask element.
	 */
	public Element getValidationElement() {
		return formatMaskElement;
	}

	/**
	 * Returns the string representation of the current instance.
	 * 
	 * @return the string representation of this instance.
	 */
	@Override
	public String toString() {
		final StringBuilder myString = new StringBuilder();
		myString.append("FormatMaskElement dump: ");
		myString.append(", type='");
		myString.append(type);
		myString.append("', value='");
		myString.append(formatMask);
		myString.append(", raw format mask element XML='");
		myString.append(dumpElement(formatMaskElement));
		myString.append("', parent base element field id='");
		myString.append(getFieldId());
		myString.append("'");
		return myString.toString();
	}

	/**
	 * Dumps out the jdom element as a string.
	 * 
	 * @param elem
	 *            JDom2 element to dump
	 * @return String value of formatMask element
	 */
	private static String dumpElement(Element elem) {
		try {
			if (elem == null) {
				return null;
			}
			// This is only the initial capacity; the stream grows as needed.
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream(8196);
			XMLOutputter outputter = XMLOutputterFactory.create(null, false);
			outputter.output(elem, outputStream);
			outputStream.close();
			// Decodes the bytes with the platform default charset.
			return outputStream.toString();
		} catch (IOException ioEx) {
			ExceptionLogger.log(ioEx, FormatMaskElement.class, "dumpElement");
			return null;
		}
	}

	/**
	 * Getter method for {@link #id} attribute.
	 * 
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Returns if the mask type supports character masks
	 */
	public boolean supportsMask() {
		return FormatMaskType.getFormatMaskType(type).supportsMask();
	}

	/**
	 * @param c
	 *            Checks with the mask if the supplied character is a Format type mask character or a regular literal.
	 * @return Whether the character is a mask formatting character in a mask.
	 */
	public boolean isFormatCharacter(char c) {
		return FormatMaskType.getFormatMaskType(type).isFormatCharacter(c);
	}

	/**
	 * @return the formatting settings normally applies to a number format. Specifies how to format the number.
	 */
	public String getFormatSettings() {
		// Mask types have no number settings and get an empty object.
		if (supportsMask()) {
			return "{}";
		} else {
			// The locale is fixed to US, whatever the user's locale.
			FormatMaskType.FormatInfo formattingInfo = FormatMaskType.getFormatMaskType(type).getFormatInfo(Locale.US, formatMask);
			StringBuilder formatSettingsJSon = new StringBuilder();
			// Builds a JavaScript object literal with unquoted keys and single-quoted strings,
			// such as
			// {MaximumFractionDigits:2,GroupingSize:3,PositivePrefix:'',DecimalSeparator:'.',GroupingSeparator:','}.
			formatSettingsJSon.append("{");
			formatSettingsJSon.append("MaximumFractionDigits:");
			formatSettingsJSon.append(formattingInfo.getMaximumFractionDigits());
			formatSettingsJSon.append(",GroupingSize:");
			formatSettingsJSon.append(formattingInfo.getGroupingSize());
			formatSettingsJSon.append(",PositivePrefix:'");
			formatSettingsJSon.append(formattingInfo.getPositivePrefix());
			formatSettingsJSon.append("'");
			formatSettingsJSon.append(",DecimalSeparator:'");
			formatSettingsJSon.append(formattingInfo.getDecimalSeparator());
			formatSettingsJSon.append("'");
			formatSettingsJSon.append(",GroupingSeparator:'");
			formatSettingsJSon.append(formattingInfo.getGroupingSeparator());
			formatSettingsJSon.append("'");
			formatSettingsJSon.append("}");
			return formatSettingsJSon.toString();
		}
	}

	/**
	 * @param value
	 *            to be formatted
	 * @return the formatted value, or the unchanged value if it cannot be formatted
	 */
	public String getFormattedValue(String value) {
		// Only non-mask (number) types are formatted here; mask types return the input unchanged.
		if (supportsMask()) {
			return value;
		} else {
			try {
				return FormatMaskType.getFormatMaskType(type).getFormattedValue(value, Locale.US, formatMask);
			} catch (IllegalArgumentException e) {
				ExceptionLogger.log(e, getClass(), "getFormattedValue()");
				return value;
			}

		}
	}

}
