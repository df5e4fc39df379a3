<%-- The work item was created (request attributes TRANSACTION_TYPE, UPLOAD_SITUATION with the
     upload's source UPLOAD_SOURCE_*, INCLUDE_POLICY_DATA with currentPolicyData). --%>
<%@ include file="/WEB-INF/jspf/event.jspf" %>
<p><%= h(request.getAttribute("TRANSACTION_TYPE")) %></p>
<% if (Boolean.TRUE.equals(request.getAttribute("UPLOAD_SITUATION"))) { %>
<p>Uploaded from <%= h(request.getAttribute("UPLOAD_SOURCE_SYSTEM")) %> <%= h(request.getAttribute("UPLOAD_SOURCE_VERSION")) %></p>
<% } %>
<% if (Boolean.TRUE.equals(request.getAttribute("INCLUDE_POLICY_DATA"))) { writeSummary(out, request.getAttribute("currentPolicyData")); } %>
