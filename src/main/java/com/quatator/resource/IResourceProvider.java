package com.quatator.resource;

import com.quatator.product.Artifact;
import com.quatator.product.searching.ResourceSearchEntry;
import com.quatator.version.VersionNumber;

import java.util.Map;

/**
 * Loads the resources of one resource type and compiles them into what the program uses. The
 * loaded content is kept by the {@link ResourceRepository}.
 */
public interface IResourceProvider {

	/**
	 * @return the type of the resources this provider loads
	 */
	ResourceType getResourceType();

	/**
	 * Prepares the provider and loads its resources.
	 *
	 * @throws ResourceException when the resources cannot be loaded
	 */
	void initialize() throws ResourceException;

	/**
	 * @param resources the resources of the provider's type
	 * @return the content compiled from them, as the repository keeps it
	 * @throws ResourceException when a resource cannot be read or compiled
	 */
	Object load(Resource[] resources) throws ResourceException;

	/**
	 * Releases what only loading needed.
	 */
	void minimizeResourceConsumption();

	/**
	 * @param <K> the key type
	 * @param <V> the entity type
	 * @return the compiled entities of the provider by their keys
	 * @throws ResourceException when the resources cannot be loaded
	 */
	<K extends ResourceEntityKey, V extends CompiledResourceEntity> Map<K, V> getCompiledResourceEntities() throws ResourceException;

	/**
	 * @return the search entries for the entities of this provider
	 */
	ResourceSearchEntry[] getResourceSearchProviderEntries();

	/**
	 * @param resource the resource of the entity, or null when any resource will do
	 * @param tag the id of the entity within the resource
	 * @param version the version; null for the version of the resource
	 * @return the key of that entity
	 */
	ResourceEntityKey generateCompiledResourceEntityKey(Resource resource, String tag, VersionNumber version);

	/**
	 * @param resource a resource of this provider
	 * @return the product artifact the resource belongs to, or null
	 */
	Artifact getRelatedArtifact(Resource resource);

	/**
	 * @param resourceId the resource id of an artifact
	 * @param version the version of the artifact's product
	 * @return the id by which the content of that resource refers to itself, or null when it has none
	 * @throws ResourceException when the resources cannot be loaded
	 */
	String getInternalId(String resourceId, VersionNumber version) throws ResourceException;
}
