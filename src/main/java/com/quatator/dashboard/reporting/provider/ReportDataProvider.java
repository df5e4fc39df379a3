package com.quatator.dashboard.reporting.provider;

import com.quatator.dashboard.charting.AbstractChart;
import com.quatator.dashboard.charting.amcharts.AMChart;
import com.quatator.dashboard.charting.amcharts.AMPieChart;
import com.quatator.dashboard.reporting.model.Report;
import com.quatator.dashboard.reporting.model.ReportException;
import com.quatator.dashboard.reporting.model.ReportParamProperty;
import com.quatator.dashboard.reporting.model.ReportResultProperty;
import com.quatator.database.DatabaseAgent;
import com.quatator.database.OracleDatabaseAgent;
import com.quatator.database.provider.BaseDBProvider;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;
import com.quatator.utils.XMLUtilities;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;

/**
 * This class is responsible for retrieving/providing all Report data and relations used by the
 * ReportManager.
 */
public final class ReportDataProvider extends BaseDBProvider {
  // ***************
  // Report Queries
  // ***************

  // database table for reports
  private static final String REPORTTABLENAME = "report";

  // column names (common among each report)
  private static final String REPORT_ID = "report_id";
  private static final String SQL_ID = "sql_id";
  private static final String IS_DRILL_DOWN = "is_drill_down";
  private static final String DEFAULT_CHART_ID = "default_chart_id";
  private static final String DEFAULT_LIST_ID = "default_list_id";
  private static final String DRILL_DOWN_REPORT_ID = "drill_down_report_id";
  private static final String REPORT_NAME = "report_name";
  private static final String REPORT_DESCRIPTION = "report_description";
  private static final String PERMISSION = "permission";
  private static final String RPT_ENGINE_CLASS_NAME = "rpt_engine_class_name";
  private static final String RPT_SERVLET = "rpt_servlet";
  private static final String MORE_CHART_SETTINGS = "more_chart_settings";

  /**
   * Non-key columns of the report table. The single-column queries below read positionally with
   * the key column at index 1, so buildSelectStatement puts the key column first and these columns
   * after it.
   */
  private static final String[] REPORTSTABLENONKEYCOLUMNNAMELIST = new String[] {
    SQL_ID,
    IS_DRILL_DOWN,
    DEFAULT_CHART_ID,
    DEFAULT_LIST_ID,
    DRILL_DOWN_REPORT_ID,
    REPORT_NAME,
    REPORT_DESCRIPTION,
    PERMISSION,
    RPT_ENGINE_CLASS_NAME,
    RPT_SERVLET,
    MORE_CHART_SETTINGS };

  /**
   * No key column is given, so this query has no placeholder to bind. report_id is added to the
   * select list because createReport reads it by name.
   */
  private static final String SELECTALLREPORTS = databaseAgent.normalizeSQLStatement(
    buildSelectStatement(
      REPORTTABLENAME,
      null,
      combineColumnNames(REPORT_ID, REPORTSTABLENONKEYCOLUMNNAMELIST)));


  /**
   * REPORT_ID is the key column and supplies the one placeholder bound in getReport; it is also
   * returned, which createReport needs.
   */
  private static final String SELECTSPECIFICREPORT = databaseAgent.normalizeSQLStatement(
    buildSelectStatement(
      REPORTTABLENAME,
      REPORT_ID,
      REPORTSTABLENONKEYCOLUMNNAMELIST));


  /**
   * Given a select query result, create a report and populate information about the
   * <code>Report</code>.
   *
   * @param resultSet
   * @return
   * @throws SQLException
   */
  private Report createReport(final ResultSet resultSet) throws SQLException, APException {
    // getInt returns 0 for SQL NULL, so a null id column yields an Id built from 0 rather than
    // failing.
    final Id reportId = new Id(resultSet.getInt(REPORT_ID));
    // Any non-zero value marks a drill-down report, unlike the report_params and report_results
    // flags, where only 1 counts as true.
    final boolean isDrillDown = resultSet.getInt(IS_DRILL_DOWN) != 0;
    final Id sqlId = new Id(resultSet.getInt(SQL_ID));
    final Id defaultChartId = new Id(resultSet.getInt(DEFAULT_CHART_ID));
    final Id defaultListId = new Id(resultSet.getInt(DEFAULT_LIST_ID));
    final Id drillDownReportId = new Id(resultSet.getInt(DRILL_DOWN_REPORT_ID));
    final String reportName = resultSet.getString(REPORT_NAME);
    final String reportDescription = resultSet.getString(REPORT_DESCRIPTION);
    final String permission = resultSet.getString(PERMISSION);
    final String className = resultSet.getString(RPT_ENGINE_CLASS_NAME);
    final String rptServlet = resultSet.getString(RPT_SERVLET);

    // Settings order: with the precedence property on, the settings file is tried first.
    // Otherwise, or if the file gave no content, the more_chart_settings column is used. If that
    // column is empty too, the settings file is asked again and may still give null.
    Document additionalSettings = null;
    final boolean reportSettingsFromFileSystemHavePrecedence = AppProperties.getAppProperties().
      getTrueFalseBooleanProperty("dashboard.report_settings_from_file_system_have_precedence", false);

    if (reportSettingsFromFileSystemHavePrecedence) {
      additionalSettings = ReportSettingsProvider.get().getSettings(reportId);
    }
    if (additionalSettings == null) {
      final String dbAdditionalSettings = resultSet.getString(MORE_CHART_SETTINGS);
      if (!BaseValidator.checkIsEmpty(dbAdditionalSettings)) {
        additionalSettings = XMLUtilities.createDocumentFromByteArray(dbAdditionalSettings.getBytes(StandardCharsets.UTF_8));
      } else {
        // When precedence is on and the file was already empty, this asks again, but the cached
        // entry from the first call answers it.
        additionalSettings = ReportSettingsProvider.get().getSettings(reportId);
      }
    }

    final Report report = new Report(
      reportId,
      isDrillDown,
      sqlId,
      defaultChartId,
      defaultListId,
      drillDownReportId,
      reportName,
      reportDescription,
      permission,
      className,
      rptServlet,
      additionalSettings,
      this);

    // set the sql
    final String sql = getReportSql(report.getSqlId());
    report.setSql(sql);

    // retrieve the parameter/property information for the report
    report.setParameterProperties(getReportParameterProperties(report.getId()));

    // retrieve the result property information for the report
    report.setResultProperties(getReportResultProperties(report.getId()));
    return report;
  }


  /**
   * Get all reports based on security profile.
   *
   * @param securityProfile used to determine if the user is authorized to run the report
   * @return a list of reports that user is authorized to run
   * @throws com.quatator.dashboard.reporting.model.ReportException
   */
  public List<Report> getReports(final ISecurityProfile securityProfile) throws ReportException {
    try {
      final List<Report> reports = new ArrayList<Report>();

      // create a query to retrieve all reports
      dbResourceAgent.getConnection(false);
      // The select-all query takes no parameters.
      PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(SELECTALLREPORTS);

      // execute the query
      final ResultSet rs = dbResourceAgent.executeQuery(pstmt);
      while (rs.next()) {
        final Report report = createReport(rs);
        final String sql = report.getSql();
        // Reports with null or empty SQL are left out, as are reports the profile may not run.
        if (!BaseValidator.checkIsEmpty(sql) && report.isPermittedToRun(securityProfile)) {
          reports.add(report);
        }
      }
      return reports;
    } catch (APException ape) {
      ExceptionLogger.log(ape, this.getClass(), "getReports");
      throw new ReportException("Unable to retrieve any dashboard reports", ape);
    } catch (SQLException sqle) {
      ExceptionLogger.log(sqle, this.getClass(), "getReports");
      throw new ReportException("Unable to retrieve any dashboard reports", sqle);
    } finally {
      // Runs on normal return and on both wrapped exceptions.
      dbResourceAgent.closeDatabaseResources(this);
    }
  }


  /**
   * Get all reports based on security profile. Reports that are drill-down reports are removed
   * from the list. Those are available only in the context of drill-ing down from a parent
   * chart/report.
   *
   * @param securityProfile used to determine if the user is authorized to run the report
   * @return a list of reports that user is authorized to run
   * @throws ReportException
   */
  public List<Report> getTopLevelReports(final ISecurityProfile securityProfile) throws ReportException {
    try {
      final List<Report> reports = new ArrayList<Report>();

      // create a query to retrieve all reports
      dbResourceAgent.getConnection(false);
      PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(SELECTALLREPORTS);

      // execute the query
      final ResultSet rs = dbResourceAgent.executeQuery(pstmt);
      while (rs.next()) {
        final Report report = createReport(rs);
        // Only chart-based reports that are not drill-downs are listed. Drill-down reports are
        // reached from their parent chart instead.
        if (report.isChartBased() && !report.isDrillDown()) {
          final String sql = report.getSql();
          if (!BaseValidator.checkIsEmpty(sql) && report.isPermittedToRun(securityProfile)) {
            reports.add(report);
          }
        }
      }
      return reports;
    } catch (APException ape) {
      ExceptionLogger.log(ape, this.getClass(), "getReports");
      throw new ReportException("Unable to retrieve any dashboard reports", ape);
    } catch (SQLException sqle) {
      ExceptionLogger.log(sqle, this.getClass(), "getReports");
      throw new ReportException("Unable to retrieve any dashboard reports", sqle);
    } finally {
      dbResourceAgent.closeDatabaseResources(this);
    }
  }


  /**
   * Returns the first matching row. A missing id raises ReportException. This method does not
   * apply the empty-SQL or permission filters that getReports applies.
   */
  public Report getReport(final Id reportId, final ISecurityProfile securityProfile) throws ReportException {
    try {
      dbResourceAgent.getConnection(true);
      final PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(SELECTSPECIFICREPORT);
      // Binds the report_id placeholder of SELECTSPECIFICREPORT.
      pstmt.setInt(1, reportId.intValue());
      final ResultSet rs = dbResourceAgent.executeQuery(pstmt);
      if (rs.next()) {
        return createReport(rs);
      }
      throw new ReportException("Unrecognized report id of: " + reportId);
    } catch (SQLException sqle) {
      ExceptionLogger.log(sqle, this.getClass(), "get");
      throw new ReportException("Unable to retrieve report for report id: " + reportId, sqle);
    } catch (APException ape) {
      ExceptionLogger.log(ape, this.getClass(), "get");
      throw new ReportException("Unable to retrieve report for report id: " + reportId, ape);
    } finally {
      dbResourceAgent.closeDatabaseResources(this);
    }
  }

  // *****************
  // Report Sql Queries
  // *****************

  private static final String REPORTSQLTABLENAME = "report_sql";
  private static final String[] REPORTSQLTABLENONKEYCOLUMNNAMELIST = new String[] { "report_sql" };
  private static final String SELECTREPORTSPECIFICSQL = databaseAgent.
    normalizeSQLStatement(
      buildSelectStatement(REPORTSQLTABLENAME, "sql_id", REPORTSQLTABLENONKEYCOLUMNNAMELIST));

  // get the report sql
  private String getReportSql(final Id sqlId) throws APException, SQLException {

    // create a query to retrieve the report sql query string
    dbResourceAgent.getConnection(true);

    // specify the sql id in the statement
    final PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(SELECTREPORTSPECIFICSQL);
    // Binds the sql_id key placeholder.
    pstmt.setInt(1, sqlId.intValue());

    // execute the query
    final ResultSet rs = dbResourceAgent.executeQuery(pstmt);
    // Column 1 is the sql_id key, so the stored SQL text is column 2. The stored text goes through
    // the same normalizeSQLStatement step as the static queries. Null is returned when no row
    // matches.
    if (rs.next()) {
      final String sql = rs.getString(2);
      return databaseAgent.normalizeSQLStatement(sql);
    }
    return null;
  }

  // ****************************
  // Report Parameter Properties
  // ****************************
  private static final String REPORTPARAMSTABLENAME = "report_params";

  // report param item id's
  private static final String[] REPORTPARAMSTABLENONKEYCOLUMNNAMELIST = new String[] { "param_num", "param_name", "param_type", "default_value", "is_drill_down" };

  // sql to select all parameter/property info pertinent to a report
  private static final String SELECTREPORTPARAMETERS = databaseAgent.normalizeSQLStatement(
    buildSelectStatement(REPORTPARAMSTABLENAME, REPORT_ID, REPORTPARAMSTABLENONKEYCOLUMNNAMELIST) + " order by 2");

  // get the report parameter properties
  private List<ReportParamProperty> getReportParameterProperties(final Id reportId) throws SQLException, APException {

    // the result list of parameter props
    final List<ReportParamProperty> parameters = new ArrayList<ReportParamProperty>();

    // create a query to retrieve the parameter properties for the report
    dbResourceAgent.getConnection(true);

    // specify the report id in the statement
    final PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(SELECTREPORTPARAMETERS);
    // Binds the report_id key placeholder.
    pstmt.setInt(1, reportId.intValue());

    // execute the query
    final ResultSet rs = dbResourceAgent.executeQuery(pstmt);
    // order by 2 sorts on param_num, the first column after the report_id key, so the list comes
    // back in parameter-number order.
    while (rs.next()) {
      // Indexes count the report_id key as column 1, so param_num is 2 and is_drill_down is 6.
      final int number = rs.getInt(2);
      final String name = rs.getString(3);
      final String type = rs.getString(4);
      final String defaultValue = rs.getString(5);
      // Only the value 1 marks a drill-down parameter. Other non-zero values read as false.
      final boolean isDrilldownParam = rs.getShort(6) == 1;

      // add the property
      parameters.add(new ReportParamProperty(reportId, number, name, type, defaultValue, isDrilldownParam));
    }
    return parameters;
  }

  // ***************************
  // Report Result Properties
  // ***************************

  // table name
  private static final String REPORTRESULTSTABLENAME = "report_results";

  // report result item id's
  private static final String[] REPORTRESULTSTABLENONKEYCOLUMNNAMELIST = new String[] {
    "result_num",
    "result_type",
    "is_series",
    "is_gid",
    "is_value",
    "default_value" };

  // sql to select all result info pertinent to a report
  private static final String SELECTREPORTRESULTS = databaseAgent.normalizeSQLStatement(
    buildSelectStatement(REPORTRESULTSTABLENAME, REPORT_ID, REPORTRESULTSTABLENONKEYCOLUMNNAMELIST) + " order by 2");

  // get the report result info
  private List<ReportResultProperty> getReportResultProperties(final Id reportId) throws SQLException, APException {

    // the result list of result props
    final List<ReportResultProperty> results = new ArrayList<ReportResultProperty>();

    // create a query to retrieve the result properties for the report
    dbResourceAgent.getConnection(true);

    // specify the report id in the statement
    final PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(SELECTREPORTRESULTS);
    pstmt.setInt(1, reportId.intValue());

    // execute the query
    final ResultSet rs = dbResourceAgent.executeQuery(pstmt);
    // Rows are in result_num order because of order by 2, and flags count as true only when equal
    // to 1.
    while (rs.next()) {
      // Index 2 is result_num, the first column after the report_id key. default_value is column
      // 7.
      final int number = rs.getInt(2);
      final String type = rs.getString(3);
      final boolean isSeries = rs.getShort(4) == 1;
      final boolean isGid = rs.getShort(5) == 1;
      final boolean isValue = rs.getShort(6) == 1;
      final String defaultValue = rs.getString(7);

      // add the property
      results.add(new ReportResultProperty(reportId, number, type, isSeries, isGid, isValue, defaultValue));
    }

    return results;
  }

  // ****************
  // Chart Queries
  // ****************

  // table name
  private static final String CHARTTABLENAME = "chart";

  // key column name
  private static final String CHARTKEYCOLUMNNAME = "chart_id";
  /**
   * Positional reads in getChart assume this order after chart_id: chart_type 2, swf 3,
   * settings_file 4, chart_path 5, output_format 6.
   */
  private static final String[] CHARTSTABLENONKEYCOLUMNNAMELIST =
    new String[] { "chart_type", "swf", "settings_file", "chart_path", "output_format" };

  // select all column values
  private static final String SELECTSPECIFICCHART = databaseAgent.normalizeSQLStatement(
    buildSelectStatement(CHARTTABLENAME, CHARTKEYCOLUMNNAME, CHARTSTABLENONKEYCOLUMNNAMELIST));

  /**
   * Closes database resources before returning.
   */
  public AbstractChart getChart(final Id chartId) throws ReportException {
    return getChart(chartId, true);
  }

  /**
   * Retrieves an instance of <code>Chart</code> for the specified chartId.
   *
   * @param chartId
   * @param closeResources
   * @return
   * @throws ReportException
   */
  public AbstractChart getChart(final Id chartId, final boolean closeResources) throws ReportException {
    // With closeResources false, the finally block leaves the connection and statements open, and
    // closing them falls to the caller.
    try {
      final Connection connection = dbResourceAgent.getConnection(true);
      final DatabaseAgent databaseAgent = DatabaseAgent.getDatabaseInstance();
      // Holdability is set on the connection, not the statement, so it also applies to result sets
      // created on it later. Oracle agents are left at their driver default.
      if (!(databaseAgent instanceof OracleDatabaseAgent)) {
        connection.setHoldability(ResultSet.HOLD_CURSORS_OVER_COMMIT);
      }
      final PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(SELECTSPECIFICCHART);
      pstmt.setInt(1, chartId.intValue());
      final ResultSet rs = dbResourceAgent.executeQuery(pstmt);
      // Only the first matching row is used. A missing id raises ReportException.
      if (rs.next()) {
        final String chartType = rs.getString(2);
        final String settingsFile = rs.getString(4);
        final String chartPath = rs.getString(5);
        final String outputFormat = rs.getString(6);

        // chart_type must be non-null here. Only the pie type gets the pie chart class.
        if (chartType.equals(AbstractChart.Type.pie.name())) {
          return new AMPieChart(chartId, chartType, settingsFile, chartPath, outputFormat);
        }

        // Every other chart_type value, including unrecognised ones, becomes a plain AMChart.
        return new AMChart(chartId, chartType, settingsFile, chartPath, outputFormat);
      }

      throw new ReportException("Unrecognized chart id of: " + chartId);
    } catch (SQLException sqle) {
      throw new ReportException("Unable to retrieve chart for chart id: " + chartId, sqle);
    } catch (APException ape) {
      throw new ReportException("Unable to retrieve chart for chart id: " + chartId, ape);
    } finally {
      if (closeResources) {
        dbResourceAgent.closeDatabaseResources(this);
      }
    }

  }

}
