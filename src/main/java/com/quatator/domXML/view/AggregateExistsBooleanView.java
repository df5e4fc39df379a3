package com.quatator.domXML.view;

import com.quatator.domXML.APDataCollection;
import com.quatator.shared.APException;

import org.jdom2.Element;

/**
 * Shows whether an aggregate (the view's first field) exists as a boolean value: attribute
 * <code>trueValue</code> (default <code>true</code>) when it exists, <code>falseValue</code>
 * (default <code>false</code>) when not. Storing the true value creates the aggregate, any other
 * value removes it.
 */
public class AggregateExistsBooleanView extends View {

	private String trueValue = "true";

	private String falseValue = "false";

	@Override
	public void init(Element viewElement) throws APException {
		super.init(viewElement);
		this.trueValue = viewElement.getAttributeValue("trueValue", this.trueValue);
		this.falseValue = viewElement.getAttributeValue("falseValue", this.falseValue);
	}

	/**
	 * @param value a value
	 * @return true when it is the true value (ignoring case)
	 */
	public boolean isTrueValue(String value) {
		return value != null && this.trueValue.equalsIgnoreCase(value.trim());
	}

	@Override
	public String read(APDataCollection data, int[] idArray, String defaultValue, String associatedElementPath) {
		return data.exists(dataPath(associatedElementPath), idArray) ? this.trueValue : this.falseValue;
	}

	@Override
	public void update(APDataCollection data, int[] idArray, String value, String associatedElementPath) {
		String path = dataPath(associatedElementPath);
		boolean exists = data.exists(path, idArray);
		if (isTrueValue(value) && !exists) {
			data.addElement(data.parseFieldId(path).getElementPathExpression(), idArray);
		} else if (!isTrueValue(value) && exists) {
			data.deleteElement(path, idArray);
		}
	}

	@Override
	public boolean isEmptyValue(String value) {
		return !isTrueValue(value);
	}
}
