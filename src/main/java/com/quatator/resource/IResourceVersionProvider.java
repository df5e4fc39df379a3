package com.quatator.resource;

import com.quatator.version.VersionNumber;

/**
 * Tells which version of a resource applies in the current context (for example the version that
 * the product of a transaction ships).
 */
public interface IResourceVersionProvider {

	/**
	 * @param resourceId the resource id (or internal id)
	 * @return the version of that resource, or null when this provider does not know it
	 */
	VersionNumber getVersionForResource(String resourceId);
}
