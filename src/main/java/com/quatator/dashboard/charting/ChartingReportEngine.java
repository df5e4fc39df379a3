/*
 * Runs a report's results through a chart. It picks the chart, asks the data provider for it, and
 * lets the chart's processResults build the Results.
 */
package com.quatator.dashboard.charting;

import com.quatator.dashboard.reporting.Results;
import com.quatator.dashboard.reporting.engine.AbstractReportEngine;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.id.Id;
import com.quatator.shared.APException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This is the report engine for all charts.
 *
 */
public class ChartingReportEngine extends AbstractReportEngine {
    
    @Override
    protected Results processResults(final ResultSet rs) throws APException, SQLException, IOException {

        Id chartId = getReport().getDefaultChartId();
        // A non-empty chart_id request parameter overrides the report's default chart.
        // Integer.parseInt throws NumberFormatException if the value is not an integer.
        final String chartIdRequested = getRequestParameters().getValue("chart_id", null);
        if (!BaseValidator.checkIsEmpty(chartIdRequested)) {
            chartId = new Id(Integer.parseInt(chartIdRequested));
        }
        AbstractChart chart = getReportDataProvider().getChart(chartId, false);
        return chart.processResults(getReport(), rs, getSecurityProfile(), getReportParameters());
    }
 
}
