package com.quatator.trandef;

import com.quatator.cache.CacheManager;
import com.quatator.cache.serialization.ISerializer;
import com.quatator.domXML.widgets.LOBCode;
import com.quatator.key.MultiPartKey;
import com.quatator.shared.APException;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.trandef.provider.TransactionDefinitionProviderFactory;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.ObjectCache;
import com.quatator.version.VersionNumber;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data repository holding all of the transaction definitions.
 * <p>
 * Transactions are located using a unique {@link MultiPartKey} which consists of the {@link Transaction} String ID and the {@link VersionNumber} parts.
 * If a transaction is requested using a version of {@link VersionNumber#UNKNOWN} the latest transaction is located. 
 * {@link #commit()} should be called in order to flush all of the data from the mruCache to the actual data store and to calculate the latest version of each transaction.
 * </p>
 */
final class TransactionDefinitionRepository implements IResourceDestroyer {
    
    private static final String FAMILY = "transaction";
    
    /**
     * The MRU cache and the cache manager are created with the same family name.
     */
    private final ObjectCache<MultiPartKey, Transaction> mruCache
                    = CacheManager.createMRUCache(FAMILY,60,30);
    private final CacheManager<Transaction> cacheManager = new CacheManager<Transaction>(FAMILY, mruCache);
    
    /**
     * The latest versions of all of the transactions.
     * To prevent separately walking the entire set of transactions in order to find the latest version.
     * This is cleared on {@link #clear()} calls.
     */
    private final Map<String,VersionNumber> latestVersions = new HashMap<String, VersionNumber>();
    
	// Map of registered transaction types (LOB & tran type fields) used in this product
	private final Map<LOBCode,Set<String>> transactionTypesByLOB = new HashMap<LOBCode,Set<String>>();
        
    /////////////////////////////
    // Public API
    /////////////////////////////
    
    /**
     * Gets all of the registered transactions with a known version.
     * 
     * @return the array of {@link Transaction}s. Must NOT be null.
     */
    public Transaction[] getAllTransactions() {
        List<Transaction> allTransactions = new LinkedList<Transaction>();
        for(ISerializer<Transaction> serializer: cacheManager.getSerializers()){
            Transaction transaction = cacheManager.getItem(serializer);
            // Entries whose version is UNKNOWN are left out, so the result and commit only see
            // versioned transactions.
            if(!(transaction.getVersion().equals(VersionNumber.UNKNOWN))){
                allTransactions.add(transaction);
            }
        }
        
        return ArrayHelper.copyToArray(allTransactions, Transaction.class);
    }
    
    /**
     * Retrieves the transaction from the repository.
     * 
     * @param id
     * @param version
     *            {@link VersionNumber#UNKNOWN} or null selects the latest version.
     *            
     * @return If a Transaction cannot be found or is not available, null is returned.
     */
    public Transaction get(String id, VersionNumber version){
        // An UNKNOWN or null version is mapped to the latest version recorded by commit.
        MultiPartKey key = getKey(id, version);
        return cacheManager.getItem(key);
    }
    
    /**
     * Adds the {@link Transaction} to the repository.
     * The item will not be added to the repository until {@link #commit()} has been called.
     * 
     * @param transaction
     */
    public void add(Transaction transaction){
        // The key is derived from the transaction, so adding the same id and version again targets
        // the same key.
        ISerializer<Transaction> serializer = cacheManager.createSerializer(cacheManager.createKey(transaction));
        cacheManager.queueItem(transaction, serializer);
    }

    
    /**
     * Checks to see if the repository contains the transaction.
     * 
     * @param id
     * @param version
     *            {@link VersionNumber#UNKNOWN} or null selects the latest version.
     * @return a boolean true if the specified transaction and version is present in the repository.
     */
    public boolean contains(String id, VersionNumber version){
        return cacheManager.contains(getKey(id, version));
    }
    
    
    @Override
    public void release() throws APException{
        clear();
    }
    
    
    /**
     * Clear the repository contents.
     * @throws APException delegated to the {@link CacheManager#release()}
     */
    public void clear() throws APException{
        // Entries, latest versions and the type registry are cleared together, so no stale version
        // can resolve to a dropped entry.
        cacheManager.release();
        latestVersions.clear();
        transactionTypesByLOB.clear();
    }

    /**
     * May be invoked to commit any changes made using {@link #add(Transaction)}.<br>
     * <strong>This must be called to ensure the latest version of the transactions are identified.</strong>
     * @throws APException delegated to {@link CacheManager#commit()} calls.
     */
    public void commit() throws APException{
        
        // latestVersions is reset only by clear, so a recorded version stays until a higher one
        // arrives. For example, versions 1.0 and 2.0 of one id leave 2.0.
        Transaction[] transactions = getAllTransactions();
        for(Transaction transaction: transactions){
            //Keep hold of the latest VersionNumber for each transaction ...
            VersionNumber latestVersion = latestVersions.get(transaction.getId());
            if(latestVersion == null || transaction.getVersion().compareTo(latestVersion) > 0){
                latestVersions.put(transaction.getId(), transaction.getVersion());
            }
            //Transaction registry ...
            LOBCode lobCode = transaction.getLobCode();
            String tranType = transaction.getType();
            Set<String> tranTypesForLOB = transactionTypesByLOB.get(lobCode) ;
            if(tranTypesForLOB == null){
                tranTypesForLOB = new HashSet<String>();
                transactionTypesByLOB.put(lobCode, tranTypesForLOB);
            }
            tranTypesForLOB.add(tranType);
            
        }   
        // Bookkeeping is done before the cache commit; the provider factory is committed last.
        cacheManager.commit();
        
        //Flushing the stored resource providers for the transactions.
        TransactionDefinitionProviderFactory.get().commit();
    }
    
    /////////////////////////////
    // Private Methods 
    ///////////////////////////// 
    
    //Builds the key, resolving an unknown version to the latest one
    private MultiPartKey getKey(String id, VersionNumber version){
        VersionNumber normalizedVersion = version;
        if(version == null || version.equals(VersionNumber.UNKNOWN)) {
            // An id that was never committed has no entry, so the key is built with a null
            // version.
            normalizedVersion = latestVersions.get(id);
        }
        return cacheManager.createKey(id, normalizedVersion);
    }

    Set<String> getRegisteredTranTypes(LOBCode lobCode) {
    	// This returns null when no transaction with that LOB was committed.
    	return transactionTypesByLOB.get(lobCode);
	}
}
