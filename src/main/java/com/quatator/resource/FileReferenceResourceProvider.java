package com.quatator.resource;

import com.quatator.product.Artifact;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A provider whose content is the resources themselves (for example PDF files), by their keys;
 * their content is read when it is used.
 */
public class FileReferenceResourceProvider extends ResourceProvider {

	/**
	 * @param resourceType the type of the resources this provider keeps
	 */
	public FileReferenceResourceProvider(ResourceType resourceType) {
		super(resourceType);
	}

	/**
	 * @return the resources by their keys ({@link #getKey(Resource)})
	 */
	@Override
	public Object load(Resource[] resources) throws ResourceException {
		Map<ResourceEntityKey, Resource> map = new LinkedHashMap<ResourceEntityKey, Resource>();
		for (Resource resource : resources) {
			ResourceEntityKey key = getKey(resource);
			map.put(key, resource);
			Artifact artifact = getRelatedArtifact(resource);
			if (artifact != null) {
				artifact.addKey(key);
			}
		}
		return map;
	}

	/**
	 * Adds a resource that is not an artifact of a product to the loaded resources.
	 *
	 * @param resource the resource
	 * @throws ResourceException when the resources cannot be loaded or the key cannot be determined
	 */
	@SuppressWarnings("unchecked")
	public void register(Resource resource) throws ResourceException {
		((Map<ResourceEntityKey, Resource>) ResourceRepository.getRepository().get(this)).put(getKey(resource), resource);
	}
}
