package com.quatator.dynamiclists;

import com.quatator.resource.ResourceException;

import org.jdom2.Element;

/**
 * DynamicListField represents all parameters describing the name, location, and formatting of data being entered into
 * the fieldList.
 * 
 */
public final class DynamicListField {
	public final static int FORMAT_INFO_TYPE = 1;
	public final static int ID_TYPE = 2;
	public final static int SINGLE_SPACE_TYPE = 3;
	private final static String DECODED_NON_BREAKING_SPACE = "\u00A0"; //the non-breaking space character
	private int type;
	private String value;
	
	/**
	 * Constructs a DynamicListField
	 * @param field the definition of the dynamic list field.
	 * @throws ResourceException for any errors while building the DynamicListField object.
	 */
	public DynamicListField(final Element field) throws ResourceException {

		final String attrTypeValue = field.getAttributeValue("type");
		// The type value is matched case-sensitively; any other value is rejected as a resource
		// error.
		if (attrTypeValue.equals("formatInfo")) {
			//type attribute is set to formatInfo
			type = FORMAT_INFO_TYPE;
		} else if (attrTypeValue.equals("id")) { 
			//type attribute is set to id
			type = ID_TYPE;
		} else if (attrTypeValue.equals("singleSpace")) { 
			//type attribute is set to singleSpace
			type = SINGLE_SPACE_TYPE;
		} else {
			throw new ResourceException("field element has an attribute 'type' " 
						+ "with an unrecognized value of: '" + attrTypeValue + "'");
		}

		// getText keeps surrounding whitespace, so spacing inside formatInfo text is preserved in
		// the display string.
		value = field.getText();
	}
	
	/**
	 * Gets the type info.
	 * @return the type info.
	 */
	public int getType() {
		return type;
	}
	
	/**
	 * Gets the value info.
	 * @return the value info.
	 */
	public String getValue() {
		// A singleSpace field ignores its element text. The non-breaking space is not collapsed or
		// trimmed the way an ordinary space can be when the text is rendered as HTML.
		if ( type == SINGLE_SPACE_TYPE ) {
			return DECODED_NON_BREAKING_SPACE;
		}
		return value;
	}
}
