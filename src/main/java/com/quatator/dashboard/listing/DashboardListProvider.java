package com.quatator.dashboard.listing;

import com.quatator.paging.worklist.IWorkListView;
import com.quatator.paging.worklist.WorkItemWorkListProviderImpl;
import com.quatator.shared.APException;

import java.sql.SQLException;

/**
 * Work list provider fed by a ListingReportEngine. setReportEngine and setSql must both be called
 * before getWorkListView.
 */
public class DashboardListProvider extends WorkItemWorkListProviderImpl {

	private ListingReportEngine reportEngine;

	private String sql;

	public void setReportEngine(ListingReportEngine reportEngine) {
		this.reportEngine = reportEngine;
	}

	@Override
	protected IWorkListView getWorkListView() throws SQLException, APException {
		IWorkListView view =  factory.createWorkListView();
		// The report's default list id must be non-null, or toString throws.
		view.setWorkListId(reportEngine.getReport().getDefaultListId().toString()); 
		view.setDescription(reportEngine.getReport().getDescription());
		view.setWorkListSql(sql);
		return view;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	/**
	 * For the dashboard implementation, we do not restrict the user. Therefore we do not want to ever 
	 * apply the security profile's restriction
	 */
	@Override
	protected String applyPredeterminedFilter(String sql) {
		return sql;
	}

}
