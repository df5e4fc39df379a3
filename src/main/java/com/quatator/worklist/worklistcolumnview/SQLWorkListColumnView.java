package com.quatator.worklist.worklistcolumnview;

import com.quatator.database.provider.BaseDBProvider;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Leverages a SQL 'SELECT' statement from configuration to gather the possible values
 * and display values.  Example:
 * 
 * <work_list>
	...
			<displayValue columnName="agent_rq_status">
				<sql>"SELECT `value`, `display_value` FROM `coded_reference_item` WHERE `namespace` = 'WLDSPLYRQST'"</sql>
			</displayValue>
	</work_list>
 * 
 * <p>If the SQL statement has one value returned, it will be treated as the database value and the UI will display the same value from the database.  If 
 * the SQL statement has two values returned, the first value will be treated as the database value and the second value will be the UI display value.</p>
 * 
 *
 */
public class SQLWorkListColumnView extends BaseDBProvider implements IWorkListColumnView {
	private static final Logger LOGGER = LoggingManager.getLogger(SQLWorkListColumnView.class.getPackage().getName());
	private static final String NOT_FOUND_MESSAGE = "The display value cannot be found for the value '%s'.  Display value map was built from the following sql query: %s";
	
	private String sql;
	private Map<String, String> possibleValuesMap = null;
	
	/**
	 * The query is stored as given and is replaced by its normalized form on the first load.
	 * Messages after that show the normalized text.
	 */
	public SQLWorkListColumnView(String sql) {
		this.sql = sql;
	}

	@Override
	public Map<String, String> getPossibleValuesMap() throws APException {
		// The query runs only on the first call, and later calls return the cached map. The map is
		// assigned only after the query succeeds, so a failed load is retried on the next call.
		if(possibleValuesMap == null) {
			Map<String, String> loadedValuesMap = new HashMap<String, String>();
			ResultSet resultSet = null;
			try {
				sql = databaseAgent.normalizeSQLStatement(sql);
				dbResourceAgent.getConnection(false);
				PreparedStatement prepareSatement = dbResourceAgent.getPreparedStatement(sql);
				resultSet = dbResourceAgent.executeQuery(prepareSatement);
				ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
				int numberOfColumns = resultSetMetaData.getColumnCount();
				
				// Only one or two columns are accepted. One column maps each value to itself, and
				// two columns map the first column to the second.
				if(numberOfColumns < 1 || numberOfColumns > 2) {
					throw new APException("Invalid workListColumnView SQL. The SQL query provided must return either 1 or 2 columns. Number of columns: " + numberOfColumns + ". SQL query provided: " + sql);
				}
				
				while(resultSet.next()) {
					String possibleValue = resultSet.getString(1);
					String possibleDisplayValue;
					if(numberOfColumns == 2) {
						possibleDisplayValue = resultSet.getString(2);
					} else {
						possibleDisplayValue = possibleValue;
					}
					// Duplicate values keep the last row read. A null display value is stored
					// as-is.
					loadedValuesMap.put(possibleValue, possibleDisplayValue);
				}
				possibleValuesMap = loadedValuesMap;
			}catch(SQLException e) {
				throw new APException("There was a problem processing workListColumnView SQL: " + sql, e);
			}finally {
				// Runs on success, on SQLException, and on the column-count APException.
				dbResourceAgent.closeDatabaseResources(this);
			}
		}
		return possibleValuesMap;
	}

	@Override
	public String getDisplayValue(String value) throws APException {
		
		Map<String, String> workListSQLMap = getPossibleValuesMap();
		// containsKey is used so a value mapped to null returns null rather than falling back.
		if(workListSQLMap.containsKey(value)) {
			return workListSQLMap.get(value);
		}else {
			String errMsg = String.format(NOT_FOUND_MESSAGE, value, sql);
			LOGGER.log(Level.WARNING, errMsg);
			// An unknown value is only logged as a warning and is returned unchanged.
			return value;
		}
	}

}
