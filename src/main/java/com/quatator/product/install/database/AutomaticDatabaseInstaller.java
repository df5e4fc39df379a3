/*
 * Runs a database install during application start-up when the
 * automatic_database_installer_enabled property is true. init first requires
 * database_agent_class_name to be non-empty, then asks DatabaseVerifier whether the work_item
 * table can be read, and calls DatabaseInstaller.installDatabase only when it cannot. Install
 * failures are wrapped in DatabaseInstallerException so start-up stops. The static initialized
 * flag is shared by all instances and is changed only through flagAsInitialized.
 */
package com.quatator.product.install.database;

import com.quatator.bootservice.IBootServiceIntf;
import com.quatator.product.install.exception.DatabaseInstallerException;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

import java.io.IOException;
import java.sql.SQLException;

/**
 *
 * Automatic Database Installer. This class provides an easy way to run a
 * database install at application start-up
 *
 */
public class AutomaticDatabaseInstaller implements IBootServiceIntf {
    // flag to track object initialization state
    private static boolean initialized = false;

    private static final String GENERIC_ERR_MESSAGE = "Problem installing database during application startup.";

    public AutomaticDatabaseInstaller() {
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    @Override
    public boolean init() {
        // Because the flag is static, a second instance also throws once any instance has been
        // flagged as initialized.
        if (initialized) {
            throw new IllegalStateException("Object: " + getName()
                    + " already initialized.");
        }

        final AppProperties appProp = AppProperties.getAppProperties();
        if (appProp.getTrueFalseBooleanProperty(
                "automatic_database_installer_enabled", false)) {
            final String dbAgentValue = appProp.getStringProperty(
                    "database_agent_class_name", "");
            if (dbAgentValue.isEmpty()) {
                throw new IllegalStateException(
                        "database_agent_class_name"
                        + " not set. Cannont Install Database");
            }
            try {
                // A false result, for example from an unreachable datasource or an unreadable
                // work_item table, starts a full install; an existing database is left untouched.
                if (!DatabaseVerifier.getInstance().verifyDatabaseExists()) {
                    DatabaseInstaller.installDatabase();
                }
            } catch (APException | SQLException | IOException ex) {
                // Mission critical, must prevent app from continuing to boot
                throw new DatabaseInstallerException(GENERIC_ERR_MESSAGE, ex);
            }
        }

        // Also returns true when the feature is disabled, so start-up continues without touching
        // the database.
        return true;
    }

    @Override
    public void flagAsInitialized(boolean flag) {
        setInitialized(flag);
    }

    private static void setInitialized(boolean flag) {
        initialized = flag;
    }
}
