package com.quatator.product.locale;

import com.quatator.locale.ResourceBundleName;
import com.quatator.resource.ResourceEntityKey;

import java.util.Collections;
import java.util.List;

/**
 * An entity of the product definitions whose texts are kept in a resource bundle.
 */
public interface IResourceBundleInfoProvider {

	/** The entries of an entity without texts of its own. */
	List<ResourceBundleEntry> NO_ENTRIES = Collections.emptyList();

	/**
	 * @return the translatable texts of the entity (and of the entities it holds)
	 */
	List<ResourceBundleEntry> getEntries();

	/**
	 * @return the bundle holding the texts, or null when none is registered
	 */
	ResourceBundleName getResourceBundleName();

	/**
	 * @return the key under which the bundle of the entity is registered
	 */
	ResourceEntityKey getResourceBundleNameKey();
}
