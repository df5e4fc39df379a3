package com.quatator.product.locale;

import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleName;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceType;
import com.quatator.utils.AppProperties;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers the bundles of product definition entities. The bundle map (property
 * <code>resource_bundle_map</code>, default <code>rb-map.properties</code>, found where the bundle
 * files are) names the bundle of each entity key, as the bundle generator wrote it. Texts are
 * translated only when the program is locale aware (property <code>locale_aware</code>).
 */
public final class ResourceBundleAssistant {

	private static final ResourceBundleAssistant INSTANCE = new ResourceBundleAssistant();

	private static volatile Boolean localeAware;

	private volatile Properties bundleMap;

	private final Map<String, ResourceBundleName> registered = new ConcurrentHashMap<String, ResourceBundleName>();

	private ResourceBundleAssistant() {
	}

	/**
	 * @return the assistant
	 */
	public static ResourceBundleAssistant getInstance() {
		return INSTANCE;
	}

	/**
	 * @return true when product texts are translated
	 */
	public static boolean isLocaleAware() {
		Boolean aware = localeAware;
		if (aware == null) {
			aware = Boolean.valueOf(AppProperties.getAppProperties().getTrueFalseBooleanProperty("locale_aware", false));
			localeAware = aware;
		}
		return aware.booleanValue();
	}

	/**
	 * @param aware true to translate product texts (overrides the property)
	 */
	public static void setLocaleAware(boolean aware) {
		localeAware = Boolean.valueOf(aware);
	}

	/**
	 * @param resourceType the type of the resource holding the entity
	 * @param id the id of the entity (e.g. a page library or rule file)
	 * @return the key under which the bundle of the entity is registered
	 */
	public ResourceEntityKey createResourceBundleNameKey(ResourceType resourceType, String id) {
		return new ResourceEntityKey(resourceType.getType() + "." + id, ".");
	}

	/**
	 * @param resourceBundleNameKey the key of the entity's bundle
	 * @return the bundle registered for the key in the bundle map, or null when there is none
	 */
	public ResourceBundleName register(ResourceEntityKey resourceBundleNameKey) {
		String key = resourceBundleNameKey.asString();
		ResourceBundleName name = this.registered.get(key);
		if (name == null) {
			String bundle = getBundleMap().getProperty(key);
			if (bundle == null) {
				return null;
			}
			name = new ResourceBundleName(bundle.trim(), true);
			this.registered.put(key, name);
		}
		return name;
	}

	private Properties getBundleMap() {
		Properties map = this.bundleMap;
		if (map == null) {
			map = ResourceBundleManager.readBundleFile(
					AppProperties.getAppProperties().getStringProperty("resource_bundle_map", "rb-map.properties"));
			if (map == null) {
				map = new Properties();
			}
			this.bundleMap = map;
		}
		return map;
	}
}
