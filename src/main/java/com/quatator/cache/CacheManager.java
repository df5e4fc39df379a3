package com.quatator.cache;

import com.quatator.cache.serialization.ISerializer;
import com.quatator.cache.serialization.Serializer;
import com.quatator.key.MultiPartKey;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.utils.ObjectCache;
import com.quatator.version.VersionNumber;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Keeps the items of one family: each item is serialized to a file of the manager's own folder
 * (below the property <code>serialization_cache_directory</code>, default <code>serialization_cache</code>;
 * removed on {@link #release()})
 * and held in a shared most-recently-used memory cache, from which it may be dropped and read back
 * from its file. Items added with {@link #queueItem} are served from memory until {@link #commit()}
 * stores them.
 *
 * @param <T> the type of the items
 */
public class CacheManager<T extends ICacheableItem> {

	private static final Logger logger = LoggingManager.getLogger(CacheManager.class.getPackage().getName());

	private final String family;
	private final ObjectCache<MultiPartKey, T> mruCache;
	private final File directory;
	private final Map<MultiPartKey, ISerializer<T>> serializers = new LinkedHashMap<MultiPartKey, ISerializer<T>>();
	private final Map<MultiPartKey, T> queued = new LinkedHashMap<MultiPartKey, T>();

	/**
	 * @param family the name of the family; it keeps the items apart from those of other families in the memory cache
	 * @param mruCache the memory cache
	 */
	public CacheManager(String family, ObjectCache<MultiPartKey, T> mruCache) {
		this.family = family;
		this.mruCache = mruCache;
		this.directory = new File(CacheDirectory.acquire("serialization_cache_directory", "serialization_cache", 0L).getDirectory(),
				family.replaceAll("[^\\w.-]", "_") + "-" + UUID.randomUUID());
	}

	/**
	 * @param <T> the type of the items
	 * @param family the name of the family
	 * @param maxItems the number of items kept in memory (property <code>&lt;family&gt;_cache_max_size</code>)
	 * @param maxAgeInMinutes how long an item stays in memory (property <code>&lt;family&gt;_cache_stale_entry_age_in_minutes</code>)
	 * @return a memory cache
	 */
	public static <T> ObjectCache<MultiPartKey, T> createMRUCache(String family, int maxItems, int maxAgeInMinutes) {
		return new ObjectCache<MultiPartKey, T>(family + "_cache_stale_entry_age_in_minutes", maxAgeInMinutes,
				family + "_cache_max_size", maxItems);
	}

	/**
	 * @param item an item
	 * @return its key: its id, with its version when it has one
	 */
	public MultiPartKey createKey(T item) {
		return item.getVersion() == null ? createFamilyKey(item.getId()) : createKey(item.getId(), item.getVersion());
	}

	/**
	 * @param id the id of an item
	 * @param version its version
	 * @return its key
	 */
	public MultiPartKey createKey(String id, VersionNumber version) {
		MultiPartKey key = new MultiPartKey();
		key.addPart(id);
		key.addPart(version);
		return normalizeKey(key);
	}

	/**
	 * @param key the key of an item whose id is {@link Serializer#getNormalizedId} of that key
	 * @return its key in the cache
	 */
	public MultiPartKey normalizeKey(MultiPartKey key) {
		return createFamilyKey(Serializer.getNormalizedId(key));
	}

	private MultiPartKey createFamilyKey(String id) {
		MultiPartKey key = new MultiPartKey();
		key.addPart(this.family);
		key.addPart(this.directory.getName());
		key.addPart(id);
		return key;
	}

	/**
	 * @param key the key of an item
	 * @return a serializer that stores the item in this manager's folder
	 */
	public ISerializer<T> createSerializer(MultiPartKey key) {
		return new Serializer<T>(key, this.directory);
	}

	/**
	 * @param key the key of an item
	 * @return the serializer of the item, or null when the item is not in the cache
	 */
	public synchronized ISerializer<T> getSerializer(MultiPartKey key) {
		return this.serializers.get(key);
	}

	/**
	 * @return the serializers of all items, in the order the items were added
	 */
	public synchronized Collection<ISerializer<T>> getSerializers() {
		return new ArrayList<ISerializer<T>>(this.serializers.values());
	}

	/**
	 * @param key the key of an item
	 * @return whether the item is in the cache
	 */
	public synchronized boolean contains(MultiPartKey key) {
		return this.serializers.containsKey(key);
	}

	/**
	 * @param key the key of an item
	 * @return the item, or null when it is not in the cache
	 */
	public synchronized T getItem(MultiPartKey key) {
		ISerializer<T> serializer = this.serializers.get(key);
		return serializer == null ? null : getItem(serializer);
	}

	/**
	 * @param serializer the serializer of an item
	 * @return the item from memory, else read back from its file (null when that fails)
	 */
	public synchronized T getItem(ISerializer<T> serializer) {
		T item = this.queued.get(serializer.getKey());
		if (item == null) {
			item = this.mruCache.lookup(serializer.getKey());
		}
		if (item == null) {
			try {
				item = serializer.read();
				this.mruCache.update(serializer.getKey(), item);
			} catch (APException e) {
				ExceptionLogger.log(e, CacheManager.class, "getItem");
			}
		}
		return item;
	}

	/**
	 * Adds (or replaces) an item; it is stored on {@link #commit()}.
	 *
	 * @param item the item
	 * @param serializer its serializer
	 */
	public synchronized void queueItem(T item, ISerializer<T> serializer) {
		this.serializers.put(serializer.getKey(), serializer);
		this.queued.put(serializer.getKey(), item);
	}

	/**
	 * Stores the queued items and moves them to the memory cache.
	 *
	 * @throws APException when an item cannot be stored
	 */
	public synchronized void commit() throws APException {
		if (!this.queued.isEmpty() && !this.directory.isDirectory() && !this.directory.mkdirs()) {
			throw new APException("Cache folder " + this.directory + " cannot be created.");
		}
		for (Map.Entry<MultiPartKey, T> entry : this.queued.entrySet()) {
			entry.getValue().setIsPersisted(true);
			this.serializers.get(entry.getKey()).write(entry.getValue());
			this.mruCache.update(entry.getKey(), entry.getValue());
		}
		this.queued.clear();
	}

	/**
	 * Removes all items, from memory and from disk.
	 *
	 * @throws APException when the cache cannot be released
	 */
	public synchronized void release() throws APException {
		for (ISerializer<T> serializer : this.serializers.values()) {
			serializer.delete();
			this.mruCache.update(serializer.getKey(), null);
		}
		this.serializers.clear();
		this.queued.clear();
		if (this.directory.isDirectory() && !this.directory.delete()) {
			logger.warning("Cache folder " + this.directory + " cannot be removed.");
		}
	}
}
