package com.quatator.resource;

import com.quatator.logging.LoggingManager;
import com.quatator.product.Artifact;
import com.quatator.product.ProductDefinitionsManager;
import com.quatator.utils.AppProperties;

import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Keeps what each resource provider loaded from the resources of its type (the artifacts of that
 * type of the installed products). Content is loaded on first use and kept; when the property
 * <code>resources_hot_reload</code> is true, content whose resources changed (or whose set of
 * resources changed) is loaded again.
 */
public final class ResourceRepository {

	private static final Logger logger = LoggingManager.getLogger(ResourceRepository.class.getPackage().getName());

	private static final ResourceRepository REPOSITORY = new ResourceRepository();

	/** What a provider loaded, with the resources it loaded it from. */
	private static final class Entry {
		private final Resource[] resources;
		private final Object content;

		private Entry(Resource[] resources, Object content) {
			this.resources = resources;
			this.content = content;
		}
	}

	private final Map<IResourceProvider, Entry> entries = new IdentityHashMap<IResourceProvider, Entry>();

	private ResourceRepository() {
	}

	/**
	 * @return the repository of the program
	 */
	public static ResourceRepository getRepository() {
		return REPOSITORY;
	}

	/**
	 * @return whether changed resources are loaded again while the program runs
	 */
	public boolean supportsHotReloads() {
		return AppProperties.getAppProperties().getTrueFalseBooleanProperty("resources_hot_reload", false);
	}

	/**
	 * @param provider a resource provider
	 * @return what the provider loaded from the resources of its type
	 * @throws ResourceException when the provider fails to load them
	 */
	public synchronized Object get(IResourceProvider provider) throws ResourceException {
		Entry entry = this.entries.get(provider);
		if (entry == null || (supportsHotReloads() && isStale(provider))) {
			Resource[] resources = getResources(provider.getResourceType());
			logger.config("Loading " + resources.length + " resources of " + provider.getResourceType());
			entry = new Entry(resources, provider.load(resources));
			this.entries.put(provider, entry);
		}
		return entry.content;
	}

	/**
	 * @param provider a resource provider
	 * @return whether its content is not loaded yet, or one of its resources changed, or the
	 *         resources of its type are no longer the ones it loaded
	 */
	public synchronized boolean isStale(IResourceProvider provider) {
		Entry entry = this.entries.get(provider);
		if (entry == null) {
			return true;
		}
		for (Resource resource : entry.resources) {
			if (resource.isStale()) {
				return true;
			}
		}
		return !new HashSet<Resource>(Arrays.asList(entry.resources))
				.equals(new HashSet<Resource>(Arrays.asList(getResources(provider.getResourceType()))));
	}

	private static Resource[] getResources(ResourceType resourceType) {
		Artifact[] artifacts = ProductDefinitionsManager.get().getArtifacts(resourceType);
		Resource[] resources = new Resource[artifacts.length];
		for (int ix = 0; ix < artifacts.length; ix++) {
			resources[ix] = artifacts[ix].getResource();
		}
		return resources;
	}
}
