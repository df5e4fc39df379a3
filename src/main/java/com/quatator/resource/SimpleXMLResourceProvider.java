package com.quatator.resource;

import com.quatator.product.Artifact;
import com.quatator.version.VersionNumber;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom2.Document;

/**
 * A provider of XML resources: each resource is parsed and compiled into one entity, keyed by the
 * id its document declares ({@link #readKey(Document)}) or else by [resource key, version].
 */
public class SimpleXMLResourceProvider extends ResourceProvider {

	/**
	 * @param resourceType the type of the resources this provider loads
	 */
	public SimpleXMLResourceProvider(ResourceType resourceType) {
		super(resourceType);
	}

	/**
	 * Compiles each resource; of two resources with the same key the first is kept.
	 *
	 * @return the compiled entities by their keys
	 */
	@Override
	public Object load(Resource[] resources) throws ResourceException {
		Map<ResourceEntityKey, XMLCompiledResourceEntity> entities = new LinkedHashMap<ResourceEntityKey, XMLCompiledResourceEntity>();
		for (Resource resource : resources) {
			Document document = (Document) getMetaData(resource);
			applyIdAttributes(document, resource);
			ResourceEntityKey key = getKey(resource, document);
			if (entities.containsKey(key)) {
				LOGGER.warning("Ignoring " + resource + ": the " + getResourceType() + " key " + key + " is already taken by "
						+ entities.get(key).getResource());
				continue;
			}
			entities.put(key, createCompileResourceEntity(resource, document));
			Artifact artifact = getRelatedArtifact(resource);
			if (artifact != null) {
				artifact.addKey(key);
			}
		}
		return Collections.unmodifiableMap(entities);
	}

	/**
	 * @param resource a resource
	 * @param document its document
	 * @return the key of the entity compiled from it: the id the document declares, else [resource key, version]
	 * @throws ResourceException when the key cannot be determined
	 */
	protected ResourceEntityKey getKey(Resource resource, Document document) throws ResourceException {
		String key = readKey(document);
		return key != null ? ResourceEntityKey.create(key) : getKey(resource);
	}

	/**
	 * @param document a document of this provider
	 * @return the id the document declares, or null when documents of this type declare none
	 */
	protected String readKey(Document document) {
		return null;
	}

	/**
	 * @param resource a resource
	 * @param resourceContent its document
	 * @return the entity compiled from the document
	 * @throws ResourceException when the document cannot be compiled
	 */
	protected XMLCompiledResourceEntity createCompileResourceEntity(Resource resource, Document resourceContent) throws ResourceException {
		return new XMLCompiledResourceEntity(resource, resourceContent);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<ResourceEntityKey, XMLCompiledResourceEntity> getCompiledResourceEntities() throws ResourceException {
		return (Map<ResourceEntityKey, XMLCompiledResourceEntity>) ResourceRepository.getRepository().get(this);
	}

	/**
	 * @param key the key of an entity
	 * @return the entity
	 * @throws ResourceException when there is no entity with that key
	 */
	public XMLCompiledResourceEntity getCompiledEntity(ResourceEntityKey key) throws ResourceException {
		XMLCompiledResourceEntity entity = getCompiledResourceEntities().get(key);
		if (entity == null) {
			throw new ResourceException("No " + getResourceType() + " resource with the key " + key + " is loaded.");
		}
		return entity;
	}

	/**
	 * @param key the key of an entity
	 * @return the entity's document, or null when there is no entity with that key
	 * @throws ResourceException when the resources cannot be loaded
	 */
	public Document getXMLResource(ResourceEntityKey key) throws ResourceException {
		XMLCompiledResourceEntity entity = getCompiledResourceEntities().get(key);
		return entity == null ? null : entity.getDocument();
	}

	/**
	 * @return the first part of the key of the entity compiled from the resource (its declared id);
	 *         the resource id is a path, relative to its product folder
	 */
	@Override
	public String getInternalId(String resourceId, VersionNumber version) throws ResourceException {
		for (Map.Entry<ResourceEntityKey, XMLCompiledResourceEntity> entry : getCompiledResourceEntities().entrySet()) {
			Resource resource = entry.getValue().getResource();
			String path = resource.getResourceId().replace('\\', '/');
			if (resource.getVersionNumber().equals(version) && (path.equals(resourceId.replace('\\', '/'))
					|| path.endsWith("/" + resourceId.replace('\\', '/')))) {
				return entry.getKey().getPart(0);
			}
		}
		return null;
	}
}
