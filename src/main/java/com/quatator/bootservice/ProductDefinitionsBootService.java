/*
 * Boot service that prepares product and transaction definitions for the application. It loads
 * schema definitions, initializes the DOM factory, starts and trims the product resource
 * providers, releases expired record locks when a database agent is configured, initializes
 * transaction definition management and acquires a file attachment cache directory. A static
 * initialized flag, set through flagAsInitialized, makes any later call to init throw.
 */
package com.quatator.bootservice;

import com.quatator.cache.CacheDirectory;
import com.quatator.database.locking.RecordLockManager;
import com.quatator.domXML.APDOMFactory;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.product.ProductDefinitionsManager;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.utils.AppProperties;

import java.util.logging.Logger;

public class ProductDefinitionsBootService implements IBootServiceIntf {
	/**
	 * Because the flag is static, the guard applies to every instance of this class.
	 */
	private static boolean initialized = false;

	private final static Logger LOGGER = LoggingManager.getLogger(ProductDefinitionsBootService.class.getPackage().getName());

	@Override
	public boolean init() {

		if (initialized) {
			throw new IllegalStateException("Object: " + getName() + " already initialized.");
		}

		try {

			LOGGER.info("Loading schema definitions");
			ProductDefinitionsManager.loadSchemaDefinitions();
			APDOMFactory.init();

			LOGGER.info("Initializing product definitions resource provider.");
			ProductDefinitionsManager productDefinitionsManager = ProductDefinitionsManager.get();
			productDefinitionsManager.initializeResourceProviders();
			productDefinitionsManager.minimizeResourceConsumption();

			String databaseAgentClassName = AppProperties.getAppProperties().getStringProperty("database_agent_class_name", "");
			// The default is the empty string, so an absent or empty database_agent_class_name
			// skips lock release.
			if (databaseAgentClassName.length() > 0) {
				releaseExpiredLocks();
			}

			LOGGER.info("Initializing transaction definition management.");

			TransactionDefinitionManager transactionDefinitionManager = new TransactionDefinitionManager();
			transactionDefinitionManager.init();

			CacheDirectory.acquire("fileattachment_cache_directory", "fileattachment_cache", 10L);

		} catch (APException apex) {
			ExceptionLogger.log(apex, ProductDefinitionsBootService.class, "init");
			LOGGER.severe(apex.toString());
			return false;
		}

		return true;
	}

	/*
	 * Releases expired record locks and registers the lock manager for shutdown.
	 */
	private void releaseExpiredLocks() {
		// Lock failures are logged but not rethrown, so init carries on and can still return true.
		try {
			RecordLockManager recordLockManager = new RecordLockManager();
			recordLockManager.release();
			// Registration happens only after release succeeds; an exception from release skips
			// it.
			ApplicationShutdownOfficer.getApplicationShutdownOfficer().register(recordLockManager);
		} catch (APException apException) {
			/* Non fatal */
			ExceptionLogger.log(apException, ProductDefinitionsBootService.class, "releaseAllExpiredRecordLocks");
		}
	}

	@Override
	public String getName() {
		return getClass().getName();
	}

	@Override
	public void flagAsInitialized(boolean flag) {
		setInitialized(flag);
	}

	private static void setInitialized(boolean flag) {
		initialized = flag;
	}

}
