package com.quatator.locale;

import com.quatator.database.DatabaseAgent;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Supplies the entries of a bundle from one code list of the table
 * <code>${db_table_prefix}code_list</code>: the code (<code>value</code>) is the entry key, its
 * <code>title</code> in the requested locale the text.
 */
public abstract class AbstractCodeListProvider implements IResourceBundleDataProvider {

	private static final String SELECT_CODES = "SELECT value, title FROM ${db_table_prefix}code_list"
			+ " WHERE code_list_id = ? AND locale_id = ?";

	/**
	 * @return the id of the code list this provider reads
	 */
	protected abstract int getCodeListId();

	/**
	 * Reads the codes and titles of the code list in the given locale.
	 *
	 * @param resourceBundleName the bundle being loaded
	 * @param locale the locale of the titles
	 * @return code to title, or null when the table could not be read
	 */
	@Override
	public Map<String, String> load(ResourceBundleName resourceBundleName, Locale locale) {
		Map<String, String> entries = new HashMap<String, String>();
		DatabaseResourceAgent agent = new DatabaseResourceAgent(this);
		try {
			agent.getConnection(true);
			PreparedStatement statement = agent.getPreparedStatement(DatabaseAgent.databaseNormalizeSQLStatement(SELECT_CODES));
			statement.setInt(1, getCodeListId());
			statement.setInt(2, Locales.get().getLocaleId(locale).intValue());
			ResultSet resultSet = agent.executeQuery(statement);
			try {
				while (resultSet.next()) {
					entries.put(resultSet.getString("value"), resultSet.getString("title"));
				}
			} finally {
				resultSet.close();
			}
			return entries;
		} catch (APException | SQLException exception) {
			ExceptionLogger.log(exception, getClass(), "load");
			return null;
		} finally {
			agent.closeDatabaseResources(this);
		}
	}
}
