/*
 * Drives ReportServlet through a signed-in browser against the web application. Each test inserts
 * report, chart, result-column and parameter rows, requests the report and reads the chart JSON
 * under response. Expected numbers are counted live with inProgress rather than fixed, so they
 * hold whatever work items exist. The status field inside response is separate from the HTTP
 * status. Each test uses report ids of its own (101 to 110), so no two tests insert the same
 * report.
 */
package com.quatator.dashboard.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatator.WebAppTestSupport;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The dashboard: ReportServlet runs a report of the report tables and answers with its chart data.
 * Report 1 (work items by status, a pie) ships with the schema; the tests add reports of their own.
 */
public class ReportServletTest {

	/**
	 * Set once in start and shared by all tests, so every request runs as the same signed-in user.
	 */
	private static WebAppTestSupport app;
	private static WebAppTestSupport.Browser browser;

	@BeforeClass
	public static void start() throws Exception {
		app = WebAppTestSupport.get();
		// The user is given canRunTeamReports, the permission that reportNeedsItsPermission relies
		// on for report 103.
		app.createUser("reportAgent", "report-Pw1", "canRunTeamReports");
		browser = app.browser();
		browser.signIn("reportAgent", "report-Pw1");
		// Displaying the sample transaction's first page must redirect to a location naming a
		// WORKITEMID; the reports below count work items, and the column test expects one with lob
		// SAMPLE.
		WebAppTestSupport.Reply reply = browser.get("/FrontServlet?TRANSACTION_NAME=sample&PAGE_NAME=applicant&METHOD=Display&FIRST_TIME=true");
		assertTrue(reply.toString(), String.valueOf(reply.location).contains("WORKITEMID="));
	}

	/** Adds a report over the SQL with the given chart (chart id = report id) and result columns. */
	private static void addReport(int id, String sql, String chartType, String permission, String settings, String... results) throws Exception {
		// The chart row reuses the report id as its chart id and names its settings file after the
		// chart type, such as column.xml; the tests that pass a null permission still run their
		// report.
		app.execute("INSERT INTO report_sql (sql_id, report_sql) VALUES (?, ?)", id, sql);
		app.execute("INSERT INTO chart (chart_id, chart_type, settings_file) VALUES (?, ?, ?)", id, chartType, chartType + ".xml");
		app.execute("INSERT INTO report (report_id, sql_id, default_chart_id, report_name, permission, more_chart_settings) VALUES (?, ?, ?, ?, ?, ?)",
				id, id, id, "Report " + id, permission, settings);
		// Each result spec is a type and a role split on one space, numbered from 1. For example,
		// "status gid" becomes result_type status with is_gid 1 and is_series and is_value 0; a
		// role other than series, gid or value sets no flag.
		for (int ix = 0; ix < results.length; ix++) {
			String[] result = results[ix].split(" ");
			app.execute("INSERT INTO report_results (report_id, result_num, result_type, is_series, is_gid, is_value) VALUES (?, ?, ?, ?, ?, ?)",
					id, ix + 1, result[0], "series".equals(result[1]) ? 1 : 0, "gid".equals(result[1]) ? 1 : 0, "value".equals(result[1]) ? 1 : 0);
		}
	}

	private static JSONObject run(int reportId) throws Exception {
		// Asserts HTTP 200 before parsing, so it cannot be used for a request the servlet refuses,
		// such as report 104.
		WebAppTestSupport.Reply reply = browser.get("/ReportServlet?report_id=" + reportId);
		assertEquals(reply.toString(), 200, reply.status);
		return new JSONObject(reply.body).getJSONObject("response");
	}

	private static int inProgress() throws Exception {
		try (Connection connection = app.connect();
				ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM work_item WHERE status = 1")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void shippedReportCountsWorkItemsByStatus() throws Exception {
		JSONObject response = run(1);
		assertEquals(0, response.getInt("status"));
		JSONObject chart = response.getJSONObject("results").getJSONObject("chartData");
		assertEquals("Work items by status", chart.getJSONArray("titles").getJSONObject(0).getString("text"));
		// one slice a status, titled as the status reads after the change
		Object slices = chart.get("dataProvider");
		// dataProvider may come as a single object rather than an array, so it is wrapped to be
		// looped the same way in both cases.
		JSONArray all = slices instanceof JSONArray ? (JSONArray) slices : new JSONArray().put(slices);
		int found = 0;
		for (int ix = 0; ix < all.length(); ix++) {
			found += "In progress".equals(all.getJSONObject(ix).getString("title")) ? all.getJSONObject(ix).getInt("value") : 0;
		}
		assertEquals(inProgress(), found);
	}

	@Test
	public void columnChartHasOneEntryPerSeriesAndOneGraphPerTitle() throws Exception {
		// lob is the series, so each dataProvider entry carries a lob as its value and one field
		// per status, named by the status title in capitals without spaces: In progress becomes
		// INPROGRESS.
		addReport(101, "SELECT lob, status, COUNT(*) FROM work_item GROUP BY lob, status", "column", null,
				"<settings><graphSetting><type>column</type><lineColor/></graphSetting></settings>",
				"string series", "status gid", "numeric value");
		JSONObject chart = run(101).getJSONObject("results").getJSONObject("chartData");
		JSONObject entry = chart.getJSONArray("dataProvider").getJSONObject(0);
		assertEquals("SAMPLE", entry.getString("value"));
		assertEquals(String.valueOf(inProgress()), entry.getString("INPROGRESS"));
		JSONArray graphs = chart.getJSONArray("graphs");
		// A graph is made for each status title, and the empty lineColor element in the settings
		// comes back as #FF6600.
		assertEquals(1, graphs.length());
		assertEquals("In progress", graphs.getJSONObject(0).getString("title"));
		assertEquals("INPROGRESS", graphs.getJSONObject(0).getString("valueField"));
		assertEquals("column", graphs.getJSONObject(0).getString("type"));
		assertEquals("#FF6600", graphs.getJSONObject(0).getString("lineColor"));
	}

	@Test
	public void columnChartTakesASeriesWithAnApostrophe() throws Exception {
		// The doubled quote in the SQL literal yields the series value O'Brien, which must come
		// through as the entry's value without breaking the INPROGRESS field.
		addReport(107, "SELECT 'O''Brien', status, COUNT(*) FROM work_item GROUP BY status", "column", null,
				"<settings><graphSetting><type>column</type></graphSetting></settings>",
				"string series", "status gid", "numeric value");
		JSONObject chart = run(107).getJSONObject("results").getJSONObject("chartData");
		JSONObject entry = chart.getJSONArray("dataProvider").getJSONObject(0);
		assertEquals("O'Brien", entry.getString("value"));
		assertEquals(String.valueOf(inProgress()), entry.getString("INPROGRESS"));
	}

	@Test
	public void pieChartLeavesOutARowWithoutAValue() throws Exception {
		// The extra row carries status 1 with a NULL count; the In progress total still matching
		// inProgress shows that the row is dropped rather than added in or failing the chart.
		addReport(108, "SELECT status, COUNT(*) FROM work_item GROUP BY status UNION ALL SELECT 1, NULL", "pie", null,
				"<settings><titles><text>Nulls</text></titles></settings>", "status gid", "numeric value");
		JSONObject response = run(108);
		assertEquals(response.toString(), 0, response.getInt("status"));
		Object slices = response.getJSONObject("results").getJSONObject("chartData").get("dataProvider");
		JSONArray all = slices instanceof JSONArray ? (JSONArray) slices : new JSONArray().put(slices);
		int found = 0;
		for (int ix = 0; ix < all.length(); ix++) {
			found += "In progress".equals(all.getJSONObject(ix).getString("title")) ? all.getJSONObject(ix).getInt("value") : 0;
		}
		assertEquals(all.toString(), inProgress(), found);
	}

	@Test
	public void pieChartSortsItsSlicesByTitle() throws Exception {
		// The rows come as Beta, Alpha, Alpha; the slices must come sorted Alpha, Alpha, Beta,
		// with the two Alpha rows kept apart, and their values 1 and 3 sum to 4 in either order.
		addReport(109, "SELECT 'Beta', 2 UNION ALL SELECT 'Alpha', 1 UNION ALL SELECT 'Alpha', 3", "pie", null,
				"<settings><titles><text>Sorted</text></titles></settings>", "string gid", "numeric value");
		JSONArray slices = run(109).getJSONObject("results").getJSONObject("chartData").getJSONArray("dataProvider");
		assertEquals(slices.toString(), "Alpha Alpha Beta", slices.getJSONObject(0).getString("title") + " "
				+ slices.getJSONObject(1).getString("title") + " " + slices.getJSONObject(2).getString("title"));
		assertEquals(slices.toString(), 4, slices.getJSONObject(0).getInt("value") + slices.getJSONObject(1).getInt("value"));
	}

	@Test
	public void stringParameterWithAnApostropheIsBound() throws Exception {
		// The ${name} placeholder sits inside quotes in both the SQL and the title; the request's
		// O%27Brien decodes to O'Brien, and status 0 shows that the apostrophe did not break the
		// query.
		addReport(110, "SELECT status, COUNT(*) FROM work_item WHERE COALESCE(entity_name, '') <> '${name}' GROUP BY status", "pie", null,
				"<settings><titles><text>All but ${name}</text></titles></settings>", "status gid", "numeric value");
		// This ${...} style parameter is numbered 0, while the ? placeholders of report 105 are
		// numbered 1 and 2.
		app.execute("INSERT INTO report_params (report_id, param_num, param_name, param_type) VALUES (110, 0, 'name', 'string')");
		JSONObject response = new JSONObject(browser.get("/ReportServlet?report_id=110&name=O%27Brien").body).getJSONObject("response");
		assertEquals(response.toString(), 0, response.getInt("status"));
		JSONObject chart = response.getJSONObject("results").getJSONObject("chartData");
		assertEquals("All but O'Brien", chart.getJSONArray("titles").getJSONObject(0).getString("text"));
		// no work item is named O'Brien, so every one is counted, as in the shipped report
		assertEquals(run(1).getJSONObject("results").getJSONObject("chartData").get("dataProvider").toString(),
				chart.get("dataProvider").toString());
	}

	@Test
	public void reportWithoutRowsSaysSo() throws Exception {
		addReport(102, "SELECT status, COUNT(*) FROM work_item WHERE status < 0 GROUP BY status", "pie", null,
				"<settings><titles><text>None</text></titles></settings>", "status gid", "numeric value");
		JSONObject response = run(102);
		// 12 is the status for a report whose query returns no row, and it comes with a non-empty
		// message.
		assertEquals(12, response.getInt("status"));
		assertTrue(response.toString(), !response.getString("message").isEmpty());
	}

	@Test
	public void reportNeedsItsPermission() throws Exception {
		addReport(103, "SELECT status, COUNT(*) FROM work_item GROUP BY status", "pie", "canRunTeamReports", null, "status gid", "numeric value");
		addReport(104, "SELECT status, COUNT(*) FROM work_item GROUP BY status", "pie", "canRunAllReports", null, "status gid", "numeric value");
		// The permission that report 104 needs is created with the next free id, but the signed-in
		// user never gets it, so 104 is refused with HTTP 403 while 103 runs.
		app.execute("INSERT INTO security_permission (permission_id, name) SELECT MAX(permission_id) + 1, 'canRunAllReports' FROM security_permission");
		assertEquals(0, run(103).getInt("status"));
		assertEquals(403, browser.get("/ReportServlet?report_id=104").status);
		// the dashboard lists the chart reports the user may run
		WebAppTestSupport.Reply dashboard = browser.get("/DisplayReports");
		assertTrue(dashboard.toString(), dashboard.body.contains("Work items by status") && dashboard.body.contains("Report 103")
				&& !dashboard.body.contains("Report 104"));
	}

	@Test
	public void dateParametersComeFromTheRequestOrSpanThisYear() throws Exception {
		addReport(105, "SELECT status, COUNT(*) FROM work_item WHERE creation_time BETWEEN ? AND ? GROUP BY status", "pie", null,
				"<settings><titles><text>${start_date} - ${end_date}</text></titles></settings>", "status gid", "numeric value");
		// The two date parameters fill the two ? placeholders in order; when the request has none,
		// they span the current year, written month-day-year as the title shows.
		app.execute("INSERT INTO report_params (report_id, param_num, param_name, param_type) VALUES (105, 1, 'start_date', 'date'), (105, 2, 'end_date', 'date')");
		String year = String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR));
		JSONObject response = run(105);
		assertEquals(0, response.getInt("status"));
		assertEquals("01-01-" + year + " - 12-31-" + year,
				response.getJSONObject("results").getJSONObject("chartData").getJSONArray("titles").getJSONObject(0).getString("text"));

		response = new JSONObject(browser.get("/ReportServlet?report_id=105&start_date=01-01-2000&end_date=12-31-2000").body).getJSONObject("response");
		// The year 2000 range yields 12, the status of a report with no rows, while the title
		// still shows the requested dates.
		assertEquals(12, response.getInt("status"));
		assertEquals("01-01-2000 - 12-31-2000", response.getJSONObject("results").getJSONObject("chartData").getJSONArray("titles")
				.getJSONObject(0).getString("text"));

		response = new JSONObject(browser.get("/ReportServlet?report_id=105&start_date=someday").body).getJSONObject("response");
		// A start date that does not parse gives status 11.
		assertEquals(11, response.getInt("status"));
	}

	@Test
	public void listReportOfAChartSliceAnswersTheSliceRows() throws Exception {
		// a drill-down list report over work list 1 (workLists.xml); the slice's status comes as its drill-down parameter
		app.execute("INSERT INTO report_sql (sql_id, report_sql) VALUES (106, ?)", "select work_item.work_item_id, work_item.entity_name,"
				+ " work_item.status from work_item work_item where work_item.status = ${status}");
		// The listing engine class and default_list_id 1 give a list answer instead of a chart
		// (default_chart_id 0); is_drill_down is set on both the report and its status parameter.
		app.execute("INSERT INTO report (report_id, sql_id, is_drill_down, default_chart_id, default_list_id, report_name, rpt_engine_class_name)"
				+ " VALUES (106, 106, 1, 0, 1, 'Work items of a status', 'com.quatator.dashboard.listing.ListingReportEngine')");
		app.execute("INSERT INTO report_params (report_id, param_num, param_name, param_type, is_drill_down) VALUES (106, 0, 'status', 'numeric', 1)");
		WebAppTestSupport.Reply reply = browser.get("/ReportServlet?report_id=106&status=1");
		assertEquals(reply.toString(), 200, reply.status);
		JSONObject response = new JSONObject(reply.body).getJSONObject("response");
		assertEquals(response.toString(), 0, response.getInt("status"));
		// Here results is a JSON string, not an object, so it is parsed a second time.
		JSONObject list = new JSONObject(response.getString("results"));
		assertEquals(inProgress(), list.getInt("numResults"));
		JSONArray rows = list.getJSONArray("workItem");
		assertEquals(inProgress(), rows.length());
		for (int ix = 0; ix < rows.length(); ix++) {
			// The query returns status as a number, but each row's status column holds the display
			// text as the first entry of an array.
			assertEquals("In progress", rows.getJSONObject(ix).getJSONArray("status").getString(0));
		}
	}
}
