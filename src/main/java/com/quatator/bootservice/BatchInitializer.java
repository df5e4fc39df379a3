package com.quatator.bootservice;

import com.quatator.domXML.APDOMFactory;
import com.quatator.env.EnvironmentContext;
import com.quatator.logging.ExceptionLogger;
import com.quatator.product.ProductDefinitionsManager;
import com.quatator.resource.ResourceType;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.utils.AppProperties;

import java.io.File;
import java.util.List;

/**
 * Prepares a batch (stand alone Java client) environment for use of the product definitions and, optionally, the
 * transaction definition management.
 */

public class BatchInitializer {

    private static final String RESOURCE_TYPES_TO_LOAD_VIA_PRODUCT_DEFINITIONS_MANAGER = "resource_types_to_load_via_product_definitions_manager";
    private final String productRootDirectory;
    private final String mainPropertiesFileName;
    private final List<ResourceType> resourceManagersToInitialize;
    private final String productDatabaseFileToLoad;

    /**
     * Constructs the initializer by providing the product root directory and the location of the product
     * properties file; the properties file name may be null if the default name and location expectations are
     * acceptable.
     *
     * @param productRootDirectory needed for product identification and resource identification; the current working
     *            directory is used when null
     * @param mainPropertiesFileName the location of the product settings file
     * @param resourceManagersToInitialize the explicit list of resources to load
     * @param productDatabaseFileToLoad the product database file to load; productDatabase.xml in the product root
     *            directory when null
     */
    public BatchInitializer(String productRootDirectory, String mainPropertiesFileName, List<ResourceType> resourceManagersToInitialize,
	    String productDatabaseFileToLoad) {
	// With no root given, new File("").getAbsolutePath() resolves to the current working
	// directory.
	if (productRootDirectory == null) {
	    productRootDirectory = new File("").getAbsolutePath();
	}
	this.productRootDirectory = productRootDirectory;
	this.mainPropertiesFileName = mainPropertiesFileName;
	this.resourceManagersToInitialize = resourceManagersToInitialize;
	this.productDatabaseFileToLoad = productDatabaseFileToLoad;
    }

    /**
     * checks configuration and makes sure that all the files and directories are prepared.
     *
     * @return ProductDefinitionsManager
     * @throws APException when one of the variety of configuration issues is encountered.
     */
    public ProductDefinitionsManager startup() throws APException {
	return this.startup(false);
    }

    /**
     * checks configuration and makes sure that all the files and directories are prepared.
     *
     * @param forceInitializeTransactionDefinitionManager flags whether or not we force the initialization of the core
     *            aspects of the transaction definition management provider
     * @return ProductDefinitionsManager
     * @throws APException when one of the variety of configuration issues is encountered.
     */
    public ProductDefinitionsManager startup(boolean forceInitializeTransactionDefinitionManager) throws APException {
	try {
	    // Properties for the stand alone java Client
	    EnvironmentContext.initialize(null);
	    // Without a properties file name, only whatever AppProperties provides by default is used.
	    if (this.mainPropertiesFileName != null) {
		AppProperties.loadApplicationPropertiesFile(this.mainPropertiesFileName);
	    }
	    AppProperties appProperties = AppProperties.getAppProperties();
	    // This is forced to true for every batch run.
	    appProperties.setProperty("defer_LOB_code_db_load", Boolean.TRUE.toString(), false);
	    // A caller may force the transaction definition manager, and loading TDF or page library
	    // resources also turns it on.
	    boolean bootTransactionDefinitionProvider = forceInitializeTransactionDefinitionManager;
	    if (this.resourceManagersToInitialize != null) {
		// The property starts from an empty value before the loop writes each requested type.
		appProperties.setProperty(RESOURCE_TYPES_TO_LOAD_VIA_PRODUCT_DEFINITIONS_MANAGER, "", false);
		for (ResourceType resourceTypeToLoad : this.resourceManagersToInitialize) {
		    appProperties.setProperty(RESOURCE_TYPES_TO_LOAD_VIA_PRODUCT_DEFINITIONS_MANAGER, resourceTypeToLoad.getType(), true);
		    // TDF and page library resources depend on the transaction definition manager, which
		    // is booted near the end.
		    if (ResourceType.TDF.equals(resourceTypeToLoad) || ResourceType.PAGE_LIBRARY.equals(resourceTypeToLoad)) {
			bootTransactionDefinitionProvider = true;
		    }
		}

	    }
	    // All property setup must finish before schema definitions and the DOM factory load, since
	    // they run after it.
	    AppProperties.loadAdditionalApplicationProperties();
	    // Load the schema definitions and initialize the DOM factory
	    ProductDefinitionsManager.loadSchemaDefinitions();
	    APDOMFactory.init();

	    ProductDefinitionsManager productDefinitionsManager = null;

	    String productDatabaseId = "productDatabase.xml";
	    // Without a product database file, productDatabaseId is read from the product root
	    // directory; a file without a folder is also read from there.
	    if (this.productDatabaseFileToLoad == null) {
		productDefinitionsManager = new ProductDefinitionsManager(this.productRootDirectory, productDatabaseId);
	    } else {
		File productDatabaseFile = new File(this.productDatabaseFileToLoad);
		productDefinitionsManager = new ProductDefinitionsManager(productDatabaseFile.getParentFile(), this.productRootDirectory, productDatabaseFile.getName());
	    }
	    // The singleton is registered before resource providers initialize.
	    ProductDefinitionsManager.setSingleton(productDefinitionsManager);
	    productDefinitionsManager.initializeResourceProviders();

	    // If we are going to load the TDF or page library, then we must initialize the transaction definition manager
	    if (bootTransactionDefinitionProvider) {
		TransactionDefinitionManager transactionDefinitionManager = new TransactionDefinitionManager();
		transactionDefinitionManager.init();
	    }
	    return productDefinitionsManager;
	} catch (Exception exception) {
	    // There was a problem initializing the application
	    ExceptionLogger.log(exception, BatchInitializer.class, "initialize");
	    // Every failure, including runtime exceptions, is logged under "initialize" and rethrown
	    // as APException.
	    throw APException.create(exception);
	}
    }

    /**
     * Shuts down the object and applications.
     *
     */
    public void shutdown() {
	ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }
}
