package com.quatator.pagebuilder;

/**
 * Allows for filtering page names according to an implementation defined in a class.
 * 
 */
public interface IPageFilter {

	/**
	 * Return true to keep the page with this name.
	 */
	public boolean accept(String pageName);
	
}
