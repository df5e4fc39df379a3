package com.quatator.customlists;

import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.shutdown.IResourceDestroyer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * OptionListCacheManager is a singleton class that will maintain one or more OptionListCache instances
 * based on the application's need.  Each cache instance itself manages its own entries.  The intent
 * is to create one cache instance for each conceptually different option list or group related option
 * lists.  One example might be to provide each product line its own cache since the configuration of
 * lists across products may have entries with same names but different configs.
 *      
 * @see OptionListCache 
 *
 */
public class OptionListCacheManager implements IResourceDestroyer {
	private final Map<String, OptionListCache> optionListCacheMap = new HashMap<>();
	private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	
	private static final OptionListCacheManager singleton = new OptionListCacheManager();
	
	private OptionListCacheManager () {
		// Registering here ties release to application shutdown.
		ApplicationShutdownOfficer.getApplicationShutdownOfficer().register( this );
	}

	public static OptionListCacheManager getInstance() {
		return singleton;
	}
	
	@Override
	public void release() throws APException {
		// After release, the next request for a name builds a fresh cache with no entries.
		try {
			readWriteLock.writeLock().lock();
			optionListCacheMap.clear();
		} finally {
			readWriteLock.writeLock().unlock();
		}
	}
	
	/**
	 * A name not yet in the map gets a new cache, built under the write lock and then stored under
	 * that name.
	 */
	public OptionListCache getOptionListCache ( final String name ) {
		OptionListCache optionListCache = null;
		try {
			// Lookups take the shared read lock; only the insert below takes the write lock.
			readWriteLock.readLock().lock();
			optionListCache = this.optionListCacheMap.get(name);
		} finally {
			readWriteLock.readLock().unlock();
		}

		if ( optionListCache == null ) {
			try {
				readWriteLock.writeLock().lock();
				optionListCache = optionListCacheMap.get(name);
				if ( optionListCache == null ) {
					optionListCache = new OptionListCache (name);
					optionListCacheMap.put(name, optionListCache);
				}
			} finally {
				readWriteLock.writeLock().unlock();
			}
		}
		return optionListCache;
	}
	
	@Override
	public String toString () {
		return optionListCacheMap.toString();
	}
}
