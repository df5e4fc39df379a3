package com.quatator.customlists;

import com.quatator.data.DataManager;
import com.quatator.html.optionutils.OptionList;

/**
 * ICustomListBuilder provides a contract to be followed whenever an option list needs to be
 * generated dynamically.  The implementing class should interrogate the provided DataManager
 * instance to acquire the necessary data to build the custom list instance.
 * <p>
 * Normally, the implementing class will be instantiated by the CustomListProvider.generate()
 * method.
 * 
 * @see CustomListProvider
 *
 */
public interface ICustomListBuilder {
	/**
	 * This method will generate an option list instance providing an instance of the DataManager
	 * as well as the custom list Key instance.  The DataManager may be used to query the application
	 * data and the Key can be used to acquire configuration information.
	 * <p>
	 * An instance of an OptionList will be provided.  Normally the method implementation will be responsible for populating
	 * the provided instance but an alternate instance may be created or selected and returned.
	 *  
	 * @param app        represents an instance of the DataManager; which may be used to access application transaction data
	 * @param key        the custom list key
	 * @param optionList represents the configuration information needed to generate the option list.  May also contain preconfigured elements.
	 * @return The OptionList instance which is decorated with the results of the generation logic contained within this method.
	 */
	public OptionList generate ( final DataManager app, final OptionList.Key key, final OptionList optionList ); 
	/**
	 * Returns the default value for the element that uses the generated option list.  It is only consulted when that
	 * element has no default value yet.
	 * 
	 * @param dataMgr    represents an instance of the DataManager; which may be used to access application transaction data
	 * @param key        the custom list key
	 * @param optionList the generated option list.
	 * @return String the key value of the item to use for the default value of the target element.
	 */
	public String getDefaultValue(final DataManager dataMgr, final OptionList.Key key, OptionList optionList);
}
