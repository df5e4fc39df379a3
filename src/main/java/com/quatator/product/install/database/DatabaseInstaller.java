package com.quatator.product.install.database;

import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.LoggingManager;
import com.quatator.product.install.SqlScriptManager;
import com.quatator.product.install.exception.PartialDatabaseInstallException;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Database Installer. This class manages the sequencing of sql script package
 * execution
 *
 */
public final class DatabaseInstaller {
    // Instance of the logger for this class
    private static final Logger LOGGER = LoggingManager.getLogger(DatabaseInstaller.class.getPackage().getName());

    private DatabaseInstaller() {
    }

    /**
     * This method runs the sql scripts for all configured package items
     * @throws APException if no sql packages are configured
     * @throws SQLException if a script execution fails
     * @throws IOException could not read an sql script
     */
    public static void installDatabase() throws APException, SQLException, IOException {

        LOGGER.info("Attemping to run database scripts.");

        // retrieve install specific properties
        AppProperties appProp = AppProperties.getAppProperties();

        // properties for the base sql directory
        String coreSqlPath = appProp.getStringProperty(
                "base_sql_directory");
        SqlScriptManager scriptManager = new SqlScriptManager(coreSqlPath);

        LOGGER.info("Retrieving sql packages from path: " + coreSqlPath);

        //
        // Process sql packages, break on the first failure
        //
        List<String> sqlPackages = appProp.getPropertyAsTokens("ordered_sql_package_list");
        LOGGER.info("Sql packages from AppProperty " + "ordered_sql_package_list"
                + ". "
                + "Values: " + sqlPackages.toString() );
        // An empty list fails before any script runs, so there is nothing to roll back.
        if( sqlPackages.isEmpty() ) {
            throw new APException(ResourceBundleManager.get().getString( ILocaleConstants.INSTALLER_BUNDLE,
                    "installer.error.missing.package.order", null ));
        }

        String interruptedPackage = null;
        PartialDatabaseInstallException installFailure = null;
        // Only PartialDatabaseInstallException stops the loop and leads to rollback; any other
        // exception from loadSQLPackage propagates at once, with no drop sequence.
        for (String nextSqlPackage : sqlPackages) {

            try {
                scriptManager.loadSQLPackage(nextSqlPackage );
            } catch (final PartialDatabaseInstallException ex) {
                interruptedPackage = nextSqlPackage;
                installFailure = ex;
                LOGGER.log(Level.SEVERE,
                        String.format("Database installation failed at package='%s', will attempt to rollback by engaging DROP sequence",
                                interruptedPackage),
                        ex);
                break;
            }
        }

        //
        // In case of failures, drop the packages backwards starting from the
        // interrupted package.
        //
        if (interruptedPackage != null) {
            LOGGER.info("Engaging DROP sequence, starting backwards from package: " + interruptedPackage);
            // Drops run from the failed package back to the first, including the failed one; for
            // [a, b, c] failing at b, b is dropped and then a. indexOf finds the first match, so a
            // repeated name starts from its first position.
            for( int i = sqlPackages.indexOf(interruptedPackage); i >= 0; i-- ) {
                String nextSqlPackage = sqlPackages.get(i);
                scriptManager.dropSQLPackage(nextSqlPackage);
            }
            LOGGER.info("DROP sequence completed without exception");
            throw new SQLException("Database installation failed at package: " + interruptedPackage, installFailure);
        }

        // After a rollback the method throws, so only a complete install reaches this point.
        LOGGER.info("Finished processing sql packages." +
                (interruptedPackage == null ? ""
                        : " Install was interrupted due to previous errors and was successfully rolled back."));
    }
}
