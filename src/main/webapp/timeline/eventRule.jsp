<%-- The rules that fired (request attribute rule_event_data, a list of RuleEventData). --%>
<%@ page import="com.quatator.audit.core.events.RuleEventData" %>
<%@ include file="/WEB-INF/jspf/event.jspf" %>
<ul class="rules">
<% for (Object item : (List<?>) request.getAttribute("rule_event_data")) { RuleEventData rule = (RuleEventData) item; %>
	<li class="<%= h(rule.getSeverity()) %>"><%= h(rule.getPageId()) %>: <%= h(rule.getMessage()) %> (<%= h(rule.getRuleName()) %>)</li>
<% } %>
</ul>
