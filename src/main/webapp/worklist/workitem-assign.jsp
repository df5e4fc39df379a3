<%-- Assigns the work item (request attribute WORKITEMID) to another user: posts the DoAssign
     action with the assignee's login id. --%>
<%@ include file="/WEB-INF/jspf/html.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/WorkItemAction">
	<input type="hidden" name="action" value="DoAssign">
	<input type="hidden" name="WORKITEMID" value="<%= h(request.getAttribute("WORKITEMID")) %>">
	<%@ include file="/WEB-INF/jspf/csrf.jspf" %>
	<label>Assign to (user id) <input name="assignee" required></label>
	<button type="submit">Assign</button>
</form>
