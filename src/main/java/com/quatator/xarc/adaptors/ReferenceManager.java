/*
 * Resource provider for XARC_REFERENCE resources that builds an in-memory store of reference
 * tables. load parses every child element of each resource's root into a TableXmlImplementation
 * and puts it into a fresh ReferenceCache, keyed by table name. The static getDataAdaptor finds
 * the registered provider, takes the cache held for it in the shared ResourceRepository and
 * returns that cache's TableDataAdaptor. It returns null when no provider is registered.
 */
package com.quatator.xarc.adaptors;

import com.quatator.resource.IResourceProvider;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceRepository;
import com.quatator.resource.ResourceType;
import com.quatator.xarc.rule.RuleException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Manages the loading of reference files and provides the DataAdaptor for the reference tables
 */
public class ReferenceManager extends ArcResourceProvider {


	/**
	 * Constructor
	 */
	public ReferenceManager() {
		super(ResourceType.XARC_REFERENCE);
	}
    
	/**
	 * Constructor
	 */
	private ReferenceManager(String fileDirectoryName) {
        super(ResourceType.XARC_REFERENCE, fileDirectoryName);
    }

	/**
	 * Holds the table map together with a TableDataAdaptor that is handed that map in the
	 * constructor, before any tables are loaded into it.
	 */
	private static final class ReferenceCache {
		private static final int INITIAL_CAPACITY_OF_TABLE_STORE = 50;
		private final TableDataAdaptor dataAccessor;
		private final Map<String,TableXmlImplementation> tableStore;
		private ReferenceCache() {
			dataAccessor = new TableDataAdaptor();
			tableStore = new HashMap<String,TableXmlImplementation>(INITIAL_CAPACITY_OF_TABLE_STORE);
			dataAccessor.setData(tableStore);
		}
		private TableDataAdaptor getDataAccessor() {
			return dataAccessor;
		}
		private Map<String,TableXmlImplementation> getTableStore() {
			return tableStore;
		}		
	}
	private static ReferenceCache getReferenceCache() throws RuleException {

		final IResourceProvider referenceProvider;
		try {
			referenceProvider = ResourceProvider.getResourceProvider(ResourceType.XARC_REFERENCE);
			if (referenceProvider == null) {
				LOGGER.info("ReferenceCache provider is not available. Not initializing Reference data adaptor");
				return null;
			}
			final ResourceRepository commonRepository = ResourceRepository.getRepository();
			// The repository entry for this provider is cast to ReferenceCache, the type that load
			// returns.
			return (ReferenceCache)commonRepository.get(referenceProvider);
		} 
		catch (ResourceException resourceException) {
			throw new RuleException(resourceException);
		}
	}

	public static DataAdaptor getDataAdaptor() throws RuleException
	{
		final ReferenceCache cache = getReferenceCache();
		if ( cache != null ) {
			return getReferenceCache().getDataAccessor();
		}
		return null;
	}

	private void loadTables( final ReferenceCache referenceCache, final List<Element> tables, final boolean firstTime) throws ResourceException {
		final Map<String,TableXmlImplementation> tableStore = referenceCache.getTableStore();
		final int size = tables.size();
		for (int ix=0; ix<size; ix++) {
			final Element tableEl = tables.get(ix);
			final TableXmlImplementation t = new TableXmlImplementation(tableEl);

			final String tableName = t.getName();

			// see if any already exist..
			final TableXmlImplementation exists = tableStore.put(tableName, t);
			// Duplicate table names are rejected only on this provider's first load. On later
			// loads, a table silently replaces an earlier one with the same name, including one
			// from a different resource.
			if ( firstTime && exists != null ) {
				throw new ResourceException( "ReferenceManager: a table already exists in the system with this name: "+tableName+"  - Review the reference files to find the duplicate.");
			}
			LOGGER.log(Level.FINE,"Loaded table: "+tableName);
		}
	}


	/** 
	 * @param resources  the reference resources holding the table definitions
	 */
	public Object load(Resource[] resources) throws ResourceException {
		// Because tables go into a new cache, a failure partway through returns no partly filled
		// cache and leaves numberOfReloads unchanged.
		final ReferenceCache referenceCache = new ReferenceCache(); // create a new reference cache.  It will only be used if things are good
		int len = resources.length;
		for ( int ix = 0; ix < len; ix++ ) {
			final Document referenceDocument = (Document)getMetaData(resources[ix]);
			final Element rootElement = referenceDocument.getRootElement();
			final List<Element> tables = rootElement.getChildren();
			loadTables(referenceCache,tables,numberOfReloads == 0);
		}
		// The count rises only after every resource has loaded, so all resources in the first call
		// are checked for duplicates. For example, two files that both define table X fail the
		// first load but pass on a reload.
		numberOfReloads++;
		
		return referenceCache;
	}
}
