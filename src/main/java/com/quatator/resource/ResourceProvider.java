package com.quatator.resource;

import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.product.Artifact;
import com.quatator.product.Product;
import com.quatator.product.ProductDefinitionsManager;
import com.quatator.product.searching.ResourceSearchEntry;
import com.quatator.utils.AppProperties;
import com.quatator.version.VersionNumber;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.jdom2.Attribute;
import org.jdom2.AttributeType;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;

/**
 * The base of the resource providers. It keeps the provider of each resource type: the first time a
 * type's provider is asked for, an instance of the class that the property
 * <code>resource_provider.&lt;type&gt;</code> names (else the type's default class) is created; an
 * empty property value means the type has no provider.
 */
public abstract class ResourceProvider implements IResourceProvider {

	/** The logger of the resource providers. */
	protected static final Logger LOGGER = LoggingManager.getLogger(ResourceProvider.class.getPackage().getName());

	private static final Map<ResourceType, IResourceProvider> PROVIDERS = new HashMap<ResourceType, IResourceProvider>();

	private static final ResourceSearchEntry[] NO_SEARCH_ENTRIES = new ResourceSearchEntry[0];

	private final ResourceType resourceType;

	/**
	 * @param resourceType the type of the resources this provider loads
	 */
	protected ResourceProvider(ResourceType resourceType) {
		this.resourceType = resourceType;
	}

	/**
	 * @param resourceType a resource type
	 * @return the provider of that type, or null when the type has none or its class cannot be created
	 */
	public static synchronized IResourceProvider getResourceProvider(ResourceType resourceType) {
		if (!PROVIDERS.containsKey(resourceType)) {
			String className = AppProperties.getAppProperties().getStringProperty(
					"resource_provider." + resourceType.getType(), resourceType.getProviderClassName());
			IResourceProvider provider = null;
			if (className != null && !className.trim().isEmpty()) {
				try {
					provider = create(Class.forName(className.trim()), resourceType);
				} catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
					ExceptionLogger.log(e, ResourceProvider.class, "getResourceProvider");
					LOGGER.severe("Resource provider " + className + " of " + resourceType + " cannot be created: " + e);
				}
			}
			PROVIDERS.put(resourceType, provider);
		}
		return PROVIDERS.get(resourceType);
	}

	/**
	 * @return a provider of the class, made with its constructor taking the type if it has one, else with its no-argument one
	 */
	private static IResourceProvider create(Class<?> providerClass, ResourceType resourceType) throws ReflectiveOperationException {
		try {
			return (IResourceProvider) providerClass.getConstructor(ResourceType.class).newInstance(resourceType);
		} catch (NoSuchMethodException e) {
			return (IResourceProvider) providerClass.getConstructor().newInstance();
		}
	}

	@Override
	public ResourceType getResourceType() {
		return this.resourceType;
	}

	/**
	 * Loads the resources of the provider into the repository.
	 */
	@Override
	public void initialize() throws ResourceException {
		ResourceRepository.getRepository().get(this);
	}

	@Override
	public void minimizeResourceConsumption() {
		// The base keeps nothing that only loading needs.
	}

	/**
	 * By default the entries of the loaded content that map entity keys to compiled entities (when
	 * the content is such a map).
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <K extends ResourceEntityKey, V extends CompiledResourceEntity> Map<K, V> getCompiledResourceEntities() throws ResourceException {
		Map<K, V> entities = new LinkedHashMap<K, V>();
		Object content = ResourceRepository.getRepository().get(this);
		if (content instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) content).entrySet()) {
				if (entry.getKey() instanceof ResourceEntityKey && entry.getValue() instanceof CompiledResourceEntity) {
					entities.put((K) entry.getKey(), (V) entry.getValue());
				}
			}
		}
		return entities;
	}

	@Override
	public ResourceSearchEntry[] getResourceSearchProviderEntries() {
		return NO_SEARCH_ENTRIES;
	}

	/**
	 * Builds the key [resource key, version, tag]; a missing resource or version becomes the
	 * indeterminate part "*", so the key matches any in {@link ResourceEntityKey#fuzzyEquals}.
	 */
	@Override
	public ResourceEntityKey generateCompiledResourceEntityKey(Resource resource, String tag, VersionNumber version) {
		VersionNumber keyVersion = version != null ? version : resource != null ? resource.getVersionNumber() : null;
		return ResourceEntityKey.create(resource != null ? resource.getKey() : ResourceEntityKey.WILDCARD,
				keyVersion != null ? keyVersion : ResourceEntityKey.WILDCARD, tag);
	}

	@Override
	public Artifact getRelatedArtifact(Resource resource) {
		if (resource == null) {
			return null;
		}
		for (Artifact artifact : ProductDefinitionsManager.get().getArtifacts(this.resourceType)) {
			if ((resource.getArtifactId() == null || resource.getArtifactId().equals(artifact.getId()))
					&& resource.equals(artifact.getResource())) {
				return artifact;
			}
		}
		return null;
	}

	/**
	 * @param resource a resource of this provider
	 * @return the product the resource belongs to, or null
	 */
	public Product getRelatedProduct(Resource resource) {
		Artifact artifact = getRelatedArtifact(resource);
		return artifact == null ? null : artifact.getProduct();
	}

	/**
	 * By default resources have no internal id.
	 */
	@Override
	public String getInternalId(String resourceId, VersionNumber version) throws ResourceException {
		return null;
	}

	/**
	 * @param resource a resource of this provider
	 * @return the key of the resource: [resource key, version]
	 * @throws ResourceException when the key cannot be determined
	 */
	protected ResourceEntityKey getKey(Resource resource) throws ResourceException {
		return ResourceEntityKey.create(resource.getKey(), resource.getVersionNumber());
	}

	/**
	 * @param resource a resource
	 * @return its content; XML content read as bytes is parsed into a document
	 * @throws ResourceException when it cannot be read
	 */
	protected Object getMetaData(Resource resource) throws ResourceException {
		Object content = resource.read();
		if (content instanceof byte[] && this.resourceType.getFormat() == ResourceType.Format.XML) {
			return FileResource.parse((byte[]) content, resource.toString());
		}
		return content;
	}

	/**
	 * Marks every attribute named "id" in the document as an XML ID attribute.
	 *
	 * @param document a document read from the resource
	 * @param resource the resource
	 */
	protected void applyIdAttributes(Document document, Resource resource) {
		int count = 0;
		for (Element element : document.getDescendants(Filters.element())) {
			Attribute id = element.getAttribute("id");
			if (id != null) {
				id.setAttributeType(AttributeType.ID);
				count++;
			}
		}
		LOGGER.finest(count + " id attributes in " + resource);
	}
}
