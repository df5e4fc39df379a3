package com.quatator.product.searching;

/**
 * What a search looks for (the search item) and, optionally, the entity the found entities
 * relate to (the context), e.g. the rules (search item) that use a field (context).
 */
public class SelectionCriterion {

	private final EntityReference context;
	private final EntityReference searchItem;

	/**
	 * @param searchItem the entities looked for
	 */
	public SelectionCriterion(EntityReference searchItem) {
		this(null, searchItem);
	}

	/**
	 * @param context the entity the found entities relate to, may be null
	 * @param searchItem the entities looked for
	 */
	public SelectionCriterion(EntityReference context, EntityReference searchItem) {
		this.context = context;
		this.searchItem = searchItem;
	}

	/**
	 * @return the entity the found entities relate to, or null
	 */
	public EntityReference getContext() {
		return this.context;
	}

	/**
	 * @return the entities looked for
	 */
	public EntityReference getSearchItem() {
		return this.searchItem;
	}
}
