package com.quatator.locale;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The name of a resource bundle. Every name created is registered, so that the names the
 * program knows can be walked (see {@link #getRegisteredResourceBundleNames()}).
 */
public class ResourceBundleName implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Where the entries of a bundle come from.
	 */
	public enum DataSourceType {
		/** A properties file per locale. */
		FILE,
		/** A data provider ({@link IResourceBundleDataProvider}), mostly reading the database. */
		DATABASE
	}

	private static final Map<String, ResourceBundleName> REGISTERED = new ConcurrentHashMap<String, ResourceBundleName>();

	private final String name;
	private final boolean productDefinitionOriented;
	private final String dataProviderClassName;

	/**
	 * Creates the name of a file based bundle that does not stem from product definitions.
	 *
	 * @param name the bundle name, the base name of its properties files
	 */
	public ResourceBundleName(String name) {
		this(name, false);
	}

	/**
	 * Creates the name of a file based bundle.
	 *
	 * @param name the bundle name, the base name of its properties files
	 * @param productDefinitionOriented true when the bundle holds texts of product definitions
	 */
	public ResourceBundleName(String name, boolean productDefinitionOriented) {
		this(name, productDefinitionOriented, null);
	}

	/**
	 * Creates the name of a bundle whose entries a data provider class loads.
	 *
	 * @param name the bundle name
	 * @param dataProviderClassName class implementing {@link IResourceBundleDataProvider}
	 */
	ResourceBundleName(String name, String dataProviderClassName) {
		this(name, false, dataProviderClassName);
	}

	private ResourceBundleName(String name, boolean productDefinitionOriented, String dataProviderClassName) {
		if (name == null) {
			throw new IllegalArgumentException("A resource bundle name is required.");
		}
		this.name = name;
		this.productDefinitionOriented = productDefinitionOriented;
		this.dataProviderClassName = dataProviderClassName;
		REGISTERED.putIfAbsent(name, this);
	}

	/**
	 * @return the bundle name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @return true when the bundle holds texts of product definitions
	 */
	public boolean isProductDefinitionOriented() {
		return this.productDefinitionOriented;
	}

	/**
	 * @return where the entries of the bundle come from
	 */
	public DataSourceType getDataSourceType() {
		return this.dataProviderClassName == null ? DataSourceType.FILE : DataSourceType.DATABASE;
	}

	/**
	 * @return the class name of the data provider of a {@link DataSourceType#DATABASE} bundle, else null
	 */
	String getDataProviderClassName() {
		return this.dataProviderClassName;
	}

	/**
	 * @return the bundle names registered so far, the core bundles of {@link ILocaleConstants} included
	 */
	public static List<ResourceBundleName> getRegisteredResourceBundleNames() {
		// Touching the constants interface registers the core bundle names.
		ILocaleConstants.CORE_PROMPTS_BUNDLE.getName();
		return new ArrayList<ResourceBundleName>(REGISTERED.values());
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ResourceBundleName && this.name.equals(((ResourceBundleName) obj).name);
	}

	@Override
	public int hashCode() {
		return this.name.hashCode();
	}

	@Override
	public String toString() {
		return this.name;
	}
}
