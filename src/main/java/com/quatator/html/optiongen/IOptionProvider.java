package com.quatator.html.optiongen;

import com.quatator.resource.ResourceException;

/**
 * Interface that defines an option content provider. An option content loader provider
 * constructs and registers a set of option lists.
 */

public interface IOptionProvider {

	/**
	*  Initializes the option list loader. The loader should
	*  load  any static option list definitions at this point.
	*/
	boolean init() throws ResourceException;

}
