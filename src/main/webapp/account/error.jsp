<%-- The error of an account command (request attributes ERROR_REPORT and ERROR_STRING). --%>
<%@ page import="com.quatator.shared.ExceptionReport" %>
<%@ include file="/WEB-INF/jspf/html.jspf" %>
<% ExceptionReport report = (ExceptionReport) request.getAttribute("ERROR_REPORT"); %>
<div class="error">
<% if (report != null) { %><p><%= h(report.getHighLevelMessage()) %></p><% } %>
<% if (request.getAttribute("ERROR_STRING") != null) { %><p><%= h(request.getAttribute("ERROR_STRING")) %></p><% } %>
</div>
