<%-- Work in progress: links to start a new work item (request attribute urlLinks, else the user's
     transactions) and the work list, whose rows the page loads from WorkItemAction (GetRows, answered
     by /worklist/worklistResponse.jsp); each row opens its work item through LaunchWorkItem. --%>
<%@ page import="java.util.Map" %>
<%@ include file="/WEB-INF/jspf/html.jspf" %>
<%
	JSPHelper helper = JSPHelper.get(request);
	@SuppressWarnings("unchecked")
	Map<String, String> links = (Map<String, String>) request.getAttribute("urlLinks");
	if (links == null) {
		links = helper.getNewWorkItemLinks(false);
	}
	String workListType = request.getParameter("WorkListType") != null ? request.getParameter("WorkListType") : "WorkItemsView";
	// the accounts list is served by the account commands (AccountWorkItemCommand) and opens an account's details
	boolean accounts = com.quatator.workitem.model.IWorkListConstants.ACCOUNTS_WORK_LIST_TYPE.equals(workListType);
%>
<h1>Work in progress</h1>
<h2>New work item</h2>
<ul class="new-work-items">
<% for (Map.Entry<String, String> link : links.entrySet()) { %>
	<li><a href="<%= h(link.getValue()) %>"><%= h(link.getKey()) %></a></li>
<% } %>
</ul>
<h2>Work items</h2>
<table id="worklist" data-source="<%= accounts ? "Account" : "" %>WorkItemAction?action=GetRows&amp;WorkListType=<%= h(java.net.URLEncoder.encode(workListType, "UTF-8")) %>"
	data-open="<%= h(accounts ? "DisplayWorkInProgress?action=Open&WorkListType=AccountItemsView" : helper.appendCSRFToken("LaunchWorkItem?action=Open")) %>"></table>
<script>
(function () {
	var table = document.getElementById('worklist');
	function cell(row, tag, text) { var c = document.createElement(tag); c.textContent = text; row.appendChild(c); return c; }
	fetch(table.getAttribute('data-source'), { credentials: 'same-origin', headers: { Accept: 'application/json' } })
		.then(function (response) { return response.json(); })
		.then(function (list) {
			(list.workItem || []).forEach(function (item, index) {
				var cells = item.orderedCell || [];
				if (index === 0) {
					var head = table.insertRow();
					cell(head, 'th', '');
					cells.forEach(function (c) { cell(head, 'th', c.name[0]); });
				}
				var row = table.insertRow(), link = document.createElement('a');
				link.href = table.getAttribute('data-open') + '&WORKITEMID=' + encodeURIComponent(item.id);
				link.textContent = 'Open';
				row.insertCell().appendChild(link);
				cells.forEach(function (c) { cell(row, 'td', c.value[0]); });
			});
		});
})();
</script>
