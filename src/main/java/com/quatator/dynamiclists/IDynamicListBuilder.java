package com.quatator.dynamiclists;

import com.quatator.data.DataManager;
import com.quatator.html.optionutils.OptionList;

/**
 * IDynamicListBuilder is responsible for populating an option list 
 * based upon selections stored during user input.
 * 
 */
public interface IDynamicListBuilder {

	/**
	 * Populates an option list.
	 * @param dataMgr the data manager that applies to the transaction.
	 * @param dynamicList the dynamic list template.
	 * @param displayList the old display list.
	 * @return the newly populated display list.
	 */
	public OptionList generate (final DataManager dataMgr, 
			final DynamicListTemplate dynamicList,
			final OptionList displayList);
	
	/**
	 * Returns the default value for the display list.
	 * @param dataMgr the data manager that applies to the transaction.
	 * @param dynamicList the dynamic list template.
	 * @param displayList the populated display list.
	 * @return the default value for the list.
	 */
	public String getDefaultValue (final DataManager dataMgr, 
				final DynamicListTemplate dynamicList, 
				final OptionList displayList);
}
