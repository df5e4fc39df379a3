package com.quatator.product.install.database;

import com.quatator.database.DatabaseAgent;
import com.quatator.database.TranManager;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.logging.LoggingManager;
import com.quatator.product.install.InstallerConstants;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;
import com.quatator.utils.text.StringUtilities;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * The purpose of this class is to query the database to see if a table exists
 *
 */
public final class DatabaseVerifier {
    // Instance of the logger for this class
    private static final Logger LOGGER = LoggingManager.getLogger(DatabaseVerifier.class.getPackage().getName());

    /**
     * It is created eagerly and holds no fields, so the one instance can be shared.
     */
    private static DatabaseVerifier SINGLETON = new DatabaseVerifier();

    /**
     * private constructor
     */
    private DatabaseVerifier() {
    }

    /**
     * Returns an implementation of this class
     * @return an instance of DatabaseVerifier
     */
    public static DatabaseVerifier getInstance() {
        return SINGLETON;
    }

    /**
     * Verifies if a table entitled "work_item" can be read from the database thus
     * implying that the database itself is set up correctly.
     *
     * @return boolean true if database exists
     * @throws APException
     */
    public boolean verifyDatabaseExists() throws APException {
        final AppProperties appProp = AppProperties.getAppProperties();
        LOGGER.finest("Begin verifyDatabaseExists()");
        /*
         * Determine if the database configured for this application is present
         */
        final String dbAgentValue = appProp.getStringProperty("database_agent_class_name", "");
        LOGGER.info("Checking to see if the " + "database_agent_class_name" + " property is set.");
        // A blank agent name returns false without touching the database.
        if (dbAgentValue.length() > 0) {

            // Misconfigured JNDI or JDBC settings yield false here before any connection is
            // opened.
            if (!verifyDatabaseConnectivity()) {
                return false;
            }
            /*
             * Attempt to establish connection to the database and handle
             * failures.
             */
            final DatabaseResourceAgent dbResourceAgent = new DatabaseResourceAgent(this);
            // Only whether execute succeeds matters; the rows are never read.
            final String selectWorkItemEntries = DatabaseAgent.databaseNormalizeSQLStatement("SELECT * FROM ${db_table_prefix}work_item ");
            // The finally block closes resources both on success and on the SQLException return.
            try {
                LOGGER.fine("Attempting to connect to database");

                dbResourceAgent.getConnection(true);
                PreparedStatement pstmt = null;
                pstmt = dbResourceAgent.getPreparedStatement(selectWorkItemEntries);
                LOGGER.fine("Checking to see if the work_item table can be read. ");
                pstmt.execute();

            } catch (final SQLException ex2) {
                // Any SQLException, including a failed connection, is read as "not installed",
                // which sends AutomaticDatabaseInstaller into an install.
                LOGGER.log(Level.INFO,
                        "work_item table could not be read. It is assumed that "
                                + "database tables have not yet been installed. ",
                        ex2);
                // Database error, something is not right. Return false so the
                // installer can be launched to build the database.
                return false;
            } finally {
                // Tidy up DB resources
                dbResourceAgent.closeDatabaseResources(this);
            }
            LOGGER.fine("The work_item table is present and readable. It is assumed "
                    + "that database tables have been installed. ");
            return true;
        } else {
            LOGGER.warning("database_agent_class_name"
                    + " property is set to blank, database is not yet configured.");
            return false;
        }
    }

    /**
     * Verifies the database connectivity based on the database agent that the project is configured to use.
     *
     * @return boolean true if database is reachable
     * @throws APException
     */
    public boolean verifyDatabaseConnectivity() throws APException {

        LOGGER.info("Checking to see if the database is reachable.");

        // FORCE_USE_JDBC selects the check: either a JNDI listing of the datasource name, or only
        // a presence check of the JDBC properties.
        if (!TranManager.FORCE_USE_JDBC) {
            LOGGER.info("Verifying DataSource lookup via JNDI");
            if (!verifyDatabaseConnectivityViaJNDI()) {
                // Could not reach database via JNDI
                LOGGER.severe("Can't reach database via JNDI. Datasource not found. ");
                return false;
            }
        } else {
            LOGGER.info("force_use_jdbc"
                    + " is set to true. Verifying that apprioriate JDBC properties are set. ");
            if (!verifyDatabaseConnectivityViaJDBC()) {
                // Could not reach database via JDBC
                LOGGER.severe("Can't reach database via JDBC. Application properties not configured. ");
                return false;
            }
        }
        LOGGER.fine("Database should be reachable.");
        return true;
    }

    /**
     * Verifies the database connectivity based on whether JNDI lookup works for the configured Datasource
     *
     * @return boolean true if the datasource was found
     * @throws APException
     */
    private boolean verifyDatabaseConnectivityViaJNDI() throws APException {
        final AppProperties appProp = AppProperties.getAppProperties();
        LOGGER.finest("Begin verifyDatabaseConnectivityViaJNDI()");

        /*
         * Get various properties involved in making datasource lookups and log
         */
        String dsPrefix = appProp.getStringProperty("datasource_prefix");
        String datasource = AppProperties.getAppProperties().getStringProperty("datasource");
        boolean strict = appProp.getTrueFalseBooleanProperty("strict_datasource_lookup", false);

        String msg = "%s mode is %s";
        LOGGER.fine(String.format(msg, "strict_datasource_lookup", (strict ? "enabled" : "disabled")));

        msg = "Configred %s property is '%s'";
        LOGGER.fine(String.format(msg, "datasource_prefix", dsPrefix));

        // replace strips every occurrence of the prefix, not only a leading one; for example
        // 'java:/AppDS' with prefix 'java:/' gives 'AppDS'.
        String unPrefixedDataSourceName = datasource.replace(dsPrefix, "");
        msg = "Unprefixed datasource name to lookup is '%s'";
        LOGGER.fine(String.format(msg, unPrefixedDataSourceName));

        /*
         * If prefix is found, assume database is reachable. Otherwise, attempt
         * to fix the prefix and move on.
         */
        if (!verifyDataSourcePrefix(dsPrefix, unPrefixedDataSourceName)) {
            if (strict) {
                return false;
            }
            /*
             * Attempt to fix the prefix and move on
             */
            String correctDSPrefix = determineDataSourcePrefix(unPrefixedDataSourceName);

            if (correctDSPrefix == null) {
                // Was not able to determine a valid prefix to use, so this app
                // cannot reach database
                return false;
            }

            // The property is rewritten only when the found prefix differs ignoring case, so later
            // lookups through appProp use the prefix that worked.
            if (!correctDSPrefix.equalsIgnoreCase(dsPrefix)) {

                msg = "datasource_prefix was set to '%s' in application properties but the '%s' datasource was " +
                        "actually found under the prefix '%s'";

                LOGGER.warning(String.format(
                        msg, dsPrefix, unPrefixedDataSourceName, correctDSPrefix));

                // Fix the prefix for cached instances of appProp
                appProp.setProperty("datasource_prefix",
                        correctDSPrefix, false);
            }
        }
        // True means the name is listed in JNDI; the datasource itself is not opened here.
        return true;
    }


    /**
     * Returns whether the application properties that are needed for JDBC connectivity are set.
     *
     * @return boolean
     */
    private boolean verifyDatabaseConnectivityViaJDBC() {
        LOGGER.finest("Begin verifyDatabaseConnectivityViaJDBC()");

        // Properties are only checked for being non-blank and no connection is made. Checking
        // stops at the first missing one, so only that one is logged.
        if (!verifyRequiredJDBCProperty("jdbc_driver")) {
            return false;
        }
        if (!verifyRequiredJDBCProperty("database_url")) {
            return false;
        }
        if (!verifyRequiredJDBCProperty("database_username")) {
            return false;
        }
        if (!verifyRequiredJDBCProperty("database_password")) {
            return false;
        }

        LOGGER.fine("Looks like all required JDBC properties have been set. "
                + "Database should be reachable if set correctly. ");
        return true;
    }

    private boolean verifyRequiredJDBCProperty(String propertyName) {
        String errMsg = "%s application property is not set. This property is " +
                "required when %s is enabled. ";

        // Whitespace-only values count as unset.
        if(StringUtilities.isEmptyOnTrim(AppProperties.getAppProperties().getStringProperty(propertyName))) {
            // Required JDBC property not provided, so the connection to the database will fail
            LOGGER.severe(String.format(errMsg,
                    propertyName,
                    "force_use_jdbc"));
            return false;
        }

        return true;
    }

    /**
     * Helper method that returns a valid data source prefix property value, or null
     *
     * @param unPrefixedDataSourceName
     * @return String or null
     * @throws APException
     */
    private String determineDataSourcePrefix(String unPrefixedDataSourceName) throws APException {

        String msg = "Trying to determine correct datasource_prefix for the " +
                "datasource '%s'. Will search under these prefixes: %s";
        LOGGER.fine(String.format(
                msg,
                unPrefixedDataSourceName,
                Arrays.toString(InstallerConstants.DEFAULT_DATASOURCE_PREFIXES)));

        // The first prefix in DEFAULT_DATASOURCE_PREFIXES order that lists the name wins. A
        // prefix that cannot be listed is skipped and the next one is tried.
        for (String prefixToTry : InstallerConstants.DEFAULT_DATASOURCE_PREFIXES) {
            if (verifyDataSourcePrefix(prefixToTry, unPrefixedDataSourceName)) {
                LOGGER.fine("Was able to determine correct datasource_prefix: " + prefixToTry);
                return prefixToTry;
            }
        }

        msg = "Could not determine a valid datasource_prefix to use for the " +
                "datasource '%s'. Searched under these commonly known prefixes:" +
                " ' , '%s' ";
        LOGGER.severe(String.format(
                msg,
                unPrefixedDataSourceName,
                Arrays.toString(InstallerConstants.DEFAULT_DATASOURCE_PREFIXES)));

        return null;
    }

    /**
     * Helper method that lists the JNDI context under the given prefix
     * and looks for the specified datasource name in it.
     *
     * @param dsPrefixToValidate
     * @param unPrefixedDataSourceName
     * @return boolean
     * @throws APException
     */
    private boolean verifyDataSourcePrefix(String dsPrefixToValidate,
            String unPrefixedDataSourceName) throws APException {

        LOGGER.info(String.format(
                "Searching JNDI context for name '%s' under prefix '%s'",
                unPrefixedDataSourceName,
                dsPrefixToValidate));

        InitialContext ctx = null;
        NamingEnumeration<NameClassPair> enumer = null;
        try {
            /**
             * Get initial JNDI context
             */
            ctx = new InitialContext();
            // Only entries directly under the prefix context are listed, and names are matched by
            // exact, case-sensitive equals.
            enumer = ctx.list(dsPrefixToValidate);

            /**
             * Look for name under the prefix via enumerating the JNDI tree
             */
            NameClassPair nameClassPair;
            // The enumeration is walked until a match; if none matches, control falls through to
            // return false.
            while (enumer.hasMore()) {
                nameClassPair = enumer.next();
                if (nameClassPair.getName().equals(unPrefixedDataSourceName)) {
                    LOGGER.info(String.format("JNDI ame '%s' has been found under prefix '%s'",
                            unPrefixedDataSourceName,
                            dsPrefixToValidate));
                    return true;
                }
            }
        } catch (final NamingException e) {
            // A prefix that cannot be listed, for example one that is not bound, is reported as
            // false.
            LOGGER.log(Level.INFO, String.format("Could not list JNDI context under prefix '%s'",
                    dsPrefixToValidate), e);
            return false;
        } finally {
            closeNamingResources(enumer, ctx);
        }

        LOGGER.info(String.format("JNDI name '%s' not found under prefix '%s'",
                unPrefixedDataSourceName,
                dsPrefixToValidate));
        return false;
    }

    private static void closeNamingResources(NamingEnumeration<NameClassPair> enumer, InitialContext ctx) {
        try {
            if (enumer != null) {
                enumer.close();
            }
        } catch (final NamingException e) {
            LOGGER.log(Level.FINE, "Could not close JNDI enumeration", e);
        }
        try {
            if (ctx != null) {
                ctx.close();
            }
        } catch (final NamingException e) {
            LOGGER.log(Level.FINE, "Could not close JNDI context", e);
        }
    }
}
