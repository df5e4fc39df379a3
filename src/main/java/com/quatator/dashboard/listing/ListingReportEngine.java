package com.quatator.dashboard.listing;

import com.quatator.dashboard.reporting.IRequestParameters;
import com.quatator.dashboard.reporting.Results;
import com.quatator.dashboard.reporting.engine.AbstractReportEngine;
import com.quatator.dashboard.reporting.model.ReportException;
import com.quatator.dashboard.reporting.model.ReportParameterValue;
import com.quatator.paging.IResults;
import com.quatator.paging.worklist.IWorkListPagingFactory;
import com.quatator.paging.worklist.IWorkListResults;
import com.quatator.paging.worklist.StandardPagingFactory;
import com.quatator.paging.worklist.WorkListHelper;
import com.quatator.rest.Status;
import com.quatator.shared.APException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This is a default implementation of a report engine that encapsulate the generation of a report to 
 * a list. To do so it relies on the WorkListProvider specialized implementation to the ListingReportEngine 
 * itself.
 * The initial setup of the engine creates the DashboardListProvider (a simplified implementation of IWorkListProvider),
 * a IWorkListPagingFactory that is then used by the processResult method (and getRequestParameters) to render the 
 * JSON structure needed for the presentation of a list.
 * 
 */
public class ListingReportEngine extends AbstractReportEngine {

	/**
	 * Report engine that runs its query through a list provider instead of JDBC, so the statement
	 * and result set passed between base-class steps are null.
	 */
	private final IWorkListPagingFactory factory;

	private final DashboardListProvider listProvider;

	private IResults results;

	/**
	 * Default constructor
	 */
	public ListingReportEngine() {
		factory = new StandardPagingFactory(
				"dashboard");
		// Assumes the "dashboard" factory creates a DashboardListProvider. Otherwise construction
		// fails with ClassCastException.
		listProvider = (DashboardListProvider) factory.createListProvider();
		// Back-reference so the provider can read the report's default list id and description.
		listProvider.setReportEngine(this);
	}
	
	@Override
	protected void getConnection() throws APException, SQLException {
		// We do not want to get a connection to the database at this level
		// We will get it at the lower level in the chain.
	}

	@Override
	protected IRequestParameters parseRequestParameters(
			HttpServletRequest request) throws ReportException {
		return new ListingBasedReportRequestParameters(request, factory, getSecurityProfile());  
	}

	/**
	 * Will return a ListingBasedReportRequestParameters, which is structure 
	 * that is expected to be created by the parseRequestParameters method.
	 * If this is not the case an exception will be thrown.
	 * 
	 * @return a ListingBasedReportRequestParameters having encapsulated all the required information
	 */
	private ListingBasedReportRequestParameters getMyRequestParameters() {
		return (ListingBasedReportRequestParameters) getRequestParameters();
	}

	@Override
	protected PreparedStatement prepareStatement(
			Map<String, ReportParameterValue> reportParameters)
			throws APException, SQLException, ParseException {

		// The SQL is handed to the provider rather than prepared. This must run before
		// executeQuery, or the provider works with a null or earlier SQL.
		String sql = prepareSQL(reportParameters);
		listProvider.setSql(sql);
		return null;
	}

	@Override
	protected ResultSet executeQuery(PreparedStatement pstmt)
			throws SQLException, APException {
		ListingBasedReportRequestParameters listParameters = getMyRequestParameters();
		// Results are kept in a field because the returned ResultSet is null. Each run overwrites
		// the field, and processResults reads it.
		results = listProvider.getResults(listParameters.getWorkListSpecificParameters());

		return null;
	}

	@Override
	protected Results processResults(ResultSet resultSet) throws APException,
			SQLException, IOException {
		ListingBasedReportRequestParameters listingBasedReportRequestParameters = getMyRequestParameters();
		// Assumes the provider returned IWorkListResults. Otherwise this cast throws
		// ClassCastException.
		String json = WorkListHelper.listResultsToJSON((IWorkListResults) results,
				listingBasedReportRequestParameters.getWorkListSpecificParameters());
		Results listResults = new Results(results, json);
		listResults.setStatus(Status.SUCCESS);
		return listResults;
	}

}
