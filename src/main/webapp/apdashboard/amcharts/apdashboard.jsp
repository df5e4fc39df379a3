<%-- The dashboard: the reports the user may run (top level reports of the report tables), each run
     by ReportServlet, which answers with the report's results. --%>
<%@ page import="com.quatator.dashboard.reporting.model.Report,com.quatator.dashboard.reporting.provider.ReportDataProvider" %>
<%@ include file="/WEB-INF/jspf/html.jspf" %>
<h1>Reports</h1>
<ul class="reports">
<% for (Report report : new ReportDataProvider().getTopLevelReports(JSPHelper.get(request).getSecurityProfile())) { %>
	<li><a href="<%= h("ReportServlet?report_id=" + report.getId()) %>"><%= h(report.getName()) %></a> <%= h(report.getDescription()) %></li>
<% } %>
</ul>
