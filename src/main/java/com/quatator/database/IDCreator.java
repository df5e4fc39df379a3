package com.quatator.database;

import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * Creates unique ids from named counters in table <code>${db_table_prefix}id_generator</code>.
 * The counter row is updated before it is read, so the row lock keeps concurrent callers apart;
 * on a connection in auto-commit mode both steps run in one transaction of their own.
 */
public class IDCreator {

	private static final Logger logger = LoggingManager.getLogger(IDCreator.class.getPackage().getName());

	private static final String UPDATE_SQL = "UPDATE ${db_table_prefix}id_generator SET last_id = last_id + 1 WHERE key_name = ?";
	private static final String SELECT_SQL = "SELECT last_id FROM ${db_table_prefix}id_generator WHERE key_name = ?";
	private static final String INSERT_SQL = "INSERT INTO ${db_table_prefix}id_generator (key_name, last_id) VALUES (?, 1)";

	private final Connection connection;

	/**
	 * @param connection the connection the counters are read and written on
	 */
	public IDCreator(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Creates the next id of a counter; a counter that does not exist yet starts at 1.
	 *
	 * @param keyName the counter name, e.g. "WorkItemId"
	 * @return the new id
	 * @throws APException if the counter cannot be updated
	 */
	public Integer createId(String keyName) throws APException {
		DatabaseAgent agent = DatabaseAgent.getDatabaseInstance();
		try {
			boolean autoCommit = connection.getAutoCommit();
			if (autoCommit) {
				connection.setAutoCommit(false);
			}
			try {
				Integer id = nextId(agent, keyName);
				if (autoCommit) {
					connection.commit();
				}
				logger.finer("Created id " + id + " for " + keyName);
				return id;
			} catch (SQLException ex) {
				if (autoCommit) {
					connection.rollback();
				}
				throw ex;
			} finally {
				if (autoCommit) {
					connection.setAutoCommit(true);
				}
			}
		} catch (SQLException ex) {
			throw new APException("Cannot create an id for " + keyName, ex);
		}
	}

	private Integer nextId(DatabaseAgent agent, String keyName) throws SQLException {
		if (execute(agent.normalizeSQLStatement(UPDATE_SQL), keyName) == 0) {
			try {
				execute(agent.normalizeSQLStatement(INSERT_SQL), keyName);
				return Integer.valueOf(1);
			} catch (SQLException duplicate) {
				// another caller created the counter in between
				if (execute(agent.normalizeSQLStatement(UPDATE_SQL), keyName) == 0) {
					throw duplicate;
				}
			}
		}
		PreparedStatement pstmt = connection.prepareStatement(agent.normalizeSQLStatement(SELECT_SQL));
		ResultSet rs = null;
		try {
			pstmt.setString(1, keyName);
			rs = pstmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("Id counter " + keyName + " vanished");
			}
			return Integer.valueOf(rs.getInt(1));
		} finally {
			DBCloseObjectMgr.closeResultSet(rs);
			DBCloseObjectMgr.closeStatement(pstmt);
		}
	}

	private int execute(String sql, String keyName) throws SQLException {
		PreparedStatement pstmt = connection.prepareStatement(sql);
		try {
			pstmt.setString(1, keyName);
			return pstmt.executeUpdate();
		} finally {
			DBCloseObjectMgr.closeStatement(pstmt);
		}
	}
}
