package com.quatator.html.optionutils;

/**
 * Interface that defines classes used to filter option lists
 * from an iterator.
 */
public interface IOptionListFilter {

	/**
	 * @param optionList
	 * @return true if the option list can be accepted; false otherwise
	 */
	boolean accept(OptionList optionList);

}
