<%-- The data changed on a page: the work item's data, with the values before the event (request attribute policyData,
     else currentPolicyData). --%>
<%@ include file="/WEB-INF/jspf/event.jspf" %>
<% writeSummary(out, request.getAttribute("policyData") != null ? request.getAttribute("policyData") : request.getAttribute("currentPolicyData")); %>
