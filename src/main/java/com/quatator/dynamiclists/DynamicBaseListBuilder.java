package com.quatator.dynamiclists;

import com.quatator.data.DataManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.IdIterator;
import com.quatator.html.optionutils.OptionEntry;
import com.quatator.html.optionutils.OptionList;
import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;

/**
 * DynamicBaseListBuilder is responsible for populating denormalized information elements into an option list after
 * searching the underlying data structure for atomic data values.
 * 
 */
public class DynamicBaseListBuilder implements IDynamicListBuilder {
	/**
	 * A returnValueId equal to this keyword makes each option's value its own display text instead
	 * of a field read by path.
	 */
	private static final String USE_DISPLAY_ITEM_AS_RETURN_VALUE_SIGNAL = "USE_DISPLAY_ITEM";
	
	/**
	 * Builds an option list by iterating over the DataManager's
	 * APDataCollection and using the DynamicListTemplate.
	 * 
	 * @param dataManager
	 *            the data manager object
	 * @param template
	 *            the {@link DynamicListTemplate} object
	 * @param existingList
	 *            the existing list (may be null). If not 'null' the 
	 *            generate routine will populate options in this existing
	 *            list.
	 * @return the populated OptionList instance; if the input existingList 
	 * parameter was not null, this instance is the same object.
	 */
	@Override
	public OptionList generate(final DataManager dataManager, final DynamicListTemplate template,
			final OptionList existingList) {

		OptionList existingListToUpdate = existingList;
		
		try {
			// With no list supplied, a new one is created and returned. Otherwise options are
			// appended to the caller's list, and its existing entries are kept.
			if ( existingListToUpdate == null ) {
				existingListToUpdate = new OptionList();
			}
			
			final APDataCollection apData = dataManager.getAPDataCollection();
			final String baseGroupElementPath = template.getGroupId();
			final ElementPathExpression elementPath = new ElementPathExpression(baseGroupElementPath);

			final IdIterator it = new IdIterator(elementPath, apData.getName());
			final DynamicListField[] elementsAndFormatInfo = template.getFieldList();
			
			// Determine how the return value option is to be computed.
			// 
			// If the special keyword was set up as the return id, this is an
			// indicator that the denormalized field info value is to be used.
			// In this case there is no element path specified indicating how to 
			// navigate from the group entity to find the correct element, so
			// the useDisplayItemAsReturnValue flag is set to true.
			//
			// Otherwise we expect that the return value was set up to be the
			// element path from group entity to find correct element.
			String returnValuePath = template.getReturnValueId();
			boolean useDisplayItemAsReturnValue = false;
			if ( USE_DISPLAY_ITEM_AS_RETURN_VALUE_SIGNAL.equals(returnValuePath) ) {
				useDisplayItemAsReturnValue = true;
			}

			// Now, get the list items.
			int[] idArray;
			// Each idArray identifies one occurrence of the group entity; findNext returns null
			// once no occurrences remain.
			while ( (idArray = it.findNext(apData)) != null ) {

				// Perform boolean enable test. If it fails, do not add it to the list.
				if ( !enable(apData, baseGroupElementPath, idArray, existingListToUpdate) ) {
					continue;
				}
				
				final StringBuffer displayListItem = new StringBuffer();
				// Denormalize the list as indicated in the 
				// ordered fieldList from the template element. 
				for (int ix = 0; ix < elementsAndFormatInfo.length; ix++) {
					String fieldValue;
					final DynamicListField fieldItem = elementsAndFormatInfo[ix];
					// Literal types contribute their text directly; singleSpace yields a
					// non-breaking space.
					if (fieldItem.getType() == DynamicListField.FORMAT_INFO_TYPE ||
							fieldItem.getType() == DynamicListField.SINGLE_SPACE_TYPE) {
						fieldValue = fieldItem.getValue();
					} else { // id types
						// The field path is read relative to the current group occurrence; a
						// missing value contributes "".
						fieldValue = apData.getFieldValue(fieldItem.getValue(), idArray, "");
					}
					displayListItem.append(fieldValue);
				}
				
				// determine and format the return value selected based upon selections done above.
				String returnValue;
				if ( useDisplayItemAsReturnValue ) {
					returnValue = displayListItem.toString();
				} else {
					// A missing return field gives the option an empty value, not an error.
					returnValue = apData.getFieldValue(returnValuePath, idArray, "");
				}
					
				final OptionEntry entry = new OptionEntry(returnValue, displayListItem.toString());
				existingListToUpdate.add(entry);
			}
			// End of option list denormalization.
			return existingListToUpdate;
		} catch (APException apEx) {
			ExceptionLogger.log(apEx, getClass(), "generate");
			// The interface method declares no checked exceptions, so the logged APException is
			// rethrown unchecked.
			throw new IllegalArgumentException(apEx);
		}
	}
	
	/**
	 * Returns the value of the first element in the display list.
	 * @param dataMgr the dataManager that applies to the transaction.
	 * @param template the dynamic list template.
	 * @param displayList the populated display list.
	 * @return the value of the first element in the list or "".
	 */
	@Override
	public String getDefaultValue (final DataManager dataMgr, final DynamicListTemplate template,
			final OptionList displayList) {
		String result = "";
		// An empty list has no default value, so "" is returned.
		if ( displayList.size() == 0 ) {
			return result;
		}
		final OptionEntry firstItemInList = displayList.get(0); 
		// This is the option's return value, not its display text.
		result = firstItemInList.getValue();
		
		return result;
	}
	
	/**
	 * Returns a flag indicating if the item should be added to the list.  The default
	 * implementation returns true always.  Can be overridden to verify the item against a field.
	 * If the enable check fails, then the item is not added to the list.
	 * @param apData the data collection object.
	 * @param groupElementPath the element path of the group entity.
	 * @param idArray the index values for the entity.
	 * @param displayList the current display list without the item being tested.
	 * @return a boolean flag indicating if the list entry should be added.
	 */
	protected boolean enable (final APDataCollection apData, final String groupElementPath,
			final int[] idArray, final OptionList displayList) {
		return true;
	}

}
