package com.quatator.database.provider;

import com.quatator.database.DatabaseAgent;
import com.quatator.database.IDCreator;
import com.quatator.id.Id;
import com.quatator.shared.APException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Base of the classes that read and write tables: holds the database agent and a database
 * resource agent, and builds simple parameterized statements on
 * <code>${db_table_prefix}tableName</code>.
 */
public class BaseDBProvider {

	/** The configured database agent. */
	protected static final DatabaseAgent databaseAgent = DatabaseAgent.getDatabaseInstance();

	/** The configured database agent (the same as {@link #databaseAgent}). */
	protected static final DatabaseAgent DATABASE_AGENT = databaseAgent;

	/** The resource agent of this provider; its own unless one was handed in. */
	protected DatabaseResourceAgent dbResourceAgent = new DatabaseResourceAgent(this);

	/**
	 * Creates a provider with its own resource agent.
	 */
	public BaseDBProvider() {
	}

	/**
	 * Creates a provider that works in the unit of work of the given agent.
	 *
	 * @param dbResourceAgent the agent, or null for an own one
	 */
	public BaseDBProvider(DatabaseResourceAgent dbResourceAgent) {
		if (dbResourceAgent != null) {
			useDatabaseResourceAgent(dbResourceAgent);
		}
	}

	/**
	 * Makes this provider work through the given agent.
	 *
	 * @param agent the agent
	 */
	public void useDatabaseResourceAgent(DatabaseResourceAgent agent) {
		this.dbResourceAgent = agent;
	}

	/**
	 * @return the resource agent of this provider
	 */
	public DatabaseResourceAgent getDatabaseResourceAgent() {
		return dbResourceAgent;
	}

	/**
	 * Returns the connection of the resource agent.
	 *
	 * @param autoCommit the auto-commit mode of a newly opened connection
	 * @return the connection
	 * @throws APException if no connection can be opened
	 * @throws SQLException if the connection cannot be set up
	 */
	public Connection getConnection(boolean autoCommit) throws APException, SQLException {
		return dbResourceAgent.getConnection(autoCommit);
	}

	/**
	 * Releases the database resources of this provider.
	 */
	public void close() {
		dbResourceAgent.closeDatabaseResources(this);
	}

	/**
	 * Creates a new key value from a named counter.
	 *
	 * @param keyName the counter name
	 * @return the key
	 * @throws APException if the key cannot be created
	 * @throws SQLException if no connection can be set up
	 */
	protected Id createKeyValue(String keyName) throws APException, SQLException {
		return new Id(new IDCreator(getConnection(true)).createId(keyName).intValue());
	}

	/**
	 * @param tableName the table name without prefix
	 * @param keyColumnName the key column, first in the list; may be null
	 * @param nonKeyColumnNames the other columns
	 * @return "INSERT INTO t (key, c1, ...) VALUES (?, ?, ...)"
	 */
	public static String buildInsertStatement(String tableName, String keyColumnName, String[] nonKeyColumnNames) {
		return insert(tableName, keyColumnName == null ? nonKeyColumnNames : combineColumnNames(keyColumnName, nonKeyColumnNames));
	}

	/**
	 * @param tableName the table name without prefix
	 * @param keyColumnName the key column, last in the list; may be null
	 * @param nonKeyColumnNames the other columns
	 * @return "INSERT INTO t (c1, ..., key) VALUES (?, ..., ?)"
	 */
	public static String buildInsertStatementExt(String tableName, String keyColumnName, String[] nonKeyColumnNames) {
		if (keyColumnName == null) {
			return insert(tableName, nonKeyColumnNames);
		}
		String[] columns = new String[nonKeyColumnNames.length + 1];
		System.arraycopy(nonKeyColumnNames, 0, columns, 0, nonKeyColumnNames.length);
		columns[nonKeyColumnNames.length] = keyColumnName;
		return insert(tableName, columns);
	}

	/**
	 * @param tableName the table name without prefix
	 * @param keyColumnName the key column
	 * @param nonKeyColumnNames the columns to set
	 * @return "UPDATE t SET c1 = ?, ... WHERE key = ?"
	 */
	public static String buildUpdateStatement(String tableName, String keyColumnName, String[] nonKeyColumnNames) {
		StringBuilder sql = new StringBuilder("UPDATE ${db_table_prefix}").append(tableName).append(" SET ");
		for (int i = 0; i < nonKeyColumnNames.length; i++) {
			sql.append(i > 0 ? ", " : "").append(nonKeyColumnNames[i]).append(" = ?");
		}
		return sql.append(" WHERE ").append(keyColumnName).append(" = ?").toString();
	}

	/**
	 * @param tableName the table name without prefix
	 * @param keyColumnName the key column, selected first and compared; null to select all rows
	 * @param nonKeyColumnNames the other columns selected
	 * @return "SELECT key, c1, ... FROM t WHERE key = ?", or "SELECT c1, ... FROM t" without key
	 */
	public static String buildSelectStatement(String tableName, String keyColumnName, String[] nonKeyColumnNames) {
		String[] columns = keyColumnName == null ? nonKeyColumnNames : combineColumnNames(keyColumnName, nonKeyColumnNames);
		StringBuilder sql = new StringBuilder("SELECT ");
		for (int i = 0; i < columns.length; i++) {
			sql.append(i > 0 ? ", " : "").append(columns[i]);
		}
		sql.append(" FROM ${db_table_prefix}").append(tableName);
		return keyColumnName == null ? sql.toString() : sql.append(" WHERE ").append(keyColumnName).append(" = ?").toString();
	}

	/**
	 * @param tableName the table name without prefix
	 * @param keyColumnNames the columns compared
	 * @return "DELETE FROM t WHERE c1 = ? AND ..."
	 */
	public static String buildDeleteStatement(String tableName, String[] keyColumnNames) {
		StringBuilder sql = new StringBuilder("DELETE FROM ${db_table_prefix}").append(tableName).append(" WHERE ");
		for (int i = 0; i < keyColumnNames.length; i++) {
			sql.append(i > 0 ? " AND " : "").append(keyColumnNames[i]).append(" = ?");
		}
		return sql.toString();
	}

	private static String insert(String tableName, String[] columns) {
		StringBuilder sql = new StringBuilder("INSERT INTO ${db_table_prefix}").append(tableName).append(" (");
		StringBuilder values = new StringBuilder();
		for (int i = 0; i < columns.length; i++) {
			sql.append(i > 0 ? ", " : "").append(columns[i]);
			values.append(i > 0 ? ", ?" : "?");
		}
		return sql.append(") VALUES (").append(values).append(')').toString();
	}

	/**
	 * @param first the first column name
	 * @param rest the other column names
	 * @return the first column name followed by the others
	 */
	protected static String[] combineColumnNames(String first, String[] rest) {
		String[] all = new String[rest.length + 1];
		all[0] = first;
		System.arraycopy(rest, 0, all, 1, rest.length);
		return all;
	}
}
