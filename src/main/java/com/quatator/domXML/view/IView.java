package com.quatator.domXML.view;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.shared.APException;

/**
 * A view maps the value of a field, as shown on a page, to the data of a collection: it reads,
 * updates and deletes the field's data, possibly converting it.
 */
public interface IView {

	/**
	 * @return the view id, unique within its resource
	 */
	String getId();

	/**
	 * Reads the value of a field through this view.
	 *
	 * @param data the data collection
	 * @param idArray the indices of the repeating levels, may be null
	 * @param defaultValue returned when there is no data
	 * @param associatedElementPath the element path of the field using the view
	 * @return the value
	 * @throws APException if the data cannot be read
	 */
	String read(APDataCollection data, int[] idArray, String defaultValue, String associatedElementPath) throws APException;

	/**
	 * Stores the value of a field through this view.
	 *
	 * @param data the data collection
	 * @param idArray the indices of the repeating levels, may be null
	 * @param value the value
	 * @param associatedElementPath the element path of the field using the view
	 */
	void update(APDataCollection data, int[] idArray, String value, String associatedElementPath);

	/**
	 * Removes the data of a field.
	 *
	 * @param data the data collection
	 * @param idArray the indices of the repeating levels, may be null
	 * @param associatedElementPath the element path of the field using the view
	 */
	void delete(APDataCollection data, int[] idArray, String associatedElementPath);

	/**
	 * @param data the data collection
	 * @param associatedElementPath the element path of the field using the view
	 * @return the element path where the view keeps the field's data
	 */
	ElementPathExpression getElementPath(APDataCollection data, String associatedElementPath);

	/**
	 * @param value a value as shown on a page
	 * @return true when it means "no data"
	 */
	boolean isEmptyValue(String value);
}
