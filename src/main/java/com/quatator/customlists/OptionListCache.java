package com.quatator.customlists;

import com.quatator.html.optionutils.OptionList;
import com.quatator.key.MultiPartKey;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ObjectCache;
import com.quatator.utils.TimeBasedCacheRefresher;

/**
 * OptionListCache is a class that maintains a cache of OptionList instances based on
 * the provided key identifier.  It provides some basic cache housekeeping to support
 * time-based refreshes of its entries.
 * 
 * @see ObjectCache
 *
 */
public class OptionListCache {
	/**
	 * Key class that provides a simple wrapper for a group of strings which
	 * may be combined to provide a unique identifier. 
	 * <p>
	 * The Key class in intended to be use to create a reference to an 
	 * object instance that represents a cache entry.
	 *
	 * @see OptionListCache
	 */
	public static class Key extends MultiPartKey {
		private static final long serialVersionUID = -2940080922614640331L;

		/**
		 * Each argument becomes one key part, in the order given.
		 */
		public Key ( final String... parameters ) {			
			for ( String parameter : parameters ) {
				addPart(parameter);
			}
		}
	}

	private final String name;
	private final ObjectCache<Key, OptionList> cache;
	
	/**
	 * Default OptionList cache constructor
	 * 
	 * @param name the cache name, also used as prefix of its configuration properties
	 */
	public OptionListCache ( final String name ) {
		// Settings are read as name plus suffix, e.g. a cache named auto reads
		// auto.optionlist_cache_max_size; both the age in minutes and the size default to 30.
		this(name, getNamedPropertyValue(name, ".optionlist_cache_stale_entry_age_in_minutes", 30), getNamedPropertyValue(name, ".optionlist_cache_max_size", 30) );
	}

	/**
	 * Reads an integer property, returning defaultValue when it is absent.
	 */
	private static int getNamedPropertyValue ( final String prefix, final String suffix, final int defaultValue ) {
		return AppProperties.getAppProperties().getIntProperty(prefix+suffix, defaultValue);
	}

	/**
	 * Alternate OptionList cache constructor
	 * 
	 * @param name the cache name
	 * @param whenStale amount of time which indicated how long cached values are valid
	 * @param maxSize the maximum number of cache items to maintain
	 */
	public OptionListCache ( final String name, final int whenStale, final int maxSize ) {
		this.name = name;
		// When called from the one-argument constructor, whenStale is the value of a property
		// whose name states minutes.
		cache = new ObjectCache<>(new TimeBasedCacheRefresher(whenStale), maxSize);
	}
	
	/**
	 * @param key the combination of string keys that are used to identify the entry.
	 * @return the matching OptionList instance or null if none is found.
	 */
	public OptionList get ( final Key key ) {
		return cache.lookup(key);
	}

    /**
     * Updates a cache entry with the specified key with the provided object.
     *
     * @param  key the combination of string keys that are used to identify the entry.
     * @param  value the OptionList instance to be associated as the value of this entry.
     */
	public void put ( final Key key, final OptionList value ) {
		cache.update(key, value);
	}

	@Override
	public String toString() {
		return name + " option list cache";
	}
}
