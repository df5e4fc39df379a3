package com.quatator.resource;

/**
 * Holds the resource version provider of the current thread (request).
 */
public final class ResourceVersionProviderStore {

	private static final ThreadLocal<IResourceVersionProvider> PROVIDER = new ThreadLocal<IResourceVersionProvider>();

	private ResourceVersionProviderStore() {
	}

	/**
	 * @return the provider set for this thread, or null
	 */
	public static IResourceVersionProvider getResourceVersionProvider() {
		return PROVIDER.get();
	}

	/**
	 * @param provider the provider for this thread; null removes it
	 */
	public static void setResourceVersionProvider(IResourceVersionProvider provider) {
		if (provider == null) {
			PROVIDER.remove();
		} else {
			PROVIDER.set(provider);
		}
	}
}
