package com.quatator.database;

import com.quatator.logging.LoggingManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Closes JDBC objects quietly: null is allowed and a failure to close is only logged.
 */
public final class DBCloseObjectMgr {

	private static final Logger logger = LoggingManager.getLogger(DBCloseObjectMgr.class.getPackage().getName());

	private DBCloseObjectMgr() {
	}

	/**
	 * Closes a result set.
	 *
	 * @param resultSet the result set, may be null
	 */
	public static void closeResultSet(ResultSet resultSet) {
		if (resultSet != null) {
			try {
				resultSet.close();
			} catch (SQLException ex) {
				logger.log(Level.FINE, "Cannot close result set", ex);
			}
		}
	}

	/**
	 * Closes a statement.
	 *
	 * @param statement the statement, may be null
	 */
	public static void closeStatement(Statement statement) {
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException ex) {
				logger.log(Level.FINE, "Cannot close statement", ex);
			}
		}
	}

	/**
	 * Closes a connection.
	 *
	 * @param connection the connection, may be null
	 */
	public static void closeConnection(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException ex) {
				logger.log(Level.WARNING, "Cannot close connection", ex);
			}
		}
	}
}
