package com.quatator.trandef.provider;

import com.quatator.cache.CacheManager;
import com.quatator.cache.serialization.ISerializer;
import com.quatator.factory.GenericFactory;
import com.quatator.key.MultiPartKey;
import com.quatator.product.VersionKey;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.trandef.TransactionAnnotationInfo;
import com.quatator.trandef.provider.builtin.XMLTransactionDefinitionProvider;
import com.quatator.utils.ObjectCache;
import com.quatator.version.VersionNumber;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A repository of TransactionDefinitionProvider instances. The factory creates instances as needed, and maintains a cache
 * for returning already created instances. There is also support for freeing up instances no longer needed per the "ICacheableItem".
 */
public final class TransactionDefinitionProviderFactory implements IResourceDestroyer {

	/**
	 * Names the cache family shared by the MRU cache and the cache manager.
	 */
	private static final String FAMILY = "behavior";

	/** The Constant CA_CACHE_MAX_ITEMS_DEFAULT. */
	private static final int CA_CACHE_MAX_ITEMS_DEFAULT = 50;

	/** The Constant CA_CACHE_MAX_WEIGHT_DEFAULT. */
	private static final int CA_CACHE_MAX_WEIGHT_DEFAULT = 30;

	private final ObjectCache<MultiPartKey, TransactionDefinitionProvider> mruCache;
	
	private final CacheManager<TransactionDefinitionProvider> cacheManager;
	
	/**
	 * The singleton instance to this class.
	 */
	private final static TransactionDefinitionProviderFactory SINGLETON = new TransactionDefinitionProviderFactory();
	
	/**
	 * Annotation info for TDPs.
	 */
	private final Map<VersionKey, TransactionAnnotationInfo> tdpAnnotations;
	
	/**
	 * Gets the singleton instance.
	 * 
	 * @return the singleton instance
	 */
	public static TransactionDefinitionProviderFactory get() {
		return SINGLETON;
	}

	/**
	 * Creates the factory, registering a destroyer to handle shutdown.
	 */
	private TransactionDefinitionProviderFactory() {
		mruCache = CacheManager.<TransactionDefinitionProvider> createMRUCache(FAMILY, CA_CACHE_MAX_ITEMS_DEFAULT, CA_CACHE_MAX_WEIGHT_DEFAULT);
		cacheManager = new CacheManager<TransactionDefinitionProvider>(FAMILY, mruCache);
		
		// The annotation map is built once, when the singleton is created, and is never reloaded.
		tdpAnnotations = loadTDPAnnotationInfo();
		
		// Register this to destroy cached transactions on shutdown
		ApplicationShutdownOfficer shutdownOfficer = ApplicationShutdownOfficer.getApplicationShutdownOfficer();
		shutdownOfficer.register(this);
	}

	/**
	 * Looks up the annotation information for TDPs.
	 * 
	 * @return the annotation info keyed by transaction version
	 */
	private static Map<VersionKey, TransactionAnnotationInfo> loadTDPAnnotationInfo() {
		Map<VersionKey, TransactionAnnotationInfo> tdpAnnotationsMap = new HashMap<VersionKey, TransactionAnnotationInfo>();
		List<TransactionAnnotationInfo> tdpAnnotations = TransactionAnnotationInfo.getTransactionAnnotationInfo(TransactionDefinitionProvider.class);
		for (TransactionAnnotationInfo tranAnnotationInfo : tdpAnnotations) {
			tdpAnnotationsMap.put(tranAnnotationInfo.getTransactionVersionKey(), tranAnnotationInfo);
		}
		return tdpAnnotationsMap;
	}
	
   /**
     * Returns the transaction definition provider.
     * 
     * @param transactionId the transaction id.
     * @param lob the line of business.
     * @param version the version number of the transaction.
	 * @return a transaction definition provider instance for the current request.
	 * @throws APException if the provider cannot be created or initialized.
     */
    public TransactionDefinitionProvider getTransactionDefinitionProvider(String transactionId, String lob, VersionNumber version) throws APException {
        // The cache is looked up by transaction id and version only. A cached provider is returned
        // even when the lob passed here differs from the one it was built with.
        TransactionDefinitionProvider tdp = cacheManager.getItem(getKey(transactionId, version));
        if (tdp != null) {
            return tdp;
        }
        
        // Look up any TransactionAnnotationInfo that might exist.
        VersionKey annotationLookupKey = new VersionKey(transactionId, version);
        // An annotation registered for this exact transaction id and version takes precedence over
        // the property lookup below.
        TransactionAnnotationInfo tdpAnnotationInfo = tdpAnnotations.get(annotationLookupKey);
        if (tdpAnnotationInfo != null)
        {
        	String tdpClassName = tdpAnnotationInfo.getAnnotationInfo().getClassName();
        	tdp = (TransactionDefinitionProvider) GenericFactory.create(tdpClassName, true);
        }
        else
        {
        	// Default to an XML transaction definition provider if a specific annotation is not found.
        	final String propertyLookup = "TDP." + transactionId; 
        	// The property name is "TDP." plus the transaction id; for id "quote" it is
        	// "TDP.quote". XMLTransactionDefinitionProvider is the fallback class name.
        	tdp = (TransactionDefinitionProvider)GenericFactory.create(propertyLookup, XMLTransactionDefinitionProvider.class.getName()); 
        	
        }
        
        // These three are set before initialize so it can use them, and before createKey(tdp)
        // builds the cache key from this provider.
        tdp.setTransactionId(transactionId);
        tdp.setLob(lob);
        tdp.setVersion(version);

        // If initialize throws, nothing is queued, so a failed provider is never cached and the
        // next call builds it again.
        tdp.initialize();
        
        MultiPartKey key = cacheManager.createKey(tdp);
        ISerializer<TransactionDefinitionProvider> serializer = cacheManager.createSerializer(key);
        cacheManager.queueItem(tdp, serializer);

        return tdp;
    }

	public void commit() throws APException {
		cacheManager.commit();
	}

	public void release() throws APException {
		cacheManager.release();
	}


	private MultiPartKey getKey(String id, VersionNumber ver) {
		return cacheManager.createKey(id, ver);
	}
}
