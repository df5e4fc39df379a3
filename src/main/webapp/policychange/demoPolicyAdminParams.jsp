<%-- Loads a policy from the demo policy administration system (property of
     DemoPolicyImageRetriever) into a new work item: posts the launchPASRequest page with the policy
     number, line of business, transaction and effective date. Shows why the last try failed
     (request attribute EXCEPTION). --%>
<%@ page import="com.quatator.policyadmin.PolicyImageRetrieverException" %>
<%@ include file="/WEB-INF/jspf/html.jspf" %>
<% PolicyImageRetrieverException failure = (PolicyImageRetrieverException) request.getAttribute("EXCEPTION"); %>
<!DOCTYPE html>
<html>
<head><title>Policy change</title></head>
<body>
<h1>Policy change</h1>
<% if (failure != null) { %><p class="error"><%= h(failure.getMessage()) %> (<%= failure.getErrorCode() %>)</p><% } %>
<form method="post" action="<%= request.getContextPath() %>/FrontServlet">
	<input type="hidden" name="PAGE_NAME" value="launchPASRequest"><input type="hidden" name="METHOD" value="Display">
	<input type="hidden" name="NEW_PAS_REQUEST" value="true"><input type="hidden" name="FIRST_TIME" value="true"><%@ include file="/WEB-INF/jspf/csrf.jspf" %>
	<p><label>Policy number <input name="POLICY_NUMBER" value="<%= h(request.getParameter("POLICY_NUMBER")) %>" required></label></p>
	<p><label>Line of business <input name="LOB" value="<%= h(request.getParameter("LOB")) %>"></label></p>
	<p><label>Transaction <input name="TRANSACTION_NAME" value="<%= h(request.getParameter("TRANSACTION_NAME")) %>" required></label></p>
	<p><label>Effective date <input name="TRANSACTION_EFFECTIVE_DATE" value="<%= h(request.getParameter("TRANSACTION_EFFECTIVE_DATE")) %>"></label></p>
	<p><button type="submit">Load the policy</button></p>
</form>
</body>
</html>
