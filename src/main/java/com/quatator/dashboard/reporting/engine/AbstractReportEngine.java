package com.quatator.dashboard.reporting.engine;

import com.quatator.dashboard.reporting.IRequestParameters;
import com.quatator.dashboard.reporting.Results;
import com.quatator.dashboard.reporting.StandardRequestParameters;
import com.quatator.dashboard.reporting.model.Report;
import com.quatator.dashboard.reporting.model.ReportException;
import com.quatator.dashboard.reporting.model.ReportParamProperty;
import com.quatator.dashboard.reporting.model.ReportParameterValue;
import com.quatator.dashboard.reporting.provider.ReportDataProvider;
import com.quatator.database.provider.BaseDBProvider;
import com.quatator.domXML.widgets.LOBCode;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Abstract implementation of a report engine component.
 * <p>
 * This implementation is designed to provide programmers with a implementation that:
 * <ul>
 * <li>Provides automatic database connection and database resources management
 * <li>Provides a flexible, customizable framework for executing reports
 * <li>Provides default behaviors and does the boring stuff
 * </ul>
 */
public abstract class AbstractReportEngine extends BaseDBProvider implements IReportEngine {

	/** A parameter reference of the report SQL, ${name}, with the quotes around it if it has both. */
	private static final Pattern PARAMETER_REFERENCE = Pattern.compile("('?)\\$\\{([^}]+)\\}\\1");

	/**
	 * Per-run state written by run(). The getters reflect the latest run only, and one instance
	 * cannot serve two concurrent runs.
	 */
	private Report report;
	private IRequestParameters requestParameters;
	private Map<String, ReportParameterValue> reportParameters;
	private ISecurityProfile securityProfile;
	private ReportDataProvider reportDataProvider;

	/* (non-Javadoc)
	 * @see com.quatator.dashboard.reporting.engine.IReportEngine#run(com.quatator.dashboard.reporting.model.Report, javax.servlet.http.HttpServletRequest, com.quatator.security.profile.ISecurityProfile)
	 */
	@Override
	public Results run(Report report, HttpServletRequest request, ISecurityProfile securityProfile)
			throws ReportException {
		
		try {
			// Captured first so the finally block can choose between closing through the provider
			// and closing this engine's own resources.
			reportDataProvider = report.getReportDataProvider();
			
			if (reportDataProvider != null) {
				// reports that bring their own data provider use its database resource agent
				useDatabaseResourceAgent(reportDataProvider.getDatabaseResourceAgent());
			}
			
			// Stored before the steps below, because resolveParameterValues and prepareSQL read
			// these fields rather than taking them as arguments.
			this.securityProfile = securityProfile;
			this.report = report;
			
			// One PerfObject times every step in turn. Each step is stopped, then restarted under
			// a label made of the engine class name plus the step name.
			PerfObject perfObject = PerfObjectCollector.startNew(this.getClass().getName() + ".getConnection()");
			// The connection must exist before prepareStatement asks the resource agent for a
			// statement.
			getConnection();	
			perfObject.stop();
			perfObject.restart(this.getClass().getName() + ".parseRequestParameters");
			requestParameters =  parseRequestParameters(request);
			perfObject.stop();
			perfObject.restart(this.getClass().getName() + ".resolveParameterValues");
			reportParameters = resolveParameterValues(requestParameters);
			perfObject.stop();
			perfObject.restart(this.getClass().getName() + ".prepareStatement");
			PreparedStatement pstmt = prepareStatement(reportParameters);
			perfObject.stop();
			perfObject.restart(this.getClass().getName() + ".executeQuery");
			ResultSet rs = executeQuery(pstmt);
			perfObject.stop();
			perfObject.restart(this.getClass().getName() + ".processResults");
			// The result set is consumed here, before the finally block releases database
			// resources. Subclasses must not keep the ResultSet past processResults.
			Results results = processResults(rs);
			// The report and parameters are attached so callers of the returned Results can see
			// what produced it.
			results.setReport(report);
			results.setRequestParameters(requestParameters);	
			perfObject.stop();
			return results;
		} catch (APException ape) {
			throw new ReportException(ape);
		} catch (SQLException sqle) {
			throw new ReportException(sqle);
		} catch (ParseException parsee) {
			throw new ReportException(parsee);
		} catch (IOException ioe) {
			throw new ReportException(ioe);
		} finally {
			// Close database resources: through the report's own data provider when it has one,
			// otherwise release this engine's resources directly.
			if (reportDataProvider != null) {
				reportDataProvider.close();
			} else {
				// dbResourceAgent is inherited from BaseDBProvider.
				dbResourceAgent.closeDatabaseResources(this);
			}
		}	
	}

	/**
	 * Prepare the database connection for execution.
	 *  
	 * @throws APException database access exception
	 * @throws SQLException database access exception
	 */
	protected void getConnection() throws APException, SQLException {
		dbResourceAgent.getConnection(true);
	}	
	
	/**
	 * Execute the database query.
	 * 
	 * @param pstmt prepared statement to execute
	 * 
	 * @return result set returned from executed query
	 * 
	 * @throws SQLException database access exception
	 * @throws APException  database access exception
	 */
	protected ResultSet executeQuery(final PreparedStatement pstmt) throws SQLException, APException {
		return dbResourceAgent.executeQuery(pstmt);
	}	
	
	/**
	 * Provides an interface to parse and prepare HTTP request parameters.
	 *
	 * @param request request that is being processed
	 * 
	 * @return request parameter data
	 * 
	 * @throws ReportException unexpected exception during execution
	 */
	protected IRequestParameters parseRequestParameters(HttpServletRequest request) throws ReportException {
		return new StandardRequestParameters(request);
	}

	/**
	 * Provides an interface to resolve fully-qualified parameter values of interest to this report engine component.
	 * 
	 * @param requestParameters request parameters used to process substitutions
	 * 
	 * @return map of parameter name keys and parameter values
	 * 
	 * @throws ReportException unexpected exception during execution
	 */
	protected Map<String, ReportParameterValue> resolveParameterValues(IRequestParameters requestParameters) throws ReportException {
		try {
		    // Requires setParameterProperties to have been called on the report. A null list fails
		    // in the loop below.
		    List<ReportParamProperty> paramProperties = report.getParameters();	    
			
		    Map<String, ReportParameterValue> parameterValues = new HashMap<String, ReportParameterValue>();
		    
		    for (ReportParamProperty reportParameterProperty : paramProperties) {
		    	ReportParameterValue paramValue = new ReportParameterValue(reportParameterProperty, requestParameters, securityProfile);
		    	// Keyed by name. When two properties yield the same name, the later one replaces
		    	// the earlier.
		    	parameterValues.put(paramValue.getName(), paramValue);
		    }
		    
		    return parameterValues;
		    
		} catch (ParseException parseException) {
			throw new ReportException(parseException);
		} catch (APException apException) {
			throw new ReportException(apException);
		}
	}	
	
	/**
	 * Provides an interface to processing the results of the reports. 
	 * @param rs ResultSet that was returned from the execution of this report
	 * @return The results component of the report engine
	 * @throws APException
	 * @throws SQLException
	 * @throws IOException 
	 */
	protected abstract Results processResults(ResultSet rs) throws APException, SQLException, IOException;

	/**
	 * This is the default SQL preparation method. 
	 * 
	 * @param reportParameters map of parameter name keys and parameter values
	 * 
	 * @return SQL statement that has all parameter substitutions resolved
	 * 
	 * @throws ReportException unexpected exception during execution
	 */
	protected String prepareSQL(Map<String, ReportParameterValue> reportParameters) throws ReportException { 
		
	    // Parameter values become properties so that placeholders in the report SQL are replaced
	    // as text before the statement is prepared.
	    Properties props = ReportParameterValue.getAsProperties(reportParameters, true);
	    String sql = report.getSql();
	    return AppProperties.checkForSubstitutions(sql, props);
	}
	
	/**
	 * This is the default prepared statement preparation method. 
	 *  
	 * @param reportParameters fully qualified parameters that apply to current operation
	 * 
	 * @return prepared statement ready for database execution
	 * 
	 * @throws SQLException database preparation exception
	 * @throws ParseException date parsing exception
	 * @throws APException general preparation error
	 */
	protected PreparedStatement prepareStatement(Map<String, ReportParameterValue> reportParameters) throws APException, SQLException, ParseException { 
		
		// String values, and the codes of a line of business parameter, are not substituted as
		// text: their references stay in the SQL, and each reference (with the quotes around it)
		// becomes one placeholder per value, numbered by the placeholders before it.
		Map<String, ReportParameterValue> substitutedParameters = new HashMap<String, ReportParameterValue>();
		for (Map.Entry<String, ReportParameterValue> entry : reportParameters.entrySet()) {
			if (getBoundValues(entry.getValue()) == null) {
				substitutedParameters.put(entry.getKey(), entry.getValue());
			}
		}
		Matcher reference = PARAMETER_REFERENCE.matcher(prepareSQL(substitutedParameters));
		StringBuffer sql = new StringBuffer();
		Map<Integer, String> boundValues = new LinkedHashMap<Integer, String>();
		while (reference.find()) {
			List<String> values = getBoundValues(reportParameters.get(reference.group(2)));
			reference.appendReplacement(sql, values == null ? Matcher.quoteReplacement(reference.group())
					: String.join(",", Collections.nCopies(values.size(), "?")));
			int position = sql.toString().replaceAll("[^?]", "").length() - (values == null ? 0 : values.size());
			for (int ix = 0; values != null && ix < values.size(); ix++) {
				boundValues.put(position + ix + 1, values.get(ix));
			}
		}
		reference.appendTail(sql);
        // The statement is prepared from the substituted text, so textual substitution must be
        // complete before this call.
        PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(sql.toString());
        
        // Binding happens only after preparation. Values that were not substituted as text are set
        // on the statement here.
        bindParameters(reportParameters, pstmt);
        for (Map.Entry<Integer, String> boundValue : boundValues.entrySet()) {
        	pstmt.setString(boundValue.getKey(), boundValue.getValue());
        }
        
        return pstmt;
	}	

	/**
	 * @return the values bound in place of a reference to the parameter: a string, or the codes of
	 *         a line of business parameter; null for a parameter substituted as text
	 */
	private static List<String> getBoundValues(ReportParameterValue parameterValue) {
		Object value = parameterValue == null ? null : parameterValue.getValue();
		if (value instanceof String) {
			return Collections.singletonList((String) value);
		}
		if (value instanceof Set && !((Set<?>) value).isEmpty() && ((Set<?>) value).iterator().next() instanceof LOBCode) {
			List<String> codes = new ArrayList<String>();
			for (Object code : (Set<?>) value) {
				codes.add(((LOBCode) code).getCode());
			}
			return codes;
		}
		return null;
	}
	
	/**
	 * Bind parameters to the prepared statement in preparation for database execution.
	 * 
	 * @param reportParameters fully qualified parameters that apply to current operation
	 * @param pstmt prepared statement to be prepared
	 * 
	 * @throws APException internal binding exception
	 * @throws SQLException database binding failure 
	 * @throws ParseException date parsing exception
	 */
	protected void bindParameters(Map<String, ReportParameterValue> reportParameters, PreparedStatement pstmt) throws APException, SQLException, ParseException {
		
		// HashMap iteration order is unspecified, so each value's setParameterValue must not
		// depend on the order of calls.
		for (Map.Entry<String, ReportParameterValue> entry : reportParameters.entrySet()) {
			ReportParameterValue parameterValue = entry.getValue();
			parameterValue.setParameterValue(pstmt);
		}
	}	

	/**
	 * Support method to get report.
	 * 
	 * @return report model being executed
	 */
	public final Report getReport() {
		return report;
	}
	
	/**
	 * Support method to get the report request parameters.
	 * 
	 * @return the report request parameters
	 */
	public final IRequestParameters getRequestParameters() {
		return requestParameters;
	}


	/**
	 * Get a map of fully qualified report parameter values.
	 * 
	 * @return a map of fully qualified report parameter values.
	 */
	public final Map<String, ReportParameterValue> getReportParameters() {
		// Returns the engine's own map, not a copy. Changes made through it affect this run's
		// state.
		return reportParameters;
	}
	
	/**
	 * Method provides access to the security profile associated with this report generation run.
	 * 
	 * @return security profile associated with this report generation run
	 */
	public final ISecurityProfile getSecurityProfile() {
		return securityProfile;
	}

	/**
	 * Get the data provider to be used for report execution.
	 * 
	 * @return <code>null</code> when no report data provider is available, report data provider otherwise
	 */
	public final ReportDataProvider getReportDataProvider() {
		return reportDataProvider;
	}

}
