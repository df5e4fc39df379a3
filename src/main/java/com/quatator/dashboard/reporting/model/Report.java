package com.quatator.dashboard.reporting.model;

import com.quatator.dashboard.charting.ChartingReportEngine;
import com.quatator.dashboard.reporting.IRequestParameters;
import com.quatator.dashboard.reporting.Results;
import com.quatator.dashboard.reporting.StandardRequestParameters;
import com.quatator.dashboard.reporting.engine.IReportEngine;
import com.quatator.dashboard.reporting.provider.ReportDataProvider;
import com.quatator.factory.GenericFactory;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.id.Id;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.IResourceBundle;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleStringUtils;
import com.quatator.logging.LoggingManager;
import com.quatator.rest.Status;
import com.quatator.security.exception.AuthorizationFailedException;
import com.quatator.security.model.IPermission;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.ISecurityProfileManager;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;
import com.quatator.webshared.IWebsharedConstants;
import com.quatator.xml.XMLOutputterFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.jdom2.CDATA;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Encapsulates a report definition.
 */
public final class Report {

	private static final Logger LOGGER = LoggingManager.getLogger(Report.class
			.getPackage().getName());

	private final Id id;

	/**
	 * Indicates whether current report is used by default on a chart.
	 */
	private final boolean isDrillDown;

	/**
	 * ID of the SQL statement if one is associated with this report
	 */
	private final Id sqlId;

	/**
	 * reference to the default chart used by this report, if one exists
	 */
	private final Id defaultChartId;

	/**
	 * reference to the default list report used by this report, if one exists
	 */
	private final Id defaultListId;

	/**
	 * reference to the default report used by this report chat slice to drill
	 * into.
	 */
	private final Id drillDownReportId;

	private final String name;
	private final String description;
	private final IPermission permission;
	private final String reportEngineClassName;
	private final String reportServlet;
	private final Document additionalSettings;
				
	/**
	 * The SQL and both property lists are set after construction, during parsing. Every other
	 * field is fixed by the constructor.
	 */
	private String sql;

	private List<ReportParamProperty> parameterProperties;
	private List<ReportResultProperty> resultProperties;
	private final ReportDataProvider reportDataProvider;

	/** Settings used when a report provides none. */
	private static final Document DEFAULT_SETTINGS = initializeDefaultSettings();

	/**
	 * Initialize reusable default settings.
	 * 
	 * @return default settings DOM
	 */
	private static Document initializeDefaultSettings() {
		final Element settings = new Element("settings");
		return new Document(settings);
	}

	/**
	 * Instantiate a report object, will and initialize properties.
	 * 
	 * @param id
	 *            report record identification
	 * @param isDrillDown
	 *            flag that indicates when this report is dedicated to a default
	 *            chart
	 * @param sqlId
	 *            the identification of the SQL statement
	 * @param defaultChartId
	 *            the associated default id of a drill down report
	 * @param defaultListId
	 *            the associated default id of a list report
	 * @param drillDownReportId
	 *            the associated drill down report id
	 * @param name
	 *            the display name of this data from of the report provider
	 * @param description
	 *            description of this report produced
	 * @param permission
	 *            name of the permission that is required to run this report
	 * @param className
	 *            class name of the report engine that implements this chart's
	 *            data retrieval
	 * @param rptServlet
	 *            the reportServlet class name in which to run this report
	 * @param additionalSettings
	 *            class-based data to the post parse data retrieved from the
	 *            report resource. This could be rule column descriptions and
	 *            input field specifications.
	 * @param dataProvider
	 *            report data provider to be used for SQL execution; may be
	 *            <code>null</code>
	 * @throws APException
	 */
	public Report(final Id id, final boolean isDrillDown, final Id sqlId,
			final Id defaultChartId, final Id defaultListId,
			final Id drillDownReportId, final String name,
			final String description, final String permission,
			final String className, final String rptServlet,
			final Document additionalSettings, 
			final ReportDataProvider dataProvider) throws APException {
		this.id = id;
		this.isDrillDown = isDrillDown;
		this.sqlId = sqlId;
		this.defaultChartId = defaultChartId;
		this.defaultListId = defaultListId;
		this.drillDownReportId = drillDownReportId;
		this.name = name;
		this.description = description;

		// Setting default setting, if none provided
		this.additionalSettings = (additionalSettings == null) ? DEFAULT_SETTINGS
				: additionalSettings;

		// Must come after defaultListId is assigned, because isListBased reads it. A list report
		// has no default engine and must name its own class; any other report falls back to
		// ChartingReportEngine.
		if (className == null) {
			if (isListBased()) {
				throw new APException(
						String
								.format(
										"List based report %s requires an application provided class name implementing the %s interface",
										id.asString(), IReportEngine.class
												.getName()));
			} else {
				// default to the standard charting report engine is no other
				// class specified
				reportEngineClassName = ChartingReportEngine.class.getName();
			}
		} else {
			reportEngineClassName = className;
		}

		// for the rest, we frequently rely on default behavior so we won't
		// throw exceptions. it is OK for permission to be null for example.
		if (rptServlet != null) {
			this.reportServlet = rptServlet;
		} else {
			// The default servlet reference is the report servlet with a report_id query
			// parameter, followed by this report's Id in its string form.
			this.reportServlet = new StringBuilder().append(
					"ReportServlet").append('?').append(
					IRequestParameters.REPORT_ID).append('=')
					.append(this.id)
					.toString();
		}

		// A null or empty permission means no permission is required, and isPermittedToRun then
		// always returns true. Otherwise the permission is resolved at construction, so the
		// security provider must be available when reports are built.
		if (BaseValidator.checkIsEmpty(permission)) {
			this.permission = null;
		} else {
			final ISecurityProfileManager securityProfileManager = SecurityProfileManager
					.get();
			final ISecurityProvider securityProvider = securityProfileManager
					.getSecurityProvider();

			this.permission = securityProvider.getPermission(permission);
		}
		
		this.reportDataProvider = dataProvider;
	}

	/**
	 * This method will check to see if the user is permitted to run the report
	 * and then will execute the report engine and return the current results of
	 * the report engine.
	 * 
	 * @param request
	 *            dhtml request containing necessary name par values
	 * @param securityProfile
	 *            contains the identity of the report owner
	 * @return reporter engine interpretation of requested data
	 * 
	 * @throws AuthorizationFailedException
	 */
	public Results run(final HttpServletRequest request,
			ISecurityProfile securityProfile) throws AuthorizationFailedException {

		// The permission is checked before any engine is created. A denial is thrown, not turned
		// into an error Results.
		if (!isPermittedToRun(securityProfile)) {
			throw new AuthorizationFailedException(ResourceBundleManager.get()
					.getExceptionText("message.Security.Authorization.ReportAccess"));
		}

		try {
			// Instantiate report provider
			final IReportEngine reportEngine = (IReportEngine) GenericFactory
					.create(reportEngineClassName);

			// run the report
			return reportEngine.run(this, request, securityProfile);

		} catch (APException apException) {
			// Build erroneous response
			final Results res = new Results(apException.getMessage());
			res.setStatus(Status.DASHBOARD_ISSUE);
			final IResourceBundle dashboardrb = ResourceBundleManager.get()
					.getHTMLEncodedResourceBundle(
							ILocaleConstants.DASHBOARD_BUNDLE);
			res.setMessage(dashboardrb.getString("message.SomethingWrong"));

			LOGGER.severe(new StringBuilder().append(
					"Exception raised on running of report: ").append(
					this.id).append(", report data: ")
					.append(toString())
					.toString());

			return res;
	
		} finally {
			// AbstractReportEngine also closes this provider in its own finally block, so close
			// can be called twice per run and must tolerate repeated calls.
			if (reportDataProvider != null) {
				reportDataProvider.close();
			}
		}

		
	}

	/**
	 * Provides access to the report ID, the identification of this report data.
	 * 
	 * @return report ID
	 */
	public Id getId() {
		return id;
	}

	/**
	 * Name of report property. Provides the name of this report to be
	 * displayed.
	 * 
	 * @return name of report
	 */
	public String getName() {
		return name;
	}

	/**
	 * Description of report property. Provides the description of this report
	 * that can be used for a context specific help menu.
	 * 
	 * @return the description of this report
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Provides the permission that is required for a user to be able to produce
	 * this data.
	 * 
	 * @return the required permission to harvest this data
	 */
	public IPermission getPermission() {
		return permission;
	}

	/**
	 * Provides the name of the engine class provider the data definition for
	 * use.
	 * 
	 * @return engine provider class
	 */
	public String getClassName() {
		return reportEngineClassName;
	}

	/**
	 * Returns <code>true</code>, if this report may be run given the roles and
	 * permissions in the security profile.
	 * 
	 * @param securityProfile
	 *            contains the identification of the desired chart's owner
	 * @return <code>true</code> if this return data permitted (given this
	 *         security profile)
	 */
	public boolean isPermittedToRun(ISecurityProfile securityProfile) {
		if (permission == null) {
			return true;
		}
		// securityProfile must be non-null whenever a permission is set. Null is accepted only
		// when no permission is required.
		return securityProfile.getRoles().checkPermission(
				securityProfile.getSubject().getPrincipal(), permission);
	}

	/**
	 * Sets the report parameters associated with the SQL query. These are built
	 * during the parsing process.
	 * 
	 * @param parameterProperties
	 *            sql parameter set
	 */
	public void setParameterProperties(List<ReportParamProperty> parameterProperties) {
		this.parameterProperties = parameterProperties;
	}

	/**
	 * Sets the result properties associated with the SQL query. These are built
	 * during the parsing process.
	 * 
	 * @param resultProperties
	 *            associated result properties
	 */
	public void setResultProperties(List<ReportResultProperty> resultProperties) {
		this.resultProperties = resultProperties;
	}

	/**
	 * Sets the SQL statement used for this report. This field can be empty for
	 * some reports that are provided by the implementation.
	 * 
	 * @param sql
	 *            SQL statement for this report
	 */
	public void setSql(String sql) {
		this.sql = sql;
	}

	/**
	 * Retrieves the SQL statement used for this report. This field can be empty
	 * for some reports that are provided by the implementation.
	 * 
	 * @return the SQL statement for this report
	 */
	public String getSql() {
		return sql;
	}

	/**
	 * Returns the set of fully parsed dynamic parameters associated with this
	 * report.
	 * 
	 * @return parameters properties of this report
	 */
	public List<ReportParamProperty> getParameters() {
		return parameterProperties;
	}

	/**
	 * Returns the set of fully parsed result columns associated with this
	 * report.
	 * 
	 * @return initial result properties of this report
	 */
	public List<ReportResultProperty> getResults() {
		return resultProperties;
	}

	/**
	 * Provides the report servlet class name.
	 * 
	 * @return the name of the report servlet
	 */
	public String getReportServlet() {
		return reportServlet;
	}

	/**
	 * Provides the identification of a chart that will be used as this report's
	 * default display.
	 * 
	 * @return default chart associated with this report
	 */
	public Id getDefaultChartId() {
		return defaultChartId;
	}

	/**
	 * Provides the SQL identification of the report.
	 * 
	 * @return the SQL statement ID
	 */
	public Id getSqlId() {
		return sqlId;
	}

	/**
	 * Returns this report's additional settings, with resource bundle
	 * substitutions applied, as an XML string.
	 * 
	 * @return XML of additional settings
	 */
	public String getAdditionalSettings() {
		// create empty DOM based on this DOM's root element name
		final Element settingsRoot = new Element(additionalSettings
				.getRootElement().getName());
		// The new document reuses the stored root's name. Its children are detached clones from
		// getAdditionalSettings(null), which is why addContent accepts them.
		final Document settingsDocument = new Document(settingsRoot);

		// fetch additional settings
		final List<Element> additionalSettingsList = getAdditionalSettings(null);

		for (Element additionalSetting : additionalSettingsList) {
			settingsRoot.addContent(additionalSetting);
		}

		// setup DOM format
		final Format format = XMLOutputterFactory.getBaseFormat();
		// The declaration is omitted, unlike Results.smallestXML, so the text can be embedded as a
		// fragment.
		format.setOmitDeclaration(true);
		format.setExpandEmptyElements(true);

		// create an outputter with specified format
		final XMLOutputter outputter = XMLOutputterFactory.create(format);

		return outputter.outputString(settingsDocument).trim();
	}

	/**
	 * Recursive replacement method to replace value of elements using supplied
	 * dynamic values.
	 * 
	 * @param settings
	 *            element to process
	 * @param dynamicValues
	 *            dynamic replacement values
	 */
	private static void replaceValues(final Element settings,
			final Properties dynamicValues) {

		// Used only as a flag: any value above zero means the text changed and must be written
		// back.
		int numberOfChanges = 0;

		// Trimmed text is substituted. If anything changes, the trimmed form replaces the
		// original, so surrounding whitespace is lost.
		String value = settings.getTextTrim();
		if (!BaseValidator.checkIsEmpty(value)) {

			// first, handle the top level current resource bundle
			final String bundleReplacementValue = ResourceBundleStringUtils
					.makeSubstitutions(value);
			// Bundle substitution runs first. Its output is then fed to the dynamic substitution,
			// so bundle text may itself contain dynamic placeholders.
			if (!value.equals(bundleReplacementValue)) {
				// increment count and override value
				numberOfChanges++;
				value = bundleReplacementValue;
			}

			// second, resolve the application definitions provided with the
			// caller
			if (dynamicValues != null) {
				final String replaceValue = AppProperties
						.checkForSubstitutions(value, dynamicValues);
				if (!replaceValue.equals(value)) {
					// increment count and override value
					numberOfChanges++;
					value = replaceValue;
				}
			}

			// if there was one change then replace the existing text
			if (numberOfChanges > 0) {

				// check for CDATA element and replace value accordingly
				final List<Content> contentList = settings.getContent();
				boolean isCDATABased = false;
				// When the text is in CDATA, the new value is written into the first CDATA node,
				// so the output keeps its CDATA form instead of escaped text.
				for (Content content : contentList) {

					if (content instanceof CDATA) {
						isCDATABased = true;
						final CDATA cdata = (CDATA) content;
						cdata.setText(value);
						break;
					}
				}

				// check for CDATA element else override text directly
				if (!isCDATABased) {
					settings.setText(value);
				}

			}
		}

		// get all sub elements and process them
		final List<Element> children = settings.getChildren();
		// Depth-first, so every descendant element gets the same two substitution passes.
		for (Element child : children) {
			replaceValues(child, dynamicValues);
		}
	}

	/**
	 * This method replaces all references globally to the dynamic properties on
	 * the provided object. This substitution is clone safe.
	 * 
	 * @param dynamicValues
	 *            external provided dynamic values
	 * @return a list this report's substituted additional settings top level
	 *         settings
	 */
	public List<Element> getAdditionalSettings(final Properties dynamicValues)
	{
		// get top level children
		List<Element> additionalSettingsElements = additionalSettings
				.getRootElement().getChildren();

		// create return list and all each cloned element to list while
		// replacing all elements.
		// this reduces collisions with other callers
		final List<Element> returnElements = new ArrayList<Element>(
				additionalSettingsElements.size());

		for (Element settings : additionalSettingsElements) {
			// Substitution works on deep clones. The stored settings, possibly the shared default
			// document, keep their placeholders and can be substituted again with other values.
			final Element settingsCopy = settings.clone();
			replaceValues(settingsCopy, dynamicValues);

			returnElements.add(settingsCopy);
		}

		return returnElements;
	}

	/**
	 * Returns the report ID of the report used to drill into the list referenced
	 * from a chart slice. 
	 * 
	 * @return the chart slice list drill into report ID
	 */
	public Id getDrillDownReportId() {
		return drillDownReportId;
	}

	/**
	 * Get this report's data as a string. This creates a
	 * multi-line fully readable entry of it's internal state. This is ideal for
	 * logging.
	 * 
	 * @return report information
	 */
	@Override
	public String toString() {
		final StringBuilder stateAsString = new StringBuilder();
		stateAsString.append("report  { id: ");
		stateAsString.append(id);
		stateAsString.append(", name: ");
		stateAsString.append(name);
		stateAsString.append(", is drill down: ");
		stateAsString.append(isDrillDown);
		stateAsString.append(", sql id: ");
		stateAsString.append(sqlId);
		stateAsString.append(", default chart id: ");
		stateAsString.append(defaultChartId);
		stateAsString.append(", default list id: ");
		stateAsString.append(defaultListId);
		stateAsString.append(", drill down report id: ");
		stateAsString.append(drillDownReportId);
		stateAsString.append(", permission: ");
		stateAsString.append(permission);
		stateAsString.append(", report engine class name: ");
		stateAsString.append(reportEngineClassName);
		stateAsString.append(", reportServlet: ");
		stateAsString.append(reportServlet);
		stateAsString.append(", parameter properties: ");
		stateAsString.append(parameterProperties);
		stateAsString.append(", result properties: ");
		stateAsString.append(resultProperties);
		stateAsString.append(IWebsharedConstants.LINE_BREAK);
		stateAsString.append("additional settings: ");
		stateAsString.append(additionalSettings);
		stateAsString.append(IWebsharedConstants.LINE_BREAK);
		stateAsString.append("SQL: ");
		stateAsString.append(sql);
		stateAsString.append(IWebsharedConstants.LINE_BREAK);
		stateAsString.append("} ");

		return stateAsString.toString();
	}
	

	/**
	 * This method returns the report template. This is a near direct query that
	 * returns a fully qualifed report.
	 * 
	 * @param request
	 *            report request
	 * @param securityProfile
	 *            contains the identification of the desired chart's owner
	 * @return report definition
	 * @throws ReportException
	 */
	public static Report get(final HttpServletRequest request,
			ISecurityProfile securityProfile) throws ReportException {

		// Parameters are parsed directly here, because no engine is involved when only fetching
		// the definition.
		final IRequestParameters requestParameters = new StandardRequestParameters(request);		
		final ReportDataProvider reportDataProvider = new ReportDataProvider();
		
		// Get report for this request
		final String reportIdValue = requestParameters.getValue(
				IRequestParameters.REPORT_ID, "-1");
		// A missing report_id becomes -1. A non-numeric value throws NumberFormatException, which
		// is not wrapped in ReportException.
		final Id reportId = new Id(Integer.parseInt(reportIdValue));
		
		return reportDataProvider.getReport(reportId,
				securityProfile);
	}
	
	/**
	 * Returns <code>true</code> if this report is supporting chart-based drill
	 * into.
	 * 
	 * @return <code>true</code> if this report is linked to a chart
	 */
	public boolean isDrillDown() {
		return isDrillDown;
	}
	
	/**
	 * Returns a refernce to this chart's default list report. This contains the
	 * relationship mapping to the slice data.
	 * 
	 * @return the default report of this chart slice
	 */
	public Id getDefaultListId() {
		return defaultListId;
	}

	/**
	 * Returns <code>true</code> if this report is linked to a chart, i.e. it has
	 * a non-zero default chart ID.
	 * 
	 * @return <code>true</code> if this report is linked to a chart
	 */
	public boolean isChartBased() {
		// Zero means no chart. defaultChartId must be non-null.
		return defaultChartId.intValue() != 0;
	}

	/**
	 * Returns <code>true</code> if this report is linked to a list drill in
	 * report table.
	 * 
	 * @return <code>true</code> if this report is linked to a list
	 */
	public boolean isListBased() {
		// Zero means no list. The constructor calls this to decide whether an engine class name is
		// mandatory.
		return defaultListId.intValue() != 0;
	}
	
	/**
	 * Retrieves the data provider to be used for this report's execution.
	 * 
	 * @return the report data provider, or <code>null</code> if none was
	 *         provided
	 */
	public ReportDataProvider getReportDataProvider() {
		return reportDataProvider;
	}
}
