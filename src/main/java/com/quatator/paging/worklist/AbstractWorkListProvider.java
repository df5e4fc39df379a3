package com.quatator.paging.worklist;

import com.quatator.database.DatabaseAgent;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.id.Id;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.LocaleStore;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleProperty;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.paging.ICell;
import com.quatator.paging.IHeader;
import com.quatator.paging.IListProvider;
import com.quatator.paging.IPagingFactory;
import com.quatator.paging.IParameters;
import com.quatator.paging.IResults;
import com.quatator.paging.IRow;
import com.quatator.paging.worklist.filter.FilterException;
import com.quatator.paging.worklist.filter.FilterManager;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;
import com.quatator.utils.EqualityChecker;
import com.quatator.utils.HashCodeCalculator;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.worklist.WorkListManager;
import com.quatator.worklist.worklistcolumnview.IWorkListColumnView;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractWorkListProvider implements IListProvider {
	private static final Logger LOGGER = LoggingManager
			.getLogger(AbstractWorkListProvider.class.getPackage().getName());

	protected DatabaseResourceAgent dbResourceAgent = new DatabaseResourceAgent(this);

	protected DatabaseAgent dbAgent = DatabaseAgent.getDatabaseInstance();

	protected int totalRowCount = 0;

	protected List<IHeader> headers = new ArrayList<>();

	protected List<IRow> rows = new ArrayList<>();

	protected List<IColumnMetaData> columnMetaDataList = new ArrayList<>();

	protected IParameters parameter;

	protected WorkListManager workListManager;

	protected IWorkListView workListView;

	protected Map<ResultSetMetaDataBean, IColumnMetaData> workListColumnMap = new HashMap<>();

	protected List<ResultSetMetaDataBean> listOfResultSetMetaData = new ArrayList<>();

	protected FilterManager filterManager;

	protected IWorkListPagingFactory factory;

	protected static final class ResultSetMetaDataBean {

		private final String columnName;

		private final String columnLabel;

		private final Integer columnType;

		private final Integer scale;

		private String tableName;

		public ResultSetMetaDataBean(final String columnName, final String columnLabel, final Integer columnType,
				final Integer scale, final String tableName) {
			this.columnName = columnName;
			this.columnLabel = columnLabel;
			this.columnType = columnType;
			this.scale = scale;
			this.tableName = tableName;
		}

		public String getColumnName() {
			return columnName;
		}

		public String getColumnLabel() {
			return columnLabel;
		}

		public Integer getColumnType() {
			return columnType;
		}

		public Integer getScale() {
			return scale;
		}

		public String getTableName() {
			return tableName;
		}
		@Override
		public int hashCode() {
			return HashCodeCalculator.calculate(new Object[] { columnLabel, columnName, tableName });
		}

		@Override
		public boolean equals(final Object other) {
			if (other == this) {
				return true;
			}
			if (other instanceof ResultSetMetaDataBean) {
				final ResultSetMetaDataBean another = (ResultSetMetaDataBean) other;
				return EqualityChecker.areEqual(new Object[] { columnLabel, another.columnLabel, tableName,
						another.tableName, columnName, another.columnName });
			}
			return false;
		}

		@Override
		public String toString() {
			return "ResultSetMetaDataBean [columnName=" + columnName + ", columnLabel=" + columnLabel + ", columnType="
					+ columnType + ", scale=" + scale + ", tableName=" + tableName + "]";
		}

		public void setTableName(String tableName) {
			this.tableName = tableName;
		}

	}

	private static DateFormat getDateFormat(final String defaultPattern, final ResourceBundleProperty rbPropertyName) {
		return APDate.createDateFormat(
				ResourceBundleManager.get().getString(rbPropertyName, defaultPattern), false);
	}

	@Override
	public IResults getResults(final IParameters parameter) throws APException {
		final PerfObject perfObject = PerfObjectCollector.startNew(this.getClass().getName() + ".getResults");
		String sql = null;
		try {
			selfInitialize(parameter);

			sql = workListView.getWorkListSql();
			sql = applyPredeterminedFilter(sql);
			sql = applyDynamicFilter(sql);
			totalRowCount = getTotalRowCount(sql);
			sql = applyDynamicSortInstruction(sql);
			sql = getPagingSql(sql);
			sql = dbAgent.normalizeSQLStatement(sql);
			dbResourceAgent.getConnection(true);
			final PreparedStatement pStmt = dbResourceAgent.getPreparedStatement(sql);
			filterManager.bindParameters(pStmt, workListView.getSearchEnabled());
			final ResultSet resultSet = dbResourceAgent.executeQuery(pStmt);
			populateResultSetMetaData(resultSet);
			populateRowsAndColumns(resultSet);
		} catch (final SQLException e) {
			ExceptionLogger.log(e, this.getClass(), "getResults");
			LOGGER.warning(sql);
			throw new APException("Error loading worklist.", e);
		} finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
		final IWorkListResults results = new WorkListResultsImpl(columnMetaDataList, headers, rows, totalRowCount,
				workListView);
		perfObject.stop();

		return results;
	}

	protected void selfInitialize(final IParameters parameter) throws SQLException, APException {
		this.parameter = parameter;
		workListManager = getWorkListManager();
		workListView = getWorkListView();
		columnMetaDataList = getColumnMetaDataList();
		filterManager = new FilterManager((String) parameter.getFilter(), columnMetaDataList);
	}

	/**
	 * Get the database specific paging SQL statement
	 *
	 * @param sql
	 */
	protected String getPagingSql(final String sql) {
		return dbAgent.getPagingSql(sql, parameter);
	}

	protected void populateRowsAndColumns(final ResultSet resultSet) throws APException {
		try {
			final IColumnMetaData identityColumn = WorkListHelper.getIdentityColumn(columnMetaDataList);

			while (resultSet.next()) {
				final List<ICell> cellValues = new ArrayList<>();

				final IRow row = factory.createRow();

				int index = 0;
				String value = "";
				for (final ResultSetMetaDataBean resultSetMetaData : listOfResultSetMetaData) {
					value = "";
					index++;

					if (WorkListHelper.isReservedColumn(resultSetMetaData.getColumnLabel())) {
						continue;
					}

					final int columnDataType = resultSetMetaData.getColumnType();
					final String columnName = resultSetMetaData.getColumnName();
					switch (columnDataType) {
					case java.sql.Types.DECIMAL:
					case java.sql.Types.NUMERIC:
						value = formatNumber(resultSet, index, columnName, resultSetMetaData);
						break;
					case java.sql.Types.INTEGER:
						value = formatInteger(resultSet, index, columnName, resultSetMetaData);
						break;
					case java.sql.Types.DATE:
					case java.sql.Types.TIMESTAMP:
					case java.sql.Types.TIME:
						value = formatDateTime(resultSet, index, columnName, resultSetMetaData);
						break;
					default:
						value = resultSet.getString(index);
						break;
					}

					final ICell cell = factory.createCell();
					value = (value == null ? "" : value);
					try {
						final IColumnMetaData columnMetaData = workListColumnMap.get(resultSetMetaData);
						final IWorkListColumnView workListColumnView = columnMetaData.getWorkListColumnView();
						if (workListColumnView != null) {
							value = workListColumnView.getDisplayValue(value);
						}
					} catch (final APException e) {
						LOGGER.log(Level.SEVERE, "", e);
						throw new APException("Error loading worklist. Worklist view error.", e);
					}
					cell.setValue(value);
					cellValues.add(cell);

					/*
					 * Find out the row id using the identity column and set it in
					 * the row.
					 */
					if (identityColumn.getColumnAlias().equalsIgnoreCase(resultSetMetaData.getColumnLabel())) {
						row.setRowId(new Id(cell.getValue()));
					}
				}

				row.setCellValues(cellValues);

				rows.add(row);
			}
		} catch (final SQLException e) {
			ExceptionLogger.log(e, this.getClass(), "getRowsAndColumns");
			throw new APException("Error loading worklist rows.", e);
		}
	}

	/**
	 * Each sub class will get its worklist manager from the factory
	 */
	protected WorkListManager getWorkListManager() {
		return factory.createWorkListManager();
	}

	protected abstract boolean isPermissionRequiredForView();

	/**
	 * Retrieves the workListView (sql , type of the worklist and description)
	 *
	 * @return IWorkListView
	 */
	protected IWorkListView getWorkListView() throws SQLException, APException {
		final String workListType = ((IWorkListParameters) parameter).getWorkListType();
		final ISecurityProfile securityProfile = ((WorkListParametersImpl) parameter).getSecurityProfile();
		return workListManager
				.getWorkListView(workListType, isPermissionRequiredForView(), securityProfile);
	}

	/**
	 * Retrieves the column meta data associated with the worklist view
	 *
	 * @return List
	 */
	protected List<IColumnMetaData> getColumnMetaDataList() throws SQLException, APException {
		return workListManager.getColumnMetaDataList(workListView);
	}

	/**
	 * This function applies any dynamic sorting which could be coming from
	 * columns on the worklist. Any order by clause in the sql is replaced by
	 * the sort condition of the parameters.
	 *
	 * @param sql
	 */
	protected String applyDynamicSortInstruction(String sql) {
		if (parameter.getSortCondition() != null) {
			final String[] splitsql = extractOrderByFromSQL(sql);
			sql = splitsql[0] + (String) parameter.getSortCondition();
		}
		return sql;
	}

	/**
	 * This function applies any dynamic user filtering by building the filter
	 * condition using FilterManager and appending it to the sql at the correct
	 * position. The original sql containing the group by clause is split into 2
	 * parts: the first part contains the where clause and the second part
	 * contains the group by clause. The filter condition is therefore formed
	 * using the appropriate parameters and appended in between the where clause
	 * and the group by clause.
	 *
	 * @param sql
	 * @throws FilterException
	 */
	protected String applyDynamicFilter(final String sql) throws FilterException {
		final String conditions = filterManager.getConditions();
		final String[] splitSQL = extractGroupByOrderByFromSQL(sql);
		return splitSQL[0] + "  " + conditions + "  " + splitSQL[1];
	}

	/**
	 * This function is used for applying security by appending the user group id
	 * condition to the sql; the sql should contain the complete SQL query with
	 * the where, group by or order by clause.
	 *
	 * @param sql
	 */
	protected String applyPredeterminedFilter(String sql) {
		final String[] splitsql = extractGroupByOrderByFromSQL(sql);
		final ISecurityProfile securityProfile = ((WorkListParametersImpl) parameter).getSecurityProfile();
		final Set<Id> ids = securityProfile.getUserGroups().getUserGroupIds(securityProfile.getSubject().getPrincipal());
		String condition = Id.idSetAsString(ids, ",");
		condition = " AND " + getPrimaryTableName() + ".user_group_id IN ( " + condition + ") ";
		sql = splitsql[0] + condition + splitsql[1];
		return sql;

	}

	/**
	 * This function will get the total row count for this SQL, which might have
	 * the group by and/or filter clause in it. The order by clause is removed
	 * before counting.
	 *
	 * @param sql
	 */
	protected int getTotalRowCount(final String sql) throws SQLException, APException {
		int count = 0;
		final String[] splitsql = extractOrderByFromSQL(sql);

		final String countSql = "SELECT COUNT(*) FROM ( " + splitsql[0] + " ) TEMP";
		final String normalizedSQL = dbAgent.normalizeSQLStatement(countSql);
		dbResourceAgent.getConnection(true);
		final PreparedStatement pStmt = dbResourceAgent.getPreparedStatement(normalizedSQL);
		filterManager.bindParameters(pStmt, workListView.getSearchEnabled());
		final ResultSet resultSet = dbResourceAgent.executeQuery(pStmt);
		if (resultSet.next()) {
			count = resultSet.getInt(1);
		}
		return count;
	}

	protected void populateResultSetMetaData(final ResultSet resultSet) throws SQLException {
		final ResultSetMetaData resultSetMetaData = resultSet.getMetaData();

		for (int ix = 1; ix <= resultSetMetaData.getColumnCount(); ix++) {
			final ResultSetMetaDataBean metaData = new ResultSetMetaDataBean(resultSetMetaData.getColumnName(ix),
					resultSetMetaData.getColumnLabel(ix), resultSetMetaData.getColumnType(ix),
					resultSetMetaData.getScale(ix), resultSetMetaData.getTableName(ix));
			listOfResultSetMetaData.add(metaData);

			for (final IColumnMetaData columnMetaData : columnMetaDataList) {

				if (columnMetaData.getColumnAlias().equalsIgnoreCase(metaData.getColumnLabel())
						|| columnMetaData.getColumnName().equalsIgnoreCase(metaData.getColumnName())) {
					metaData.setTableName(columnMetaData.getTableName());

					this.workListColumnMap.put(metaData, columnMetaData);
					break;
				}
			}
		}

		for (final ResultSetMetaDataBean resultSetMetaDataBean : listOfResultSetMetaData) {
			if (WorkListHelper.isReservedColumn(resultSetMetaDataBean.getColumnLabel())) {
				continue;
			}

			final IHeader header = factory.createHeader();
			header.setName(resultSetMetaDataBean.getColumnLabel());
			headers.add(header);
		}
	}

	protected String formatDateTime(final ResultSet resultSet, final int index, final String columnName,
			final ResultSetMetaDataBean resultSetMetaData) {
		try {
			final IColumnMetaData column = WorkListHelper.getColumn(columnMetaDataList, columnName);
			if ("timestamp".equalsIgnoreCase(column.getType())) {
				final Timestamp timestamp = resultSet.getTimestamp(index);
				if (timestamp != null) {
					// use a default format of yyyy-MM-dd HH:mm:ss if the column
					// has no format of its own
					final boolean defaultFormat = (column == null) ? true
							: (column.getFormat() == null) ? true : ("".equalsIgnoreCase(column.getFormat()));
					final DateFormat dateTimeDisplayFormat = getDateFormat(
							defaultFormat ? "yyyy-MM-dd HH:mm:ss" : column.getFormat(),
							ILocaleConstants.DATETIME_FORMAT_PROPERTY);
					return dateTimeDisplayFormat.format(timestamp);
				}
			}
			if (!"date".equalsIgnoreCase(column.getType())) {
				return null;
			}
			final Date date = resultSet.getDate(index);
			if (date == null) {
				return null;
			}
			// use a default format of the US Short Format (MM-dd-yyyy) if the
			// column has no format of its own
			final boolean defaultFormat = (column == null) ? true
					: (column.getFormat() == null) ? true : ("".equalsIgnoreCase(column.getFormat()));
			final DateFormat dateDisplayFormat = getDateFormat(
					defaultFormat ? "MM-dd-yyyy" : column.getFormat(),
					ILocaleConstants.DATE_FORMAT_PROPERTY);
			return dateDisplayFormat.format(date);
		} catch (final Exception e) {
			ExceptionLogger.log(e, this.getClass(), "formatDateTime");
			return null;
		}
	}

	protected String formatNumber(final ResultSet resultSet, final int index, final String columnName,
			final ResultSetMetaDataBean resultSetMetaData) {

		try {
			final IColumnMetaData column = WorkListHelper.getColumn(columnMetaDataList, columnName);
			final boolean defaultFormat = (column == null) ? true
					: (column.getFormat() == null) ? true : ("".equalsIgnoreCase(column.getFormat()));
			if (defaultFormat) {
				return resultSet.getBigDecimal(index).toString();
			}
			final DecimalFormatSymbols dfs = new DecimalFormatSymbols(LocaleStore.getLocale());
			final NumberFormat formatter = new DecimalFormat(column.getFormat(), dfs);
			return formatter.format(resultSet.getBigDecimal(index));
		} catch (final Exception e) {
			ExceptionLogger.log(e, this.getClass(), "formatNumber");
			return null;
		}
	}

	protected String formatInteger(final ResultSet resultSet, final int index, final String columnName,
			final ResultSetMetaDataBean resultSetMetaData) {

		try {
			return resultSet.getString(index);
		} catch (final Exception e) {
			ExceptionLogger.log(e, this.getClass(), "formatNumber");
			return null;
		}
	}

	/**
	 * This function will take in the full SQL statement and then return an
	 * Array of String. out[0] contains the sql statement minus the orderby
	 * clause and out[1] contains just the orderByClause by itself.
	 *
	 * @param sql
	 */
	protected String[] extractOrderByFromSQL(final String sql) {
		final String[] out = new String[2];
		int orderByPosition = sql.toUpperCase().lastIndexOf("ORDER BY");
		if (orderByPosition == -1)
			orderByPosition = sql.length();

		final String extractedOrderBy = sql.substring(orderByPosition,
				sql.length());
		final String finalSql = sql.substring(0, orderByPosition);
		out[0] = finalSql;
		out[1] = extractedOrderBy;
		return out;
	}

	/**
	 * This function will take in the full SQL statement and then return an Array
	 * of String. out[0] contains the sql statement minus the group by / order by
	 * clause and out[1] contains just that clause by itself.
	 *
	 * @param sql
	 */
	protected String[] extractGroupByOrderByFromSQL(final String sql) {
		final String[] out = new String[2];
		final String lowerCaseSql = sql.toLowerCase();

		int wherePos = lowerCaseSql.lastIndexOf("where ");
		int splitPosition = lowerCaseSql.indexOf("group by", wherePos);
		if (splitPosition == -1) {
			splitPosition = lowerCaseSql.indexOf("order by", wherePos);
		}
		if (splitPosition == -1) {
			splitPosition = lowerCaseSql.length();
		}
		final String extractedOrderGroupByClause = sql.substring(splitPosition, lowerCaseSql.length());
		out[0] = sql.substring(0, splitPosition);
		out[1] = extractedOrderGroupByClause;
		return out;
	}

	@Override
	public void setFactory(final IPagingFactory factory) {
		this.factory = (IWorkListPagingFactory) factory;

	}

	protected abstract String getPrimaryTableName();

}
