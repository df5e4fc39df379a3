package com.quatator.pagebuilder;

import com.quatator.html.elements.BaseElement;

/**
 * Allows for filtering page elements and field elements according to an implementation defined in a class.
 * 
 */
public interface IPageEntityFilter {

	/**
	 * Return false to leave out the page element with this name.
	 */
	public boolean acceptPageElement(String name);
	/**
	 * Receives the built element, not its metadata.
	 */
	public boolean acceptFieldElement(BaseElement fieldElement);
	
}
