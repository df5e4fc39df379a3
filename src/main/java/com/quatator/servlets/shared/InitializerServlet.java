package com.quatator.servlets.shared;

import com.quatator.bootservice.BootServiceDriver;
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
import com.quatator.utils.text.StringUtilities;
import com.quatator.version.JarVersionException;
import com.quatator.version.JarVersionInfo;
import com.quatator.version.JarVersionManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * The Class InitializerServlet is responsible of nothing more and nothing less than
 * loading all of the property subsystems, properties and other settings that appear
 * as startup initialization type configuration information.  As an extension benefit
 * of extending this servlet class, this class will perform the absolute basic step
 * of setting up the QuataTor mainstream logging framework. 
 */
public class InitializerServlet extends HttpServlet {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = -4406179431701394068L;

    /** The class reference to the application level properties. */
    protected AppProperties appProperties = null;

    /** The class level logger. */
    private static Logger logger;

    /**
     * flag indicating whether the system properly booted up or not.
     */
    private static boolean systemBootSuccess = true;
    
    /** The name of the property to set with the environment id value. */
    private static final String QUATATOR_ENV_SYSTEM_PROPERTY_NAME = "quatator.env";
    
    
    /**
     * Gets the system boot success flag status.
     * 
     * @return the value of the systemBootSuccess flag
     */
    public static boolean getSystemBootSuccessFlag() {
        // Static, so it is shared by every instance in the class loader. It reads true until some
        // step reports a failure, including before init has run.
        return systemBootSuccess;
    }

    /**
     * Sets the system boot up success.
     * 
     * @param booleanVal the new specifies whether system has booted up success
     */
    private static void setSystemBootSuccess(boolean booleanVal) {
        // The flag is one-way: once false it stays false, so a later successful step cannot hide
        // an earlier failure, whatever the order of calls.
        if (!systemBootSuccess) {
            // System boot up flag previously 
            // set to failed. 
            // Do not unset to true now.
            return;
        }
        systemBootSuccess = booleanVal;
    }
    
    /**
     * Log jar version info.
     * @param jarVersionManager the jar version manager
     */
    private static void logJarVersionInfo(final JarVersionManager jarVersionManager) {
        JarVersionInfo[] jarVersionInfo = jarVersionManager.getVersionInfo();
        for (int ix = 0; ix < jarVersionInfo.length; ix++) {
            logger.info(jarVersionInfo[ix].toString());
        }
        try {
            logger.info("Verifying version information on dependent jar files ... ");
            // A false result is reported as suppressed by the 'verify_jar_versions' property, not
            // as a failed verification.
            if (jarVersionManager.verifyMinimumVersionRequirements(false)) {
                logger.info("Verification of minimum jar version information passed.");
            } else {
                logger.warning("Verification of minimum jar version information was suppressed due to a " + 
                        "missing or false application property value 'verify_jar_versions'.");
            }
        } catch (JarVersionException jvEx) {
            // A failed verification is logged and does not stop the boot.
            logger.severe(jvEx.getMessage());
        }
    }
    
    /**
     * Gets the resolved Application Context Path.
     * 
     * @param config the configuration object for the servlet currently being processed.
     * @return the application context path
     * @throws ResourceException the resource exception
     */
    public static String getApplicationContextPath(final ServletConfig config) throws ResourceException {

        ServletContext context = config.getServletContext();

        // The container may give no real path, for example when the application is not expanded on
        // disk. The URL path of the context root is used instead.
        String propertyFileDirectory = context.getRealPath("");

        if (BaseValidator.checkIsEmpty(propertyFileDirectory)) {
            try {
                URL url = context.getResource("/");
                propertyFileDirectory = url.getPath();
            } catch (MalformedURLException mfURLEx) {
                throw new ResourceException("Could not acquire the physical application context root path",
                        mfURLEx);

            }
        }
        // A path that does not exist only produces a console warning. It is still returned, so the
        // failure shows up later when the property file is read.
        File contextPath = new File(propertyFileDirectory);

        if (!contextPath.exists()) {
            ConsoleAppLogger.INFO.print("WARNING: Physical application context root path resolved " + "to '"
                    + propertyFileDirectory + "' but is not an accessible path on the local file system.");
        }
        return propertyFileDirectory;
    }
    
    /**
     * Gets the context path; currently just the Application Context Path.
     * 
     * @param config the configuration object for the servlet currently being processed.
     * @return the context path for this application (web context name)
     * @throws ResourceException the resource exception
     */
    protected String getContextPath(final ServletConfig config) throws ResourceException {
        // init resolves the path through this overridable method rather than the static one, so a
        // subclass can change where the property file is looked up.
        return getApplicationContextPath(config);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.Servlet#init(javax.servlet.ServletConfig)
     */
    @Override
    public final void init(final ServletConfig config) throws ServletException {
        // Initialize the servlet to get the context
        ConsoleAppLogger.INFO.print("InitializerServlet.init()");
        // super.init must run first so the servlet config and context are available to preInit and
        // every later step.
        super.init(config);
        preInit(config);

        ConsoleAppLogger.INFO.print();
        ConsoleAppLogger.INFO.print();
        ConsoleAppLogger.INFO.print("Application booting up .... ");
        ConsoleAppLogger.INFO.print();
        ConsoleAppLogger.INFO.print();

        JarVersionManager jarVersionManager = null;

        // Initialization of the infrastructure
        try {

            ConsoleAppLogger.INFO.print("APPLICATION Properties Subsystem booting up  ");
            ConsoleAppLogger.INFO.print();

            String propertyFileDirectory = getContextPath(config);
            // The main property file is loaded before the context path is set in AppProperties.
            // The additional properties are loaded after that, and postLoadProperties runs only
            // once both are in.
            loadApplicationProperties(config, propertyFileDirectory);
            ConsoleAppLogger.INFO.print("Setting application context path "+
                    "in APPLICATION Properties Subsystem to:'" + propertyFileDirectory + "'");
            AppProperties.setContextPath(propertyFileDirectory);
            AppProperties.loadAdditionalApplicationProperties();
            ConsoleAppLogger.INFO.print("APPLICATION Properties Subsystem booted ... ");

            ConsoleAppLogger.INFO.print("Integration Properties Subsystem booting up  ");
            postLoadProperties(config);
            ConsoleAppLogger.INFO.print("Integration Properties Subsystem booted ... ");

            ConsoleAppLogger.INFO.print();
            ConsoleAppLogger.INFO.flush();
        } catch (Exception ex) {
            setSystemBootSuccess(false);
            ConsoleAppLogger.INFO.print(ex.getMessage());
            ConsoleAppLogger.INFO.print("APPLICATION Properties Subsystem did not " + "boot correctly.");
            ConsoleAppLogger.INFO.flush();
            ThreadLocalStorage.clearAll();
            return;
        }

        try {

            // Logging must be up before logJarVersionInfo, which writes through the static logger.
            // If it fails, init returns before that logger is touched.
            initializePortalLoggingSubsystem();
            jarVersionManager = JarVersionManager.getDefaultInstance();
        } catch (APException apex) {
            setSystemBootSuccess(false);
            ConsoleAppLogger.INFO.print(apex.getMessage());
            ConsoleAppLogger.INFO.print("APPLICATION ROOT LOGGER did not " + "boot correctly.");
            ConsoleAppLogger.INFO.flush();
            ThreadLocalStorage.clearAll();
            return;
        }

        // The logger is available now, so the jar versions can be logged.
        logJarVersionInfo(jarVersionManager);

        // A failure here is logged and does not abort the rest of init.
        try {
        // The boolean result is not needed here because the method records failure in the shared
        // flag itself.
        initializePortalSubSystems();
        } catch (APException wontBeThrown) {
            setSystemBootSuccess(false);
            ExceptionLogger.log(wontBeThrown, this.getClass(), "init");
        }

        // postInit runs even if bootstrap services failed; a subclass that cares must check
        // getSystemBootSuccessFlag.
        postInit(config);

        try {
            OptionsMap.getNonResourceProviderBasedOptionListRepository().commit();
        } catch (APException optionsMapException) {
            setSystemBootSuccess(false);
            ExceptionLogger.log(optionsMapException, this.getClass(), "init");
        }
        // Clears thread-local state left on the container's init thread.
        ThreadLocalStorage.clearAll();
    }

    /**
     * Initialize portal logging subsystem.
     * 
     * @throws APException the AP exception
     */
    public static void initializePortalLoggingSubsystem() throws APException {

        ConsoleAppLogger.INFO.print();
        ConsoleAppLogger.INFO.print("APPLICATION ROOT LOGGER booting up ... ");
        ConsoleAppLogger.INFO.print();
        ConsoleAppLogger.INFO.flush();

        LoggingManager.initialize();

        ConsoleAppLogger.INFO.print("APPLICATION ROOT LOGGER booted.");
        ConsoleAppLogger.INFO.print();
        ConsoleAppLogger.INFO.flush();
        logger = LoggingManager.getLogger(InitializerServlet.class.getPackage().getName());
        logger.log(Level.INFO, "Web Application Logging subsystem is enabled.");
    }

    /**
     * Initialize portal sub systems required for startup.
     * 
     * @return true, if successful
     * 
     * @throws APException the AP exception
     */
    public static boolean initializePortalSubSystems() throws APException {
        if (logger == null) {
            // The logging subsystem has not been set up yet; set it up first.
            initializePortalLoggingSubsystem();
        }
        // The guard avoids building the full properties string unless FINEST is enabled.
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(AppProperties.getAppProperties().toString());
        }

        BootServiceDriver.bootSubSystems();
        boolean success = BootServiceDriver.getSystemBootSuccessFlag();
        if (!success) {
            // facility 1 (user-level messages), severity 0 (emergency)
            SyslogPRI syslogPRI = new SyslogPRI(1, 0);
            String[] problematicBootstrapServices = BootServiceDriver.getProblematicBootstrapServices(); 
            // One SEVERE record per problematic service; an empty array logs nothing beyond the
            // flag update below.
            for (int ix = 0; ix < problematicBootstrapServices.length; ix++) {
                logger.logp(Level.SEVERE, 
                        InitializerServlet.class.getName(), 
                        "initializePortalSubSystems", 
                        "Problem encountered with bootstrap service: '"
                        + problematicBootstrapServices[ix] + "'", syslogPRI);
            }
        } else {
            logger.config("All bootstrap services started normally");
        }
        // A true result leaves an earlier failure in place; false makes the shared flag false for
        // good.
        setSystemBootSuccess(success);
        return success;
    }

    /**
     * Load application properties.
     * 
     * @param config the config
     * @param applicationContextPath the application context path
     * 
     * @throws APException the AP exception
     */
    protected void loadApplicationProperties(final ServletConfig config, final String applicationContextPath)
            throws APException {
        // The environment value is set before the property file is read, so the properties
        // subsystem sees the final 'quatator.env'.
        setServerEnvironmentValue(config);

        String propertyFileName = config.getInitParameter("PROPERTY_FILE_NAME");
        // A missing init parameter is fatal: init catches the exception and abandons the boot.
        if (propertyFileName == null) {
            throw new APException("PROPERTY_FILE_NAME application configuration parameter was "
                    + "expected but was not found.");
        }

        // Plain concatenation with no separator added: a context path of '/srv/app/' and a file
        // name of 'WEB-INF/app.properties' give '/srv/app/WEB-INF/app.properties'.
        FileResource mainApplicationPropertyFile = new FileResource(applicationContextPath + propertyFileName);

        try {
            AppProperties.loadApplicationPropertiesFile(mainApplicationPropertyFile.getResourceId());
        } catch (Exception ex) {
            // The exception goes to the console before being wrapped, since the logging subsystem
            // is not up yet at this point of init.
            ConsoleAppLogger.ERROR.print(ex);
            throw APException.create(ex);
        }

        ConsoleAppLogger.INFO.print("PROPERTY_FILE_NAME ==> " + mainApplicationPropertyFile.getResourceId());
    }
    
    /**
     * Sets the server environment value from any of the value yielded via the
     * {@link #getEnvironmentId(ServletConfig)} method and assigns that value to
     * the system property named 'quatator.env' which is used by the properties
     * subsystem to load environment-specific application properties.
     * 
     * @param config the config
     */
    protected void setServerEnvironmentValue(final ServletConfig config) {
        // ENV_ID names another system property rather than holding the value itself. With ENV_ID
        // 'APP_ENV' and -DAPP_ENV=prod, 'quatator.env' becomes 'prod'. An empty value at either
        // step leaves it unchanged.
        String envId = getEnvironmentId(config);
        // Read before any change so every message can report the previous value.
        String existingQuatatorEnvIdValue = System.getProperty(QUATATOR_ENV_SYSTEM_PROPERTY_NAME);

        if (StringUtilities.isEmptyOnTrim(envId)) {
            // no env id detected; use existing value
            ConsoleAppLogger.INFO.print(String.format(
                        "No runtime environment id detected to override the default environment id: %s with value: %s",
                        QUATATOR_ENV_SYSTEM_PROPERTY_NAME,
                        existingQuatatorEnvIdValue));
        } else {
            // The environment id names a system property whose value, if not empty,
            // overrides the existing 'quatator.env' value.
            String overriddenEnvIdValue = System.getProperty(envId);
            if (StringUtilities.isEmptyOnTrim(overriddenEnvIdValue)) {
                String msg = String.format(
                            "Environment id: %s has no "
                            + "value and therefore the default environment id: %s with value: %s "
                            + "will be retained",
                                            envId,
                                            QUATATOR_ENV_SYSTEM_PROPERTY_NAME,
                                            existingQuatatorEnvIdValue);
                ConsoleAppLogger.INFO.print(msg);
            } else {
                // environment id exists; update the system property
                String msg = String.format(
                            "Environment id: %s with value: %s "
                            + "will override the default environment id: %s with value: %s",
                                            envId,
                                            overriddenEnvIdValue,
                                            QUATATOR_ENV_SYSTEM_PROPERTY_NAME,
                                            existingQuatatorEnvIdValue);

                ConsoleAppLogger.INFO.print(msg);

                System.setProperty(QUATATOR_ENV_SYSTEM_PROPERTY_NAME, overriddenEnvIdValue);

                // Read back so the final message shows the value actually stored.
                overriddenEnvIdValue = System.getProperty(QUATATOR_ENV_SYSTEM_PROPERTY_NAME);

                msg = String.format(
                        "Environment id: %s value successfully changed from: %s to: %s",
                                        QUATATOR_ENV_SYSTEM_PROPERTY_NAME,
                                        existingQuatatorEnvIdValue,
                                        overriddenEnvIdValue);
                ConsoleAppLogger.INFO.print(msg);
            }
        }

        ConsoleAppLogger.INFO.flush();
    }

    /**
     * Gets the environment id.
     * 
     * @param config the config
     * @return the environment id
     */
    protected String getEnvironmentId(final ServletConfig config) {
        return config.getInitParameter("ENV_ID");
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.GenericServlet#destroy()
     */
    @Override
    public void destroy() {
        super.destroy();
        // Application shutdown runs after the base destroy; thread-local state is then cleared on
        // the destroying thread.
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
        ThreadLocalStorage.clearAll();
    }

    /**
     * Pre init.
     * 
     * @param config the config
     * 
     * @throws ServletException the servlet exception
     */
    protected void preInit(ServletConfig config) throws ServletException {
        // Does nothing by default; subclasses may override.
    }

    /**
     * Post init.
     * 
     * @param config the config
     * 
     * @throws ServletException the servlet exception
     */
    protected void postInit(ServletConfig config) throws ServletException {
        // Does nothing by default; subclasses may override.
    }    

    /**
     * Invoked by init after the application properties are loaded - so any subclass
     * that needs properties should override this.
     * 
     * @param config the config
     * 
     * @throws ServletException the servlet exception
     */
    protected void postLoadProperties(ServletConfig config) throws ServletException {
        // Does nothing by default; subclasses may override.
    }
}
