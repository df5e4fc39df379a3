<%-- The error page: the report (request attribute ERROR_REPORT) or the message (ERROR_STRING) and a
     link (URL_LINK, relative to the application) to go on from. Details of an unexpected failure
     (status 500) are not shown. --%>
<%@ page import="com.quatator.shared.ExceptionReport" %>
<%@ include file="/WEB-INF/jspf/html.jspf" %>
<%
	ExceptionReport report = (ExceptionReport) request.getAttribute("ERROR_REPORT");
	String detail = report != null ? report.getDetailedMessage() : (String) request.getAttribute("ERROR_STRING");
	String link = (String) request.getAttribute("URL_LINK");
%>
<h1>Error</h1>
<p class="error"><%= h(report != null ? report.getHighLevelMessage() : "The request could not be completed.") %></p>
<% if (detail != null && !detail.isEmpty() && response.getStatus() != HttpServletResponse.SC_INTERNAL_SERVER_ERROR) { %>
<p class="detail"><%= h(detail) %></p>
<% } %>
<% if (link != null) { %>
<p><a href="<%= h(request.getContextPath() + (link.startsWith("/") ? "" : "/") + link) %>">Continue</a></p>
<% } %>
