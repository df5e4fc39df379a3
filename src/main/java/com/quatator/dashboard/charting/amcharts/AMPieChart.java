package com.quatator.dashboard.charting.amcharts;

import com.quatator.dashboard.charting.AbstractChart;
import com.quatator.dashboard.reporting.Results;
import com.quatator.dashboard.reporting.model.Report;
import com.quatator.dashboard.reporting.model.ReportParameterValue;
import com.quatator.dashboard.reporting.model.ReportResultProperty;
import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.widgets.LOBCode;
import com.quatator.id.Id;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.IResourceBundle;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.rest.Status;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.utils.text.StringUtilities;
import com.quatator.workitem.model.IWorkItemStatus;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.output.XMLOutputter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * Pie chart in which each row with both a title and a value becomes one dataProvider slice.
 */
public class AMPieChart extends AbstractChart {
    
    private static final String SLICE_PATH = "dataProvider";
    private static final String SLICE_TITLE = "title";
    private static final String SLICE_VALUE = "value";
    
    public AMPieChart(Id id, String type, String settingsFile, String chartPath, String outputFormat) {
        super(id, type, settingsFile, chartPath, outputFormat);
    }

    @Override
    protected APDataCollection createEmptyAPDataCollection() {
        return APDOMFactory.createDataCollection("pie");
    }

    @Override
    protected void addResultToChart(final Report report, 
                                    final ResultSet rs,
                                    APDataCollection amChartData,
                                    final ISecurityProfile securityProfile,
                                    final Map<String, ReportParameterValue> parameterValues) throws APException, SQLException {

    	String sliceTitle = null;
    	String sliceValue = null;
        for (ReportResultProperty result : report.getResults()) {
            final Object value = result.normalizeValue(rs);
            // The title is the description for LOB codes, the after-change title for statuses, and
            // toString otherwise. A null gid leaves the title unset.
            if (result.isGid()) {
                if (value instanceof LOBCode) {
                    LOBCode lob = (LOBCode) value;
                    sliceTitle = lob.getDescription();
                }
                else if (value instanceof IWorkItemStatus) {
                	IWorkItemStatus status = (IWorkItemStatus) value;
                    sliceTitle = status.getAfterChangeStatusTitle();
                }
                else if (value != null) {
                	sliceTitle = value.toString();
                }
            }
            else if (result.isValue()) {
                sliceValue = value != null ? value.toString() : null;
            }
        }
        // Rows that lack a title or a value add no slice.
        if (sliceTitle != null && sliceValue != null) {        
        	// The returned index addresses the new slice, so that both of its fields are written
        	// to the same entry.
        	int ix = amChartData.addElement(SLICE_PATH, -1);
        	amChartData.setFieldValue(SLICE_PATH + "[" + ix + "]." + SLICE_TITLE, sliceTitle);
        	amChartData.setFieldValue(SLICE_PATH + "[" + ix + "]." + SLICE_VALUE, sliceValue);
        }
    }

	@Override
	protected Results createResults(APDataCollection chartData) throws APException, IOException {
		Document doc = chartData.getDocument();
        // Renamed before serialising so the JSON's top-level key is chartData.
        doc.getRootElement().setName("chartData");
        String message = "";
        // No slices means no data. The result then gets status DASHBOARD_NO_DATA and the localized
        // message instead of SUCCESS.
        if (!chartData.exists(SLICE_PATH)) {
                    IResourceBundle dashboardrb = ResourceBundleManager.get()
                            .getHTMLEncodedResourceBundle(ILocaleConstants.DASHBOARD_BUNDLE);
        	message = dashboardrb.getString("message.noData");
        }
		XMLOutputter xmlOutPutter = new XMLOutputter();
		JSONObject obj = null;
		try {
			obj = XML.toJSONObject(xmlOutPutter.outputString(doc));
			transformChartData(obj, chartData);
		}
		catch (JSONException jsone) {
			throw new APException(jsone);
		}
        Results res = new Results(obj);
        if(!StringUtilities.isEmpty(message)) {
        	res.setStatus(Status.DASHBOARD_NO_DATA);
        }
        else {
        	res.setStatus(Status.SUCCESS);
        }
        res.setMessage(message);

        return res;
    }
	

	/**
	 * A single titles element converts to an object and is wrapped in an array here, so titles is
	 * always a list.
	 */
	private void transformChartData(JSONObject jsonObj, APDataCollection amChartData) throws JSONException {

	     if (jsonObj.has("chartData")) {
	         JSONObject chartData = jsonObj.getJSONObject("chartData");
	         if (chartData.has("titles")) {
	             JSONObject titles = chartData.getJSONObject("titles");
	             chartData.remove("titles");
	             JSONArray titleArary = new JSONArray();
	             titleArary.put(titles);
	             chartData.put("titles",titleArary);
	         }
	          // A single slice converts to an object, not an array, and needs no sorting.
	          if (chartData.optJSONArray("dataProvider") != null) {
	              JSONArray dataProvider = chartData.getJSONArray("dataProvider");
	              int count = dataProvider.length();
	              String[] titles = new String[count];
	              Hashtable<String, JSONObject> tbl = new Hashtable<String, JSONObject>();
	              for (int i = 0; i < count; i++) {
	                  JSONObject valuePair = dataProvider.getJSONObject(i);
	                  // A title of digits converts to a number, so it is read as text. The slice's
	                  // index after the title keeps slices of the same title apart.
	                  titles[i] = valuePair.optString(SLICE_TITLE) + '\u0000' + i;
	                  tbl.put(titles[i], valuePair);
	              }
	              JSONArray jarray = new JSONArray();
	              Arrays.sort(titles);
	              for (String title:titles) {
	                  jarray.put(tbl.get(title));
	              }
	              chartData.remove("dataProvider");
	              chartData.put("dataProvider", jarray);
	          }
	     }
     }
}
