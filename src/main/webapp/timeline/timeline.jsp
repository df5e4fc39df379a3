<%-- The timeline of a work item: its events (request attribute eventData, a list) each linking to its
     details; or one event of a kind without a page of its own, with the work item's data. --%>
<%@ page import="com.quatator.timeline.EventDisplayData" %>
<%@ include file="/WEB-INF/jspf/event.jspf" %>
<% Object eventData = request.getAttribute("eventData"); %>
<% if (eventData instanceof List) { %>
<ul class="timeline">
<% for (Object item : (List<?>) eventData) { EventDisplayData event = (EventDisplayData) item; %>
	<li><a href="<%= h(JSPHelper.get(request).appendCSRFToken(request.getContextPath() + "/FrontServlet?NEXT=Timeline&METHOD=Process") + "&FIRST_TIME=false&PAGE_NAME="
			+ java.net.URLEncoder.encode(request.getParameter("PAGE_NAME"), "UTF-8") + "&TRANSACTION_NAME="
			+ java.net.URLEncoder.encode(request.getParameter("TRANSACTION_NAME"), "UTF-8") + "&WORKITEMID="
			+ java.net.URLEncoder.encode(request.getParameter("WORKITEMID"), "UTF-8") + "&AUDITID=" + event.getEventId()) %>"><%= h(event.getTitle()) %></a>
		<%= h(event.getCreateTime()) %> <%= h(event.getDescription()) %></li>
<% } %>
</ul>
<% } else { writeSummary(out, request.getAttribute("policyData") != null ? request.getAttribute("policyData") : request.getAttribute("currentPolicyData")); } %>
