package com.quatator.domXML.view;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.shared.APException;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * A view defined by an element <code>&lt;view id="..." class="..."&gt;&lt;field id="path"/&gt;...&lt;/view&gt;</code>.
 * This base keeps the field's data at the view's first field (or, without fields, at the
 * field's own path) without conversion; subclasses convert or combine.
 */
public class View implements IView {

	private String id;

	private final List<String> fieldIds = new ArrayList<String>();

	/**
	 * Reads the definition.
	 *
	 * @param viewElement the view element
	 * @throws APException if it has no id
	 */
	public void init(Element viewElement) throws APException {
		this.id = viewElement.getAttributeValue("id");
		if (this.id == null || this.id.trim().isEmpty()) {
			throw new APException("A view needs an id attribute");
		}
		for (Element field : viewElement.getChildren("field")) {
			String fieldId = field.getAttributeValue("id");
			if (fieldId != null) {
				this.fieldIds.add(fieldId.trim());
			}
		}
	}

	@Override
	public String getId() {
		return this.id;
	}

	/**
	 * @return the first field of the definition, null when none
	 */
	public String getFirstFieldId() {
		return this.fieldIds.isEmpty() ? null : this.fieldIds.get(0);
	}

	/**
	 * @param associatedElementPath the field's own path
	 * @return where the data is kept: the first field of the view, else the field's own path
	 */
	protected String dataPath(String associatedElementPath) {
		return this.fieldIds.isEmpty() ? associatedElementPath : getFirstFieldId();
	}

	@Override
	public String read(APDataCollection data, int[] idArray, String defaultValue, String associatedElementPath) throws APException {
		return data.getFieldValue(dataPath(associatedElementPath), idArray, defaultValue);
	}

	@Override
	public void update(APDataCollection data, int[] idArray, String value, String associatedElementPath) {
		data.setFieldValue(dataPath(associatedElementPath), idArray, value);
	}

	@Override
	public void delete(APDataCollection data, int[] idArray, String associatedElementPath) {
		data.deleteElement(dataPath(associatedElementPath), idArray);
	}

	@Override
	public ElementPathExpression getElementPath(APDataCollection data, String associatedElementPath) {
		return data.parseFieldId(dataPath(associatedElementPath)).getElementPathExpression();
	}

	@Override
	public boolean isEmptyValue(String value) {
		return value == null || value.trim().isEmpty();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + this.id + " " + this.fieldIds + "]";
	}
}
