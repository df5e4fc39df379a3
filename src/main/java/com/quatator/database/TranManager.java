package com.quatator.database;

import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;
import com.quatator.utils.text.StringUtilities;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Opens, commits, rolls back and closes one database connection. The connection comes from the
 * JNDI data source named by the properties <code>datasource_prefix</code> and <code>datasource</code>,
 * or, when {@link #FORCE_USE_JDBC} is set, from the JDBC properties <code>jdbc_driver</code>,
 * <code>database_url</code>, <code>database_username</code> and <code>database_password</code>.
 * A named data source reads the same properties with the name and a dot in front.
 */
public class TranManager {

	private static final Logger logger = LoggingManager.getLogger(TranManager.class.getPackage().getName());

	/**
	 * True when connections are opened through the JDBC driver rather than JNDI: the property
	 * <code>force_use_jdbc</code>, by default true when no <code>datasource</code> is configured.
	 */
	public static final boolean FORCE_USE_JDBC = AppProperties.getAppProperties().getTrueFalseBooleanProperty(
			"force_use_jdbc", StringUtilities.isEmptyOnTrim(AppProperties.getAppProperties().getStringProperty("datasource")));

	private final String dataSourceName;
	private Connection connection;

	/**
	 * Creates a manager for the application's data source.
	 */
	public TranManager() {
		this(null);
	}

	/**
	 * Creates a manager for a named data source.
	 *
	 * @param dataSourceName the name that prefixes the connection properties, or null for the default
	 */
	public TranManager(String dataSourceName) {
		this.dataSourceName = StringUtilities.isEmptyOnTrim(dataSourceName) ? null : dataSourceName;
	}

	private String property(String name) {
		String key = dataSourceName == null ? name : dataSourceName + "." + name;
		return AppProperties.getAppProperties().getStringProperty(key);
	}

	/**
	 * Opens the connection through JNDI, or through the JDBC driver when {@link #FORCE_USE_JDBC} is
	 * set or a named data source has a <code>database_url</code> but no <code>datasource</code>.
	 * An open connection is returned again.
	 *
	 * @return the connection
	 * @throws APException if no connection can be opened
	 */
	public Connection getConnectionByJNDI() throws APException {
		if (isOpen()) {
			return connection;
		}
		String dataSource = property("datasource");
		if (FORCE_USE_JDBC || StringUtilities.isEmptyOnTrim(dataSource)) {
			return getConnectionByJDBCDriver();
		}
		String prefix = AppProperties.getAppProperties().getStringProperty("datasource_prefix", "");
		String jndiName = dataSource.startsWith(prefix) ? dataSource : prefix + dataSource;
		try {
			DataSource ds = (DataSource) new InitialContext().lookup(jndiName);
			connection = ds.getConnection();
			return connection;
		} catch (NamingException | SQLException | ClassCastException ex) {
			throw new APException("Cannot open a connection from data source '" + jndiName + "'", ex);
		}
	}

	/**
	 * Opens the connection through the JDBC driver. An open connection is returned again.
	 *
	 * @return the connection
	 * @throws APException if no connection can be opened
	 */
	public Connection getConnectionByJDBCDriver() throws APException {
		if (isOpen()) {
			return connection;
		}
		String url = property("database_url");
		if (StringUtilities.isEmptyOnTrim(url)) {
			throw new APException("No database_url configured" + (dataSourceName == null ? "" : " for " + dataSourceName));
		}
		try {
			String driver = property("jdbc_driver");
			if (!StringUtilities.isEmptyOnTrim(driver)) {
				Class.forName(driver.trim());
			}
			String password = property("database_password");
			connection = DriverManager.getConnection(url.trim(), property("database_username"), password == null ? "" : password);
			return connection;
		} catch (ClassNotFoundException | SQLException ex) {
			throw new APException("Cannot open a database connection to " + url, ex);
		}
	}

	private boolean isOpen() {
		try {
			return connection != null && !connection.isClosed();
		} catch (SQLException ex) {
			return false;
		}
	}

	private Connection requireConnection() throws APException {
		if (connection == null) {
			throw new APException("No connection is open");
		}
		return connection;
	}

	/**
	 * Turns auto-commit off, so that the following statements form one transaction.
	 *
	 * @throws APException if no connection is open or the driver fails
	 */
	public void disableAutoCommit() throws APException {
		try {
			requireConnection().setAutoCommit(false);
		} catch (SQLException ex) {
			throw new APException(ex);
		}
	}

	/**
	 * Commits the transaction.
	 *
	 * @throws APException if no connection is open or the commit fails
	 */
	public void tranCommit() throws APException {
		try {
			Connection conn = requireConnection();
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
		} catch (SQLException ex) {
			throw new APException(ex);
		}
	}

	/**
	 * Rolls the transaction back.
	 *
	 * @throws APException if no connection is open or the rollback fails
	 */
	public void tranRollback() throws APException {
		try {
			Connection conn = requireConnection();
			if (!conn.getAutoCommit()) {
				conn.rollback();
			}
		} catch (SQLException ex) {
			throw new APException(ex);
		}
	}

	/**
	 * Closes the connection; a failure is only logged.
	 */
	public void closeConnection() {
		if (connection != null) {
			logger.finest("Closing connection");
			DBCloseObjectMgr.closeConnection(connection);
			connection = null;
		}
	}
}
