package com.quatator.database;

import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.paging.IParameters;
import com.quatator.utils.AppProperties;
import com.quatator.utils.FileStreamHelper;
import com.quatator.utils.text.StringUtilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * The database dialect: normalizes SQL text (table prefix, current time function), pages
 * queries and reads and writes large objects. The agent in use is the class named by the property
 * <code>database_agent_class_name</code>; this class serves standard SQL when none is named.
 */
public class DatabaseAgent {

	private static final Logger logger = LoggingManager.getLogger(DatabaseAgent.class.getPackage().getName());

	/** Large object of characters, stored and streamed as UTF-8. */
	public static final int LOB_CHARACTER = 1;
	/** Large object of bytes. */
	public static final int LOB_BINARY = 2;
	/** Large object of national (Unicode) characters, stored and streamed as UTF-8. */
	public static final int LOB_NATIONAL_CHARACTER = 3;

	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	private static DatabaseAgent instance;

	/** Column sizes by "table.column", filled from the database metadata. */
	private final Map<String, Integer> columnSizes = new ConcurrentHashMap<String, Integer>();

	/**
	 * @return the configured database agent, created on first use
	 */
	public static synchronized DatabaseAgent getDatabaseInstance() {
		if (instance == null) {
			instance = createInstance();
		}
		return instance;
	}

	/**
	 * Drops the current agent, so that the next use creates it again from the properties.
	 */
	public static synchronized void reinitialize() {
		instance = null;
	}

	private static DatabaseAgent createInstance() {
		String className = AppProperties.getAppProperties().getStringProperty("database_agent_class_name", "");
		if (StringUtilities.isEmptyOnTrim(className)) {
			return new DatabaseAgent();
		}
		try {
			return (DatabaseAgent) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException ex) {
			ExceptionLogger.log(ex, DatabaseAgent.class, "getDatabaseInstance");
			throw new IllegalStateException("Cannot create database agent " + className, ex);
		}
	}

	/**
	 * Normalizes SQL text with the configured database agent.
	 *
	 * @param sql the SQL text
	 * @return the normalized SQL text
	 * @see #normalizeSQLStatement(String)
	 */
	public static String databaseNormalizeSQLStatement(String sql) {
		return getDatabaseInstance().normalizeSQLStatement(sql);
	}

	/**
	 * Replaces <code>${db_table_prefix}</code> by the property of that name (empty when not set)
	 * and <code>${db_current_time_function}</code> by this database's current time function.
	 * Other variables are left as they are.
	 *
	 * @param sql the SQL text
	 * @return the normalized SQL text
	 */
	public String normalizeSQLStatement(String sql) {
		if (sql == null) {
			return null;
		}
		return sql.replace("${db_table_prefix}", getTablePrefix()).replace("${db_current_time_function}", getCurrentTimeFunction());
	}

	/**
	 * @return the table name prefix: property <code>db_table_prefix</code>
	 */
	protected String getTablePrefix() {
		return AppProperties.getAppProperties().getStringProperty("db_table_prefix", "");
	}

	/**
	 * @return the SQL expression for the current time
	 */
	protected String getCurrentTimeFunction() {
		return "CURRENT_TIMESTAMP";
	}

	/**
	 * Restricts a query to the page described by the parameters (standard OFFSET/FETCH).
	 *
	 * @param sql the ordered query
	 * @param parameters the offset and page size; a page size of zero or less means all rows
	 * @return the paged query
	 */
	public String getPagingSql(String sql, IParameters parameters) {
		if (parameters == null || parameters.getPageSize() <= 0) {
			return sql;
		}
		return sql + " OFFSET " + Math.max(0, parameters.getOffSet()) + " ROWS FETCH NEXT " + parameters.getPageSize() + " ROWS ONLY";
	}

	/**
	 * Reads a large object column of the current row.
	 *
	 * @param resultSet the result set on the row
	 * @param columnIndex the column index
	 * @param lobType {@link #LOB_CHARACTER}, {@link #LOB_BINARY} or {@link #LOB_NATIONAL_CHARACTER}
	 * @return the content (characters as UTF-8 bytes), or null when the column is null
	 * @throws SQLException if the column cannot be read
	 */
	public InputStream getLOB(ResultSet resultSet, int columnIndex, int lobType) throws SQLException {
		if (lobType == LOB_BINARY) {
			byte[] bytes = resultSet.getBytes(columnIndex);
			return bytes == null ? null : new ByteArrayInputStream(bytes);
		}
		String text = resultSet.getString(columnIndex);
		return text == null ? null : stringToInputStream(text);
	}

	/**
	 * Writes a large object column of the row with the given key (and additional key columns) in
	 * table <code>${db_table_prefix}tableName</code>.
	 *
	 * @param connection the connection
	 * @param tableName the table name without prefix
	 * @param columnName the large object column
	 * @param key the row key
	 * @param data the content (characters as UTF-8 bytes); it is read but not closed
	 * @param lobType {@link #LOB_CHARACTER}, {@link #LOB_BINARY} or {@link #LOB_NATIONAL_CHARACTER}
	 * @param additionalKeys further key columns and their values, may be null
	 * @throws SQLException if the row cannot be updated or does not exist
	 * @throws IOException if the content cannot be read
	 */
	public void updateLOB(Connection connection, String tableName, String columnName, DatabaseKey key, InputStream data,
			int lobType, Map<String, Object> additionalKeys) throws SQLException, IOException {
		StringBuilder sql = new StringBuilder("UPDATE ").append(identifier(getTablePrefix() + tableName)).append(" SET ")
				.append(identifier(columnName)).append(" = ? WHERE ").append(identifier(key.getKeyColumnName())).append(" = ?");
		if (additionalKeys != null) {
			for (String column : additionalKeys.keySet()) {
				sql.append(" AND ").append(identifier(column)).append(" = ?");
			}
		}
		PreparedStatement pstmt = connection.prepareStatement(sql.toString());
		try {
			if (data == null) {
				pstmt.setNull(1, lobType == LOB_BINARY ? Types.BLOB : Types.CLOB);
			} else if (lobType == LOB_BINARY) {
				pstmt.setBytes(1, FileStreamHelper.readAll(data));
			} else {
				pstmt.setString(1, new String(FileStreamHelper.readAll(data), StandardCharsets.UTF_8));
			}
			pstmt.setObject(2, key.getKeyValue());
			int index = 3;
			if (additionalKeys != null) {
				for (Object value : additionalKeys.values()) {
					pstmt.setObject(index++, value);
				}
			}
			if (pstmt.executeUpdate() == 0) {
				throw new SQLException("No row " + key + " in " + tableName + " to write " + columnName + " to");
			}
		} finally {
			DBCloseObjectMgr.closeStatement(pstmt);
		}
	}

	/**
	 * Binds a string, cut to the size of its column: the column of parameter <code>index</code>
	 * is <code>columnNames[index - 1]</code> of table <code>${db_table_prefix}tableName</code>.
	 *
	 * @param tableName the table name without prefix
	 * @param columnNames the column names in parameter order
	 * @param pstmt the statement
	 * @param index the parameter index
	 * @param value the value, may be null
	 * @throws SQLException if the value cannot be bound
	 */
	public void safeSetString(String tableName, String[] columnNames, PreparedStatement pstmt, int index, String value)
			throws SQLException {
		if (value == null) {
			pstmt.setNull(index, Types.VARCHAR);
			return;
		}
		int size = getColumnSize(pstmt.getConnection(), getTablePrefix() + tableName, columnNames[index - 1].trim());
		if (size > 0 && value.length() > size) {
			logger.fine("Value for " + tableName + "." + columnNames[index - 1].trim() + " cut to " + size + " characters");
			value = value.substring(0, size);
		}
		pstmt.setString(index, value);
	}

	private int getColumnSize(Connection connection, String table, String column) throws SQLException {
		String cacheKey = (table + "." + column).toLowerCase();
		Integer size = columnSizes.get(cacheKey);
		if (size == null) {
			size = Integer.valueOf(0);
			DatabaseMetaData metaData = connection.getMetaData();
			for (String name : new String[] { table, table.toUpperCase(), table.toLowerCase() }) {
				ResultSet rs = metaData.getColumns(connection.getCatalog(), null, name, null);
				try {
					while (rs.next()) {
						if (column.equalsIgnoreCase(rs.getString("COLUMN_NAME"))) {
							size = Integer.valueOf(rs.getInt("COLUMN_SIZE"));
						}
					}
				} finally {
					DBCloseObjectMgr.closeResultSet(rs);
				}
				if (size.intValue() > 0) {
					break;
				}
			}
			columnSizes.put(cacheKey, size);
		}
		return size.intValue();
	}

	private static String identifier(String name) throws SQLException {
		if (name == null || !IDENTIFIER.matcher(name).matches()) {
			throw new SQLException("Not a table or column name: " + name);
		}
		return name;
	}

	/**
	 * @param text the text, may be null (read as empty)
	 * @return the text as a UTF-8 byte stream
	 */
	public static InputStream stringToInputStream(String text) {
		return new ByteArrayInputStream((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads a stream to its end into a string.
	 *
	 * @param in the stream, may be null (gives null)
	 * @param encoding the character encoding of the stream
	 * @return the text
	 * @throws IOException if the stream cannot be read
	 */
	public static String streamToString(InputStream in, String encoding) throws IOException {
		if (in == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		Reader reader = new InputStreamReader(in, encoding);
		char[] buffer = new char[4096];
		int n;
		while ((n = reader.read(buffer)) > 0) {
			sb.append(buffer, 0, n);
		}
		return sb.toString();
	}
}
