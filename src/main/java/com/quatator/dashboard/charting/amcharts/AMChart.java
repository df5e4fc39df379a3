/*
 * Builds line or column chart data in two stages. In the first, addResultToChart turns each row
 * into XML under the root. It keeps a series element with one labelled value per category xid, and
 * a graphs element with one graph per gid and title, holding a value per xid. In the second,
 * createResults pivots this into a dataProvider JSON array with one object per category. It clones
 * the graphSetting template into one graphs entry per title and removes the working elements. It
 * then converts the rest of the document to JSON, and wraps objects that must be lists in arrays.
 */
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
import com.quatator.utils.AppProperties;
import com.quatator.utils.text.StringUtilities;
import com.quatator.workitem.model.IWorkItemStatus;
import com.quatator.xpath.QualifiedName;
import com.quatator.xpath.XPathExpression;
import com.quatator.xpath.XPathVariables;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class AMChart extends AbstractChart {

    /**
     * Bullet shapes handed out in turn, one per graph whose template has a bullet element.
     */
    private static final String[] BULLETS = { "round", "square", "triangleUp", "triangleDown", "triangleLeft", "triangleRight", "bubble", "diamond" };

    private static List<String> getLineColors() {

        return AppProperties.getAppProperties().getPropertyAsTokens("dashboard.linechart.colors",
          "#FF6600;#FCD202;#B0DE09;#0D8ECF;#2A0CD0;#CD0D74;#CC0000;#00CC00;#0000CC;#DDDDDD;#999999;#333333;#990000",
          true);
    }

    /**
     * Read once, when the class is initialised.
     */
    private static final List<String> LINE_COLORS = getLineColors();

    public AMChart(Id id, String type, String settingsFile, String chartPath, String outputFormat) {
        super(id, type, settingsFile, chartPath, outputFormat);
    }

    @Override
	protected Results createResults(APDataCollection amChartData)
			throws APException, IOException {
		
		try {
	        // Each distinct series label becomes one dataProvider row, in order of first
	        // appearance.
	        int series = amChartData.getCount("series.value");
	        Document doc = amChartData.getDocument();
	        JSONArray jarray = new JSONArray();
	        Hashtable<String, String> titleValueFields = new Hashtable<String, String>();
	        for (int i = 0; i < series; i++) {

	            final JSONObject obj = new JSONObject();
	            final String value = amChartData.getAttributeText("series.value", i, "xid");
	            obj.put("value", value);
	            final XPathVariables xid = new XPathVariables();
	            xid.put(new QualifiedName("xid"), value);
	            // Collects this category's point from every graph, keyed by gid. A graph with no
	            // point for the category adds no key. For example, series "Jan" with graph A at 5
	            // and no point in graph B gives {"value":"Jan","A":"5"}.
	            final XPathExpression<Element> valueExp = XPathExpression.get(".//graph/value[@xid=$xid]");
	            final List<Element> nodes = valueExp.evaluate(doc, xid);
	            for (Element node : nodes) {
	            	String title = node.getParentElement().getAttributeValue("title");
	            	String gid = node.getParentElement().getAttributeValue("gid");
	                obj.put(gid, node.getTextTrim());
	                // Maps each title to its gid. If two gids share a title, the later gid wins
	                // and only one graph setting is built for that title.
	                titleValueFields.put(title, gid);
	            }
	            jarray.put(obj);
	        }
	        Element root = doc.getRootElement();
	        String message = "";
	        // Empty when no row supplied a series, a gid and a value together. Then no graph
	        // settings are built and the result reports no data.
	        if (titleValueFields.size() == 0) {
                IResourceBundle dashboardrb = ResourceBundleManager.get()
                        .getHTMLEncodedResourceBundle(ILocaleConstants.DASHBOARD_BUNDLE);
	        	message = dashboardrb.getString("message.noData");
	        }
	        else {
	        	buildGraphSettings(titleValueFields, root);
	        }
	        // removeChild removes only the first child of each name. The "graphs" data holder was
	        // added while rows were read, so it comes before the "graphs" settings appended by
	        // buildGraphSettings. Only the holder goes; the settings stay.
	        root.removeChild("graphSetting");
	        root.removeChild("series");
	        root.removeChild("graphs");
	        root.setName("chartData");
	        
	        XMLOutputter xmlOutPutter = new XMLOutputter();
	        // XML.toJSONObject makes repeated sibling elements an array but a single element a
	        // plain object, which transformChartData corrects.
	        JSONObject objSettings = XML.toJSONObject(xmlOutPutter.outputString(doc));
	        JSONObject chartData = objSettings.getJSONObject("chartData");
	        // Added after the conversion, so dataProvider is always a real JSON array.
	        chartData.put("dataProvider", jarray); 
	        transformChartData(chartData, amChartData);
	
	        Results res = new Results(objSettings);
	        if(!StringUtilities.isEmpty(message)) {
	        	res.setStatus(Status.DASHBOARD_NO_DATA);
	        }
	        else {
	        	res.setStatus(Status.SUCCESS);
	        }
	        res.setMessage(message);
	        
	        return res;
		}
		catch (JSONException jsone) {
			throw new APException(jsone);
		}
	}

	/**
	 * Wraps elements that the conversion turned into single objects in one-element arrays, so the
	 * chart always receives lists.
	 */
	private void transformChartData(JSONObject chartData,
			APDataCollection amChartData) throws JSONException {

		if (chartData.has("valueAxes")) {
			JSONObject valueAxes = chartData.getJSONObject("valueAxes");
			chartData.remove("valueAxes");
			JSONArray valueAxArary = new JSONArray();
			valueAxArary.put(valueAxes);
			chartData.put("valueAxes",valueAxArary);
		}
		
		// only one graphs
		int graphCount = amChartData.getCount("graphs");
		// Exactly one graphs element converts to an object; two or more already form an array.
		if (graphCount == 1) {
			JSONObject graphs = chartData.getJSONObject("graphs");
			chartData.remove("graphs");
			JSONArray jarray = new JSONArray();
			jarray.put(graphs);
			chartData.put("graphs",jarray);
		}
		if (chartData.has("titles")) {
			JSONObject titles = chartData.getJSONObject("titles");
			chartData.remove("titles");
			JSONArray titleArary = new JSONArray();
			titleArary.put(titles);
			chartData.put("titles",titleArary);
		}
	}

	/**
	 * For each title, clones the graphSetting template as a "graphs" element. It sets the title
	 * and sets valueField to the gid, which is the key used in the dataProvider rows. Colors and
	 * bullets are cycled across the graphs, and their counters advance only where the template has
	 * that element. The default list holds 13 colors, so the 14th graph gets the first color
	 * again. With 8 bullets, the 9th graph is "round" again.
	 */
	private void buildGraphSettings(Hashtable<String, String> titleValueFields, Element root) {
		
        // Expects a graphSetting child on the root whenever data was found; each graph is a clone
        // of it.
        Element graphs = root.getChild("graphSetting");
        int lineColorCount = 0;
        int bulletCount = 0;
        String[] keys = titleValueFields.keySet().toArray(new String[0]);
        // Titles are sorted so the graph order and the colors and bullets given out do not depend
        // on Hashtable order.
        Arrays.sort(keys);
        for (String key : keys) {
        
            String gid = titleValueFields.get(key);
            Element graphSetting = graphs.clone();
            graphSetting.setName("graphs");
            Element title = graphSetting.getChild("title");
            if (null == title) {
            	title= new Element("title");
            	graphSetting.addContent(title);
            }
            title.setText(key);
            
            Element value = graphSetting.getChild("valueField");
            if (null == value) {
            	value= new Element("valueField");
            	graphSetting.addContent(value);
            }
            value.setText(gid);
            
            Element lineColor = graphSetting.getChild("lineColor");
            if (null != lineColor) {
            	if (lineColorCount == LINE_COLORS.size()) {
            		lineColorCount = 0;
            	}
            	lineColor.setText(LINE_COLORS.get(lineColorCount));
            	lineColorCount++;
            }
            Element bullet = graphSetting.getChild("bullet");
            if (null != bullet) {
            	if (bulletCount == BULLETS.length) {
            		bulletCount = 0;
            	}
            	bullet.setText(BULLETS[bulletCount]);
            	bulletCount++;
            }
            root.addContent(graphSetting);
        }
    }

    @Override
    protected APDataCollection createEmptyAPDataCollection() {
        // The root is named "chart" while rows are added; createResults renames it to chartData.
        return APDOMFactory.createDataCollection("chart");
    }

    @Override
    protected void addResultToChart(final Report report,
                                    final ResultSet rs,
                                    APDataCollection amChartData,
                                    final ISecurityProfile securityProfile,
                                    final Map<String, ReportParameterValue> parameterValues) throws APException, SQLException {

        Object series = null;
        Object gid = null;
        Object value = null;
        // Picks the gid, value and series columns from the row. If several columns carry the same
        // flag, the last one wins.
        for (ReportResultProperty result : report.getResults()) {
            final Object resultValue = result.normalizeValue(rs);
            if (result.isGid()) {
                gid = resultValue;
            }
            else if (result.isValue()) {
                value = resultValue;
            }
            else if (result.isSeries()) {
                series = resultValue;
            }
        }
        // A row without a series is ignored. A row with a series but no gid or value still adds
        // the category label, so the category appears with no points.
        if (series != null) {
            addLabelElement(amChartData, series.toString());
            if (gid != null && value != null) {
                String gidKey = gid.toString(); // Chart's gid attribute
                String gidValue = gidKey; // Chart's title attribute
                // For LOBCode and IWorkItemStatus, the gid attribute gets a code and the title
                // gets a display text. Any other type uses its toString for both.
                if (gid instanceof LOBCode) {
                    LOBCode lob = (LOBCode) gid;
                    gidKey = lob.getCode();
                    gidValue = lob.getDescription();
                }
                else if (gid instanceof IWorkItemStatus) {
                	IWorkItemStatus status = (IWorkItemStatus) gid;
                    gidKey = status.getMnemomic();
                    gidValue = status.getAfterChangeStatusTitle();
                }
                final Element root = amChartData.getDocument().getRootElement();
                // Reuses the graph with the same gid and title, so each graph gathers its points.
                // A second row for the same graph and series replaces the earlier value text.
                final Element graph = findOrAddChild(findOrAddChild(root, "graphs", new String[0][]), "graph",
                        new String[][] { { "gid", String.valueOf(gidKey) }, { "title", String.valueOf(gidValue) } });
                findOrAddChild(graph, "value", new String[][] { { "xid", series.toString() } }).setText(value.toString());
            }
        }
    }

    /**
     * Labels are keyed by xid, so a series repeated across rows keeps a single label.
     */
    private void addLabelElement(APDataCollection amChartData, String series) {
        final Element root = amChartData.getDocument().getRootElement();
        final Element seriesElement = findOrAddChild(root, "series", new String[0][]);
        final Element label = findOrAddChild(seriesElement, "value", new String[][] { { "xid", series } });
        label.setText(series);
    }

    /**
     * Returns the first child of that name whose attributes equal every given pair; with no pairs,
     * any child of that name matches. Otherwise it appends a new child with those attributes and
     * returns it.
     */
    private static Element findOrAddChild(Element parent, String name, String[][] attributes) {
        for (Element child : parent.getChildren(name)) {
            boolean matches = true;
            for (String[] attribute : attributes) {
                matches = matches && attribute[1].equals(child.getAttributeValue(attribute[0]));
            }
            if (matches) {
                return child;
            }
        }
        Element child = new Element(name);
        for (String[] attribute : attributes) {
            child.setAttribute(attribute[0], attribute[1]);
        }
        parent.addContent(child);
        return child;
    }
}
