package com.quatator.product.searching;

import com.quatator.resource.ResourceException;

/**
 * Names the search provider that answers criteria of one kind: a context basis (null when the
 * criterion has no context) and a search item basis.
 */
public class ResourceSearchEntry {

	private final Basis context;
	private final Basis searchItem;
	private final String resourceSearchProviderClassName;
	private volatile IResourceSearchProvider resourceSearchProvider;

	/**
	 * @param context the kind of context, or null for criteria without context
	 * @param searchItem the kind of entities looked for
	 * @param resourceSearchProviderClassName the class implementing {@link IResourceSearchProvider}
	 */
	public ResourceSearchEntry(Basis context, Basis searchItem, String resourceSearchProviderClassName) {
		this.context = context;
		this.searchItem = searchItem;
		this.resourceSearchProviderClassName = resourceSearchProviderClassName;
	}

	/**
	 * @param selectionCriterion a criterion
	 * @return true when this entry's provider answers the criterion
	 */
	public boolean matches(SelectionCriterion selectionCriterion) {
		boolean contextMatches = this.context == null ? selectionCriterion.getContext() == null
				: this.context.matches(selectionCriterion.getContext());
		return contextMatches && this.searchItem.matches(selectionCriterion.getSearchItem());
	}

	/**
	 * @return the provider, created on first use
	 * @throws ResourceException when the provider class cannot be instantiated
	 */
	public IResourceSearchProvider getResourceSearchProvider() throws ResourceException {
		if (this.resourceSearchProvider == null) {
			try {
				this.resourceSearchProvider = (IResourceSearchProvider) Class.forName(this.resourceSearchProviderClassName)
						.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException | ClassCastException exception) {
				throw new ResourceException("Search provider " + this.resourceSearchProviderClassName
						+ " could not be created: " + exception);
			}
		}
		return this.resourceSearchProvider;
	}

	@Override
	public String toString() {
		return this.context + " -> " + this.searchItem + ": " + this.resourceSearchProviderClassName;
	}
}
