/*
 * Base for charts that turn a report's SQL result set into chart data. The constructor fixes the
 * chart type, output format and settings path. processResults then drives the work in a fixed
 * order. It creates an empty data collection from the subclass, passes each row to the subclass,
 * and appends the report's additional settings. Last, createResults wraps the data.
 */
package com.quatator.dashboard.charting;

import com.quatator.dashboard.reporting.Results;
import com.quatator.dashboard.reporting.model.Report;
import com.quatator.dashboard.reporting.model.ReportParameterValue;
import com.quatator.domXML.APDataCollection;
import com.quatator.id.Id;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jdom2.Element;

public abstract class AbstractChart {

    public static enum Type {
        pie, line, column
    }
    
    public static enum OutputFormat {
        xml, csv, json
    }

    private final Id id;
    private final Type type;
    private final String settingsFile;
    private final String chartPath;
    private final OutputFormat outputFormat;

    public AbstractChart(Id id, String type, String settingsFile, String chartPath, String outputFormat) {
        this.id = id;
        // Enum.valueOf throws IllegalArgumentException when the text does not name a constant
        // exactly, so the type must be "pie", "line" or "column".
        this.type = Enum.valueOf(Type.class, type);
        if (outputFormat == null) {
        	// A null output format falls back to xml.
        	this.outputFormat = Enum.valueOf(OutputFormat.class, OutputFormat.xml.name());
        }
        else {
        	this.outputFormat = Enum.valueOf(OutputFormat.class, outputFormat);
        }
        if (chartPath != null) {
        	this.chartPath = chartPath;
        }
        else {
        	this.chartPath = "amcharts/";
        }
        // The settings file is made relative to the chart path unless it already starts with it.
        // With the default path, "pie.xml" becomes "amcharts/pie.xml", while "amcharts/pie.xml"
        // stays as it is.
        if (!settingsFile.startsWith(this.chartPath)) {
        	this.settingsFile = this.chartPath + settingsFile;
        }
        else {
        	this.settingsFile = settingsFile;
        }        
    }

    public Id getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public String getSettingsFile() {
        return settingsFile;
    }
    
    public String getChartPath() {
        return chartPath;
    }    
    
    public OutputFormat getOutputFormat() {
        return outputFormat;
    }

    protected abstract APDataCollection createEmptyAPDataCollection();

    /**
     * Final, so every chart takes this path: one addResultToChart call per row, then the settings,
     * then createResults.
     */
    public final Results processResults(final Report report, 
                                        final ResultSet rs,
                                        final ISecurityProfile securityProfile,
                                        final Map<String, ReportParameterValue> parameterValues) throws APException, SQLException, IOException {

        final APDataCollection amChartData = createEmptyAPDataCollection();
        while (rs.next()) {
            addResultToChart(report, rs, amChartData, securityProfile, parameterValues);
        }
        // The settings are resolved against the report parameters plus the my_portal_app
        // application property.
        Properties props = ReportParameterValue.getAsProperties(parameterValues, false);
        String myPortalApp = AppProperties.getAppProperties().getStringProperty("my_portal_app");
        props.put("my_portal_app", myPortalApp);
        List<Element> additionalSettings = report.getAdditionalSettings(props);
        if(additionalSettings.size() > 0){
        	Element rootElement = amChartData.getRootElement();
        	for(Element additionalSetting : additionalSettings){
        		// Settings with neither content nor attributes are dropped rather than added as
        		// empty elements.
        		if(additionalSetting.getContentSize() > 0 || additionalSetting.hasAttributes()){
                    rootElement.addContent(additionalSetting);
        		}
        	}
        }

        return createResults(amChartData);
    }
    
    /**
     * Wraps the collection as it is; subclasses override this to reshape the data, for example
     * into JSON.
     */
    protected Results createResults(APDataCollection amChartData) throws APException, IOException {
    	return new Results(amChartData);
    }

    /**
     * Called once for each row, with the cursor already on that row, so it must not advance rs.
     */
    protected abstract void addResultToChart(final Report report,
                                             final ResultSet rs,
                                             APDataCollection amChartData,
                                             final ISecurityProfile securityProfile,
                                             final Map<String, ReportParameterValue> parameterValues) throws APException, SQLException;

}
