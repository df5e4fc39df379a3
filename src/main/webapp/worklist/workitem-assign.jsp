<%-- Assigns the work item (request attribute WORKITEMID) to another user: posts the DoAssign
     action with the assignee's login id; the answer's failure reason is shown, a success leads back
     to the work list. --%>
<%@ include file="/WEB-INF/jspf/html.jspf" %>
<form id="assign" method="post" action="<%= request.getContextPath() %>/WorkItemAction">
	<input type="hidden" name="action" value="DoAssign">
	<input type="hidden" name="WORKITEMID" value="<%= h(request.getAttribute("WORKITEMID")) %>">
	<%@ include file="/WEB-INF/jspf/csrf.jspf" %>
	<label>Assign to (user id) <input name="assignee" required></label>
	<button type="submit">Assign</button>
</form>
<p id="assign-outcome"></p>
<script>
document.getElementById('assign').addEventListener('submit', function (event) {
	var form = event.target;
	event.preventDefault();
	// form.action would be the field named "action"
	fetch(form.getAttribute('action'), { method: 'POST', credentials: 'same-origin', body: new URLSearchParams(new FormData(form)) })
		.then(function (response) { return response.json(); })
		.then(function (answer) {
			var outcome = answer.actionResponse[0];
			if (outcome.outCome === 'success') {
				window.location = '<%= request.getContextPath() %>/DisplayWorkInProgress';
			} else {
				document.getElementById('assign-outcome').textContent = outcome.reason;
			}
		});
});
</script>
