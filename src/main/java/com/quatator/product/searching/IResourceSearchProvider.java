package com.quatator.product.searching;

import com.quatator.resource.ResourceException;

import java.util.List;

/**
 * Finds product definition entities of the kinds its {@link ResourceSearchEntry search entries}
 * name. Implementations need a public no-argument constructor.
 */
public interface IResourceSearchProvider {

	/**
	 * Adds the entities matching a criterion to the results.
	 *
	 * @param selectionCriterion what is looked for
	 * @param results the list the found entities are added to
	 * @throws ResourceException when the definitions cannot be read
	 */
	void select(SelectionCriterion selectionCriterion, List<Result> results) throws ResourceException;
}
