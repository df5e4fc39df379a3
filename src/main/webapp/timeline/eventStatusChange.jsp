<%-- The status of the work item changed (request attributes PREVIOUS_STATUS, CURRENT_STATUS), with
     its data (policyData, else currentPolicyData). --%>
<%@ include file="/WEB-INF/jspf/event.jspf" %>
<p>Status: <%= h(request.getAttribute("PREVIOUS_STATUS")) %> &rarr; <%= h(request.getAttribute("CURRENT_STATUS")) %></p>
<% writeSummary(out, request.getAttribute("policyData") != null ? request.getAttribute("policyData") : request.getAttribute("currentPolicyData")); %>
