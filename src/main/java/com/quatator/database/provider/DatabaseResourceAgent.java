package com.quatator.database.provider;

import com.quatator.database.DBCloseObjectMgr;
import com.quatator.database.TranManager;
import com.quatator.locale.LocaleStore;
import com.quatator.locale.Locales;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds one connection with the statements and result sets made through it, for one unit of
 * work. An agent made for a controlling instance opens its own connection when first asked; only
 * that instance commits, rolls back and closes, so the agent can be handed to helpers that call
 * the same methods with themselves as caller. An agent made on a given connection lets every
 * caller commit, roll back and close statements, and never closes the connection.
 */
public class DatabaseResourceAgent {

	private static final Logger logger = LoggingManager.getLogger(DatabaseResourceAgent.class.getPackage().getName());

	private final Object owner;
	private final boolean externalConnection;
	private Connection connection;
	private TranManager tranManager;
	private final List<PreparedStatement> statements = new ArrayList<PreparedStatement>();
	private final List<ResultSet> resultSets = new ArrayList<ResultSet>();

	/**
	 * Creates an agent that opens its own connection.
	 *
	 * @param controllingInstance the instance that commits and closes
	 */
	public DatabaseResourceAgent(Object controllingInstance) {
		this.owner = controllingInstance;
		this.externalConnection = false;
	}

	/**
	 * Creates an agent on a connection of the caller.
	 *
	 * @param connection the connection, which this agent never closes
	 */
	public DatabaseResourceAgent(Connection connection) {
		this.owner = connection;
		this.connection = connection;
		this.externalConnection = true;
	}

	private boolean isController(Object caller) {
		return externalConnection || caller == owner;
	}

	/**
	 * Returns the connection, opening one from the application's data source when none is open.
	 *
	 * @param autoCommit the auto-commit mode of a newly opened connection
	 * @return the connection
	 * @throws APException if no connection can be opened
	 * @throws SQLException if the auto-commit mode cannot be set
	 */
	public Connection getConnection(boolean autoCommit) throws APException, SQLException {
		return getConnection(autoCommit, null);
	}

	/**
	 * Returns the connection, opening one from the named data source when none is open.
	 *
	 * @param autoCommit the auto-commit mode of a newly opened connection
	 * @param dataSourceName the data source name that prefixes its connection properties, or null
	 * @return the connection
	 * @throws APException if no connection can be opened
	 * @throws SQLException if the auto-commit mode cannot be set
	 */
	public Connection getConnection(boolean autoCommit, String dataSourceName) throws APException, SQLException {
		if (connection == null || (!externalConnection && connection.isClosed())) {
			tranManager = new TranManager(dataSourceName);
			connection = tranManager.getConnectionByJNDI();
			connection.setAutoCommit(autoCommit);
		}
		return connection;
	}

	/**
	 * Prepares a statement on the connection (opened in auto-commit mode if none is open); it is
	 * closed with the other resources. The token <code>${locale_id}</code> becomes the id of the
	 * current locale.
	 *
	 * @param sql the SQL text
	 * @return the statement
	 * @throws SQLException if the statement cannot be prepared or no connection can be opened
	 */
	public PreparedStatement getPreparedStatement(String sql) throws SQLException {
		Connection conn;
		try {
			conn = getConnection(true);
		} catch (APException ex) {
			throw new SQLException("No database connection", ex);
		}
		if (sql.contains("${locale_id}")) {
			sql = sql.replace("${locale_id}", Locales.get().getLocaleId(LocaleStore.getLocale()).toString());
		}
		PreparedStatement pstmt = conn.prepareStatement(sql);
		statements.add(pstmt);
		return pstmt;
	}

	/**
	 * Executes a query; its result set is closed with the other resources.
	 *
	 * @param pstmt the statement
	 * @return the result set
	 * @throws SQLException if the query fails
	 */
	public ResultSet executeQuery(PreparedStatement pstmt) throws SQLException {
		ResultSet rs = pstmt.executeQuery();
		resultSets.add(rs);
		return rs;
	}

	/**
	 * Executes an update.
	 *
	 * @param pstmt the statement
	 * @return the number of rows changed
	 * @throws SQLException if the update fails
	 */
	public int executeUpdate(PreparedStatement pstmt) throws SQLException {
		return pstmt.executeUpdate();
	}

	/**
	 * Commits the unit of work when the caller controls it.
	 *
	 * @param caller the caller
	 * @return true if the caller controls the unit of work (and it was committed)
	 * @throws SQLException if the commit fails
	 */
	public boolean commit(Object caller) throws SQLException {
		if (!isController(caller)) {
			return false;
		}
		if (connection != null && !connection.isClosed() && !connection.getAutoCommit()) {
			connection.commit();
		}
		return true;
	}

	/**
	 * Rolls the unit of work back when the caller controls it; a failure is only logged.
	 *
	 * @param caller the caller
	 */
	public void rollback(Object caller) {
		if (!isController(caller) || connection == null) {
			return;
		}
		try {
			if (!connection.isClosed() && !connection.getAutoCommit()) {
				connection.rollback();
			}
		} catch (SQLException ex) {
			logger.log(Level.WARNING, "Rollback failed", ex);
		}
	}

	/**
	 * Closes the result sets, statements and an own connection, when the caller controls them.
	 *
	 * @param caller the caller
	 */
	public void closeDatabaseResources(Object caller) {
		closeDatabaseResources(caller, true);
	}

	/**
	 * Closes the result sets and statements, and an own connection if asked, when the caller
	 * controls them. A connection given to this agent is never closed.
	 *
	 * @param caller the caller
	 * @param closeConnection whether an own connection is closed too
	 */
	public void closeDatabaseResources(Object caller, boolean closeConnection) {
		if (!isController(caller)) {
			return;
		}
		for (ResultSet rs : resultSets) {
			DBCloseObjectMgr.closeResultSet(rs);
		}
		resultSets.clear();
		for (PreparedStatement pstmt : statements) {
			DBCloseObjectMgr.closeStatement(pstmt);
		}
		statements.clear();
		if (closeConnection && !externalConnection && connection != null) {
			if (tranManager != null) {
				tranManager.closeConnection();
			} else {
				DBCloseObjectMgr.closeConnection(connection);
			}
			connection = null;
			tranManager = null;
		}
	}
}
