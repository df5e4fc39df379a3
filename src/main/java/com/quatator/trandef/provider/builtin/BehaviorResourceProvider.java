package com.quatator.trandef.provider.builtin;

import com.quatator.product.searching.ResourceSearchEntry;
import com.quatator.resource.CompiledResourceEntity;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceType;
import com.quatator.resource.SimpleXMLResourceProvider;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.behavior.BehaviorEntry;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.trandef.provider.HotField;
import com.quatator.trandef.searching.BehaviorSearchProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom2.Document;

/**
 * Represents a provider for <code>Behavior</code> package data.
 */

public class BehaviorResourceProvider extends SimpleXMLResourceProvider {
	

	/**
	 * Encapsulates a <code>Behavior</code> transaction resource.
	 */
	public static class CompiledBehaviors extends CompiledResourceEntity {
		/**
		 * @see java.io.Serializable
		 */
		private static final long serialVersionUID = 4320911486308856672L;

		private List<BehaviorEntry<Integer>> behaviors;
		
		/**
		 * Constructor
		 * @param resource The <code>Resource</code> to encapsulate.
		 * @param behaviors The behavior data from the <code>Resource</code>.
		 */
		public CompiledBehaviors( Resource resource, List<BehaviorEntry<Integer>> behaviors ) {
			super( resource );
			
			this.behaviors = behaviors;
		}

		/**
		 * @return the behaviors
		 */
		public List<BehaviorEntry<Integer>> getBehaviors() { return behaviors; }
        
		/**
		 * @see CompiledResourceEntity#getCompiledObject()
		 */
		@Override
		public Object getCompiledObject() {
			return getBehaviors();
		}
        
		/**
		 * @see CompiledResourceEntity#setCompiledObject(Object)
		 */
		@Override
		public void setCompiledObject( Object compiledObject ) {
			behaviors = (List) compiledObject;
		}
	};

	/**
	 * Encapsulates a <code>Behavior</code> resource standalone <code>hotField</code> named elements. These are
	 * held separately from the behaviors collection.
	 */
	public static class CompiledHotFields extends CompiledResourceEntity {
		/**
		 * @see java.io.Serializable
		 */
		private static final long serialVersionUID = -3973183820803647565L;

		private Map<CompoundKey, HotField> hotFields;
		
		public CompiledHotFields( Resource resource, Map<CompoundKey, HotField> hotFields ) {
			super( resource );
			this.hotFields = hotFields;
		}

		/**
		 * @return the hot fields
		 */
		public Map<CompoundKey, HotField> getHotFields() { return hotFields; }

		/**
		 * @see CompiledResourceEntity#getCompiledObject()
		 */
		@Override
		public Object getCompiledObject() {
			return getHotFields();
		}
        
		/**
		 * @see CompiledResourceEntity#setCompiledObject(Object)
		 */
		@Override
		public void setCompiledObject( Object compiledObject ) {			
			hotFields = (Map) compiledObject;			
		}		
	}

	/**
	 * Behaviors cached by the logical key built from the resource and transaction id. The map is
	 * emptied on every load and on minimizeResourceConsumption, so entries live only until the
	 * next clear.
	 */
	private final Map<ResourceEntityKey, CompiledBehaviors> behaviorsByLogicalKey = new HashMap<ResourceEntityKey, CompiledBehaviors>();
	
	/**
	 * Hot fields are cached in parallel with the behaviors map, and the two maps are always
	 * cleared together.
	 */
	private final Map<ResourceEntityKey, CompiledHotFields> hotFieldsByLogicalKey = new HashMap<ResourceEntityKey, CompiledHotFields>(); 
	
	/**
	 * Constructor
	 */
	public BehaviorResourceProvider() {
		super( ResourceType.DTR_BEHAVIOR );
	}

	/**
	 * @see IResourceProvider#minimizeResourceConsumption()
	 */
	@Override
	public void minimizeResourceConsumption() {
		super.minimizeResourceConsumption();
		// The local caches are dropped after the superclass has released its own resources.
		clearAll();
	}

	private void clearAll() {
		behaviorsByLogicalKey.clear();
		hotFieldsByLogicalKey.clear();
	}

	/**
	 * @see IResourceProvider#load(Resource[])
	 */
	@Override
	public Object load( Resource[] resources ) throws ResourceException {
		// Both caches are emptied before the superclass loads, so only entries registered from
		// this point on remain afterwards.
		clearAll();
		return super.load( resources );
	}

	/**
	 * Overridden to build the key from the resource key and its version number.
	 * @param resource The <code>Resource</code> from which a key should be created.
	 * @param document A <code>JDOM</code> <code>Document</code> object pertaining to the <code>Resource</code>, or
	 * <code>null</code> if one has not, or could not, be created.
	 * @see SimpleXMLResourceProvider#getKey(com.quatator.resource.Resource,org.jdom2.Document)
	 */
	@Override
	public ResourceEntityKey getKey( Resource resource, Document document ) throws ResourceException {
		// The key has two parts, the resource key and then its version number, so two versions of
		// one resource are separate entities.
		return ResourceEntityKey.create(new Comparable[]{
				resource.getKey(), resource.getVersionNumber()
		});
	}
	
	/**
	 * @param tranId The <code>Transaction</code> tran id.
	 * @param resource The <code>Resource</code> instance where the registered data resides.
	 * @param behaviors The behavior data parsed for the <code>Resource</code>.
	 */
	public void registerBehaviors( String tranId, Resource resource, List<BehaviorEntry<Integer>> behaviors ) {
		// A later registration that produces the same generated key replaces the earlier entry.
		behaviorsByLogicalKey.put( generateCompiledResourceEntityKey(resource, tranId, null), new CompiledBehaviors( resource, behaviors ) );
	}
	
	/**
	 * @param tranId The <code>Transaction</code> tran id.
	 * @param resource The <code>Resource</code> instance where the registered data resides.
	 * @param hotFields The hot fields parsed for the <code>Resource</code>.
	 */
	public void registerHotFields( String tranId, Resource resource, Map<CompoundKey, HotField> hotFields ) {
		hotFieldsByLogicalKey.put( generateCompiledResourceEntityKey(resource, tranId, null), new CompiledHotFields( resource, hotFields ) );
	}
	
	/**
	 * Obtains general project data matching the specified key where indeterminate elements are treated as wildcards.
	 * @param searchKey The search key to use.
	 * @return A map containing behavior project data matching the specified key that have indeterminate parts,
	 * may return an empty map if no content is cached for the specified key.
	 */
	public Map<ResourceEntityKey,CompiledHotFields> getHotFields( ResourceEntityKey searchKey ) {
		final Map<ResourceEntityKey,CompiledHotFields> hotFields;
		
		// Each call gets a new map. It is empty when no cached key fuzzily
		// matches.
		hotFields = new HashMap<ResourceEntityKey,CompiledHotFields>();
		
		for ( Map.Entry<ResourceEntityKey,CompiledHotFields> entry : hotFieldsByLogicalKey.entrySet() ) {
			final ResourceEntityKey key = entry.getKey();
			
			if ( key.fuzzyEquals( searchKey ) ) {
				hotFields.put( key, entry.getValue() );
			}
		}
		
		return hotFields;
	}

	/**
	 * Obtains general project data matching the specified key where indeterminate elements are treated as wildcards.
	 * @param searchKey The search key to use.
	 * @return A map containing behavior project data matching the specified key that have indeterminate parts,
	 * may return an empty map if no content is cached for the specified key.
	 */
	public Map<ResourceEntityKey,CompiledBehaviors> getBehaviors( ResourceEntityKey searchKey ) {
		final Map<ResourceEntityKey,CompiledBehaviors> behaviorsByTran;
		
		// Each call gets a new map. It is empty when no cached key fuzzily
		// matches.
		behaviorsByTran = new HashMap<ResourceEntityKey,CompiledBehaviors>();
		
		for ( Map.Entry<ResourceEntityKey,CompiledBehaviors> entry : behaviorsByLogicalKey.entrySet() ) {
			final ResourceEntityKey key = entry.getKey();
			
			if ( key.fuzzyEquals( searchKey ) ) {
				behaviorsByTran.put( key, entry.getValue() );
			}
		}
		
		return behaviorsByTran;
		
	}
	
	/**
	 * @see IEntityManager#getResourceSearchProviderEntries()
	 */
	@Override
	public ResourceSearchEntry[] getResourceSearchProviderEntries() {
		return BehaviorSearchProvider.getResourceSearchProviderEntries();
	}
	
	/**
	 * @param behaviorResourceKey The key of the behavior resource that is to be used for the search.
	 * @return List all transaction entries whose registered behavior keys match the specified key. If no transactions point to the specified
	 * data resource entity, an empty list will be returned. The list is intended for read-only processing. The return value will never be <code>null</code>.
	 */
	public List<Transaction> getTransactionsRelatingToDTRResource( ResourceEntityKey behaviorResourceKey ) {
		// The set collapses matching keys that resolve to the same transaction, so each
		// transaction appears once. List order follows the set's iteration order and is
		// unspecified.
		Set<Transaction> transactionSet = new HashSet<Transaction>();
		
		for ( Map.Entry<ResourceEntityKey, CompiledBehaviors> entry : behaviorsByLogicalKey.entrySet() ) {
			ResourceEntityKey testResourceKey = entry.getKey();
			
			if ( testResourceKey.fuzzyEquals( behaviorResourceKey ) ) {
				//assumes that logical keys containing behaviors will always end with the transaction id
				Transaction transaction = TransactionDefinitionManager.getTransaction(testResourceKey.getPart( testResourceKey.getPartCount() - 1 ), testResourceKey.getVersion());
				
				transactionSet.add( transaction );
			}
		}
		
		// The list is a new copy, so changing it does not touch the cache.
		return new ArrayList<Transaction>( transactionSet );
	
	}
}
