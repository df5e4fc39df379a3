package com.quatator.servlets.shared;

import com.quatator.bootservice.BootServiceDriver;
import com.quatator.env.EnvironmentContext;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.html.optionutils.OptionsMap;
import com.quatator.logging.ConsoleAppLogger;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.logging.syslog.SyslogPRI;
import com.quatator.resource.FileResource;
import com.quatator.resource.ResourceException;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.threading.ThreadLocalStorage;
import com.quatator.utils.AppProperties;
import com.quatator.version.JarVersionException;
import com.quatator.version.JarVersionInfo;
import com.quatator.version.JarVersionManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Synchronously Initialize the Portal Framework when the servlet context is initialized.
 *
 */
public class InitializerServletContextListener implements ServletContextListener
{

    /**
     *  Application properties reference available to subclasses
     */
    protected AppProperties appProperties = null;

    /**
     * The logging element for this class. A function of the default logger name for the package name
     */
    private static Logger LOGGER;

    /**
     * Flag to signal whether or not the overall system boot sequence encountered a problem
     */
    private static boolean systemBootSuccess = true;
    
    
    /**
     * Retrieve the indicator for a system boot problem
     * @return A boolean flag indicating whether or not the system booted successfully
     */
    public static boolean getSystemBootSuccessFlag()    {
        return systemBootSuccess;
    }
    
    
    /**
     * Set the indicator for a system boot problem
     * @param flag Indicates whether or not the system booted successfully
     */
    private static void setSystemBootSuccess(boolean flag)    {
        //Once this flag is flipped to false, never allow it to be flipped
        //back to true
        if(!InitializerServletContextListener.systemBootSuccess)    {
            return;
        }            
        InitializerServletContextListener.systemBootSuccess = flag;
    }

    /**
     * Log jar version information.
     */
    private static void logJarVersionInfo( JarVersionManager jarVersionManager ) {
        // LOGGER is only set by initializePortalLoggingSubsystem, so this must run after it, or
        // the first log call throws NullPointerException.
        final JarVersionInfo[] jarVersionInfo = jarVersionManager.getVersionInfo();
        for ( int ix = 0; ix < jarVersionInfo.length; ix++ ) {
            LOGGER.info( jarVersionInfo[ ix ].toString() );
        }

        try {
            LOGGER.info( "Verifying version information on dependent jar files ... " );
            // A false result means verification was skipped. A violated rule is reported as a
            // JarVersionException instead.
            if ( jarVersionManager.verifyMinimumVersionRequirements( false ) ) {
                LOGGER.info( "Verification of minimum jar version information passed." );
            }
            else {
                LOGGER.warning( "Verification of minimum jar version information was suppressed due to a missing or false application property value 'verify_jar_versions'." );
            }
        }
        catch ( JarVersionException jvEx ) {
            // A version rule violation is only logged. Boot continues and the boot success flag is
            // left unchanged.
            LOGGER.log( Level.SEVERE, "A minimum jar version rule has been violated", jvEx );
        }
    }



    /**
     * Helper method to encapsulate specific knowledge about how the servlet container will return the corrected physical application root path.
     * @param context A servlet context
     * @return An application root path as a discrete string. The solution will make no assumptions regarding any trailing forward slash(es).
     * @throws ResourceException
     */
    public static String getApplicationContextPath(ServletContext context) throws ResourceException {
        // The servlet API returns null here when the container cannot map the path to the file
        // system, for example when the archive is not expanded.
        String propertyFileDirectory = context.getRealPath("");

        //Fall back to the root resource URL when the container does not report a real path
        if (BaseValidator.checkIsEmpty(propertyFileDirectory))   {
            try {
                URL url = context.getResource("/");
                propertyFileDirectory = url.getPath();
            }
            catch(MalformedURLException mfURLEx) {
                throw new ResourceException("Could not acquire the physical application context root path", mfURLEx);
            }
        }


        File contextPath = new File(propertyFileDirectory);
        // A path that does not exist only produces a console warning and is still returned.
        if (!contextPath.exists())  {
            ConsoleAppLogger.INFO.print("WARNING: Physical application context root path resolved to '" + propertyFileDirectory + "' but is not an accessible path on the local file system.");
        }

        return propertyFileDirectory;
    }


    /**
     * Protected accessor used by subclass implementations. This method is called while the application properties subsystem is initialized.
     * @return The physical application root path as a discrete string. The solution will make no assumptions regarding any trailing forward slash(es).
     * @throws ResourceException
     */
    protected String getContextPath(ServletContextEvent sce)    throws ResourceException    {
        //Determine where the application is running so we can figure out the context path
        ServletContext servletContext = sce.getServletContext();
        return getApplicationContextPath(servletContext);
    }



    /**
     * Initialization logic when the servlet container starts. Subclasses can hook in through preInit(), postLoadProperties() and postInit().
     * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
     */
    public final void contextInitialized(ServletContextEvent sce)	{
        // The boot phases run in this order: preInit, environment, properties, logging, jar
        // versions, subsystems, postInit, option list commit. A failure in any phase up to logging
        // sets the flag to false and returns early.
        ConsoleAppLogger.INFO.print("InitializerServletContextListener.contextInitialized()");
        //Allow subclass instance to do something special first
        try   {
            preInit(sce);
        }
        catch(APException preInitEx)    {
            //Cant tell for sure if logging is functional here, so use the console logger
            setSystemBootSuccess(false);

            ConsoleAppLogger.ERROR.print("Error booting up AgencyPortal framework during preInit() phase. Aborting!");
            ConsoleAppLogger.ERROR.print(preInitEx);
            ConsoleAppLogger.ERROR.flush();
            ThreadLocalStorage.clearAll();
            return;
        }

        ConsoleAppLogger.INFO.print();
        ConsoleAppLogger.INFO.print();
        ConsoleAppLogger.INFO.print("Application booting up .... ");
        ConsoleAppLogger.INFO.print();
        ConsoleAppLogger.INFO.print();

        // This is assigned in the same try as the logging setup, so it is non-null whenever
        // logJarVersionInfo is reached.
        JarVersionManager jarVersionManager = null;

        // Initialize the server environment
        initializeEnvironmentContext(sce.getServletContext());

        // Load the application properties
        try {
            // Properties must load before logging, because the logging setup below uses them.
            initializeApplicationPropertiesSubsystem(sce);
        }
        catch(APException ex)    {
            setSystemBootSuccess(false);
            ConsoleAppLogger.ERROR.print("APPLICATION Properties Subsystem did not boot correctly.");
            // The console logger is used here because LOGGER is not set until the logging
            // subsystem boots.
            ConsoleAppLogger.ERROR.print(ex);
            ConsoleAppLogger.ERROR.flush();
            ThreadLocalStorage.clearAll();
            return;
        }

        try {
            //Set up the logging facility with the newly loaded properties, and log handlers
            initializePortalLoggingSubsystem();
            jarVersionManager = JarVersionManager.getDefaultInstance();
        }
        catch(APException apex) {
            //Cant tell for sure if logging is functional here, so use the console logger
            setSystemBootSuccess(false);
            ConsoleAppLogger.ERROR.print("APPLICATION ROOT LOGGER did not boot correctly.");
            ConsoleAppLogger.ERROR.print(apex);
            ConsoleAppLogger.ERROR.flush();
            ThreadLocalStorage.clearAll();
            return;
        }

        // This is reached only after logging booted, so LOGGER is set.
        logJarVersionInfo( jarVersionManager );

        //Set up the portal subsystems. A failure reported here cannot turn an
        //earlier boot failure back into success.
        try {
            // The boolean result is ignored here. The method records failure in the shared flag
            // itself and does not throw for it, so postInit and the commit still run after failed
            // boot services.
            initializePortalSubSystems();
            postInit(sce);
            OptionsMap.getNonResourceProviderBasedOptionListRepository().commit();
        }
        catch(APException wontBeThrown){
            // An exception from these steps is logged, and control still reaches the thread-local
            // cleanup. The boot success flag is set to false.
            setSystemBootSuccess(false);
            ExceptionLogger.log(wontBeThrown, this.getClass(), "contextInitialized");
        }

        //Clear threadlocal storage that may have been set during initialization
        ThreadLocalStorage.clearAll();
    }



    /**
     * Initialize the application properties. The properties are loaded from files stored beneath the app context root
     * @throws APException This is a serious unrecoverable error and the system is broken
     */
    protected void initializeApplicationPropertiesSubsystem(ServletContextEvent sce) throws com.quatator.shared.APException    {

    ConsoleAppLogger.INFO.print("APPLICATION Properties Subsystem booting up  ");
    ConsoleAppLogger.INFO.print();

    //Get the application context path
    String propertyFileDirectory = getContextPath(sce);
    // The main properties file loads before the context path is set in AppProperties. The
    // additional properties load after it.
    loadApplicationProperties(sce.getServletContext(), propertyFileDirectory);


    ConsoleAppLogger.INFO.print("Setting application context path in APPLICATION Properties Subsystem to:'" + propertyFileDirectory + "'");
    AppProperties.setContextPath(propertyFileDirectory);
    AppProperties.loadAdditionalApplicationProperties();

    ConsoleAppLogger.INFO.print("APPLICATION Properties Subsystem booted ... ");
    ConsoleAppLogger.INFO.print("Integration Properties Subsystem booting up  ");

    // The hook sees both the main and additional properties. An APException thrown from it aborts
    // the boot in contextInitialized.
    postLoadProperties(sce);    //Hook to allow subclass instance to do something special here


    ConsoleAppLogger.INFO.print("Integration Properties Subsystem booted ... ");
    ConsoleAppLogger.INFO.print();
    ConsoleAppLogger.INFO.flush();
}


    /**
     * Initialize the portal's logging facility.
     * @throws APException
     */
    public static void initializePortalLoggingSubsystem() throws APException    {

        ConsoleAppLogger.INFO.print();
        ConsoleAppLogger.INFO.print("APPLICATION ROOT LOGGER booting up ... ");
        ConsoleAppLogger.INFO.print();
        ConsoleAppLogger.INFO.flush();

        //(Re)initialize the logging manager
        LoggingManager.initialize();


        ConsoleAppLogger.INFO.print("APPLICATION ROOT LOGGER booted.");
        ConsoleAppLogger.INFO.print();
        ConsoleAppLogger.INFO.flush();


        //Obtain reference to our logger
        LOGGER = LoggingManager.getLogger(InitializerServletContextListener.class.getPackage().getName());
        LOGGER.log(Level.INFO, "Web Application Logging subsystem is enabled.");

    }



    /**
     * Initialize the core sub-systems used by the framework.
     * @return Whether or not all bootstrap services started normally
     * @throws APException This is a serious unrecoverable error and the system is broken
     */
    public static boolean initializePortalSubSystems() throws APException    {

        // Callers may reach this public entry point without contextInitialized, so logging is
        // booted on demand.
        if(LOGGER == null)   {
            initializePortalLoggingSubsystem();
        }

        //Log the system properties
        if(LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.finest(AppProperties.getAppProperties().toString());
        }
    
        BootServiceDriver.bootSubSystems();

        boolean success = BootServiceDriver.getSystemBootSuccessFlag();

        //See if there is a problem with any of the bootstrap services and report it appropriately
        if(!success)    {
        	SyslogPRI syslogPRI = new SyslogPRI(1, 0);
            final String[] problematicBootstrapServices =  BootServiceDriver.getProblematicBootstrapServices();
            for(int ix = 0; ix < problematicBootstrapServices.length; ix++)  {

                LOGGER.logp(Level.SEVERE, InitializerServletContextListener.class.getName(), "initializePortalSubSystems", "Problem encountered with bootstrap service: '" + problematicBootstrapServices[ix] + "'", syslogPRI);
            }
        }
        else    {
            LOGGER.config("All bootstrap services started normally");
        }

        // A false value latches. A true value cannot undo an earlier failure.
        setSystemBootSuccess(success);
        
        // This returns the BootServiceDriver result, not the latched flag. It can be true while
        // getSystemBootSuccessFlag() is false.
        return success;
    }



    /**
     * Load the application properties. The properties are loaded from files stored beneath the app context root
     * @param servletContext The servlet context for this web application
     * @param applicationContextPath The application context path
     * @throws APException This is a serious unrecoverable error and the system is broken
     */
    protected void loadApplicationProperties(ServletContext servletContext, String applicationContextPath)throws com.quatator.shared.APException    {

        //PROPERTY_FILE_NAME - Get the primary application properties file name specified as an application server context
        //parameter.
        String propertyFileName = servletContext.getInitParameter("PROPERTY_FILE_NAME");
        if (propertyFileName != null) {
            // The name is appended with no separator. A root of "/app/" with "conf/a.properties"
            // gives "/app/conf/a.properties", but a root of "/app" would give
            // "/appconf/a.properties".
            FileResource mainApplicationPropertyFile = new FileResource(applicationContextPath + propertyFileName);
            try {
                AppProperties.loadApplicationPropertiesFile(mainApplicationPropertyFile.getResourceId());
            }
            catch(Exception ex) {
                ConsoleAppLogger.ERROR.print(ex);
                // Any load failure is rewrapped, so callers only deal with APException.
                throw APException.create(ex);
            }
            ConsoleAppLogger.INFO.print("PROPERTY_FILE_NAME ==> " + mainApplicationPropertyFile.getResourceId());
        }
        else {
            throw new APException("PROPERTY_FILE_NAME application configuration parameter was expected but was not found.");
        }

    }

    /**
     * Initialize the environment context
     * @param servletContext
     */
    protected void initializeEnvironmentContext(ServletContext servletContext) {

        ConsoleAppLogger.INFO.print("Setting server environment variables...");
        ConsoleAppLogger.INFO.print();
        String envId = getEnvironmentId(servletContext);
    	// envId is null when ENV_ID is not configured, and it is passed on unchanged.
    	EnvironmentContext.initialize(envId);
        ConsoleAppLogger.INFO.print();
        ConsoleAppLogger.INFO.print("Finished setting server environment variables");
        ConsoleAppLogger.INFO.flush();
    }

    /**
     * @param servletContext The servlet context for this web application
     * @return The ENV_ID context parameter value, or null if it is not set
     */
    protected String getEnvironmentId(ServletContext servletContext) {

        return servletContext.getInitParameter("ENV_ID");
    }

    /**
     * Perform the shutdown procedure
     */
    public void contextDestroyed(ServletContextEvent sce)	{
        // Shutdown runs first, and the thread-local storage of the calling thread is cleared after
        // it.
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
        ThreadLocalStorage.clearAll();
    }

    /**
     * This method is called from contextInitialized before anything is done. The default implementation does nothing
     * @param sce
     * @throws APException This is a serious unrecoverable error and the system is broken
     */
    protected void preInit(ServletContextEvent sce)	throws com.quatator.shared.APException {

    }

    /**
     * This method is called from contextInitialized after BootServiceDriver.bootSubSystems() has run. This is needed by services
     * that require other services to be already running. The default implementation does nothing
     * @param sce
     * @throws APException This is a serious unrecoverable error and the system is broken
     */
    protected void postInit(ServletContextEvent sce)	throws com.quatator.shared.APException	{

    }

    /**
     * This method is called from contextInitialized after all properties have been initialized. The default implementation does nothing
     * @param sce
     * @throws APException This is a serious unrecoverable error and the system is broken
     */
    protected void postLoadProperties(ServletContextEvent sce)	throws com.quatator.shared.APException	{

    }



}
