package com.quatator.database;

import com.quatator.paging.IParameters;

/**
 * The database agent of MySQL and MariaDB: pages with LIMIT and OFFSET.
 */
public class MySQLDatabaseAgent extends DatabaseAgent {

	@Override
	public String getPagingSql(String sql, IParameters parameters) {
		if (parameters == null || parameters.getPageSize() <= 0) {
			return sql;
		}
		return sql + " LIMIT " + parameters.getPageSize() + " OFFSET " + Math.max(0, parameters.getOffSet());
	}
}
