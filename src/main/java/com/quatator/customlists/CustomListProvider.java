package com.quatator.customlists;

import com.quatator.data.DataManager;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.optionutils.OptionList;
import com.quatator.logging.ExceptionLogger;

/**
 * CustomListProvider is responsible for dynamically configuring a custom list.  It is designed to instantiate a dynamic
 * class that implements the ICustomListBuilder interface.
 */
public class CustomListProvider {
	
	/**
	 * Generates a option list using the key parameter to derive a class name of the implementor of ICustomListBuilder
	 * @param dataMgr the data manager handed to the builder.
	 * @param key the parameter object used to identify the builder that will be instantiated.
	 * @param baseElement the target element that will invoke this builder.  For fixed actions this may be null.
	 * @param existingList the option list handed to the builder.
	 * @return the generated option list, or the existing list if the element is excluded.
	 */
	public static OptionList generate( final DataManager dataMgr, final OptionList.Key key, BaseElement baseElement, OptionList existingList ) {
		try {
			// If the element was excluded there is no point in spending the time to build a customList.
			if ( baseElement == null || baseElement.isExcluded() == false ) {
				// The key source must be the fully qualified name of a class with a public
				// no-argument constructor that implements ICustomListBuilder.
				Class<?> object = Class.forName( key.getSource() );
				ICustomListBuilder customlistBuilder = (ICustomListBuilder) object.newInstance();
				existingList = customlistBuilder.generate(dataMgr, key, existingList );
				// Only fills the default value when the element has none, so a configured default
				// is never overwritten.
				if ( baseElement != null ) {
					String currentDefaultValue = baseElement.getDefaultValue();
					if ( currentDefaultValue == null || currentDefaultValue.length() == 0) { 
						String defaultValue = customlistBuilder.getDefaultValue(dataMgr, key, existingList);
						baseElement.setDefaultValue( defaultValue );
					}
				}
			}
		} catch (Exception ex) {
			// A NullPointerException with no resulting list is passed on unchanged to the caller.
			if ( existingList == null && ex instanceof NullPointerException ) {
				throw (NullPointerException) ex;
			}
			// Any other failure is logged and rethrown as a RuntimeException carrying only the
			// message, not the cause.
			ExceptionLogger.log(ex, CustomListProvider.class, "generate");
			throw new RuntimeException(ex.getMessage());
		}
		return existingList;
	}
}
