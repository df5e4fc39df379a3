package com.quatator.domXML;

import org.jdom2.Element;

/**
 * Is told of the field reads, updates and deletes of the data collection it is installed on, see
 * {@link APDataCollection#setFieldAccessMonitor(IFieldAccessMonitor)}.
 */
public interface IFieldAccessMonitor {

	/**
	 * A field was read.
	 *
	 * @param dataCollection the data collection
	 * @param fieldId the field
	 * @param element the element holding the field
	 * @param index the indices the field was read with, may be null
	 * @param value the value read
	 * @param governingElementPath the element path of the field
	 */
	void onRead(APDataCollection dataCollection, APDataCollection.FieldId fieldId, Element element, int[] index,
			String value, ElementPathExpression governingElementPath);

	/**
	 * A field was set.
	 *
	 * @param dataCollection the data collection
	 * @param fieldId the field
	 * @param element the element holding the field
	 * @param index the indices the field was set with, may be null
	 * @param value the new value
	 * @param governingElementPath the element path of the field
	 */
	void onUpdate(APDataCollection dataCollection, APDataCollection.FieldId fieldId, Element element, int[] index,
			String value, ElementPathExpression governingElementPath);

	/**
	 * An element was deleted.
	 *
	 * @param dataCollection the data collection
	 * @param fieldId the field naming the element
	 * @param element the element removed
	 * @param index the indices the element was deleted with, may be null
	 */
	void onDelete(APDataCollection dataCollection, APDataCollection.FieldId fieldId, Element element, int[] index);

	/**
	 * @return true when this monitor assigns the <code>id</code> attributes of new aggregates, so the
	 *         data collection does not
	 */
	boolean managesIdAttributes();
}
