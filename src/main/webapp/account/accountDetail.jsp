<%-- The details of an account (request attribute accountDetails), the links to edit it and to its other pages (shown
     by the account commands: locations, people, losses), its work items (the work list
     AccountItemsView) and the actions on it and on each of its work items (GetWorkItemActions, asked by the row's Actions
     button: it takes the work item's lock for the session): each action that has a url is a form that runs it, asking
     for the parameters the url leaves empty (Assign opens its page). --%>
<%@ page import="com.quatator.account.AccountDetails,com.quatator.pagebuilder.Page,com.quatator.trandef.TransactionDefinitionManager,com.quatator.webshared.URLBuilder,com.quatator.workitem.factory.WorkItemFactory,com.quatator.workitem.impl.WorkItemAction,com.quatator.workitem.model.WorkItemType" %>
<%@ include file="/WEB-INF/jspf/html.jspf" %>
<%@ include file="/WEB-INF/jspf/actionform.jspf" %>
<%
	AccountDetails account = (AccountDetails) request.getAttribute("accountDetails");
	JSPHelper helper = JSPHelper.get(request);
%>
<h1><%= h(account.getAccountName()) %></h1>
<dl class="account">
	<dt>Account number</dt><dd><%= h(account.getAccountNumber()) %></dd>
	<dt>Type</dt><dd><%= h(account.getAccountType()) %></dd>
	<dt>Address</dt><dd><%= h(account.getStreetAddress()) %><br><%= h(account.getCityStateZip()) %></dd>
	<dt><%= h(account.getTaxIdType()) %></dt><dd><%= h(account.getTaxId()) %></dd>
	<dt>Doing business as</dt><dd><%= h(account.getDba()) %></dd>
	<dt>Phone</dt><dd><%= h(account.getHomePhone()) %> <%= h(account.getWorkPhone()) %> <%= h(account.getMobilePhone()) %></dd>
	<dt>E-mail</dt><dd><%= h(account.getEmailAddress()) %></dd>
	<dt>Created</dt><dd><%= h(account.getCreatedTime().getLocalizedDateTime()) %> <%= h(account.getCreatedBy()) %></dd>
	<dt>Last updated</dt><dd><%= h(account.getLastUpdated().getLocalizedDateTime()) %> <%= h(account.getLastUpdatedBy()) %></dd>
</dl>
<p><a href="<%= h(helper.appendCSRFToken(account.getAccountEditLink())) %>">Edit</a></p>
<ul class="account-pages">
<% Page[] accountPages = TransactionDefinitionManager.getTransaction(account.getAccountTransactionId()).getAllPages();
	for (int ix = 1; ix < accountPages.length; ix++) { %>
	<li><a href="<%= h(URLBuilder.buildFrontServletURL(account.getAccountId(), accountPages[ix].getId(), "false", account.getAccountTransactionId(), "Display", false)) %>"><%= h(accountPages[ix].getTitle()) %></a></li>
<% } %>
</ul>
<div class="account-actions">
<% for (WorkItemAction action : WorkItemFactory.getWorkItemActionResolver(WorkItemType.ACCOUNT_WORK_ITEM_TYPE).getActions(helper.getSecurityProfile(), account.getAccountWorkItem())) {
	if (action.getActionUrl() != null) { %>
	<%= actionForm(action.getActionUrl(), action.getLocalizedActionTitle(), helper.getCSRFTokenName(), helper.getCSRFToken()) %>
<% } } %>
</div>
<h2>Work items</h2>
<table id="account-work-items" data-source="WorkItemAction?action=GetRows&amp;WorkListType=AccountItemsView&amp;accountId=<%= h(account.getAccountId()) %>"
	data-open="<%= h(helper.appendCSRFToken("LaunchWorkItem?action=Open")) %>" data-token-name="<%= h(helper.getCSRFTokenName()) %>" data-token="<%= h(helper.getCSRFToken()) %>"></table>
<script>
(function () {
	var table = document.getElementById('account-work-items');
	function json(url, options) {
		options = options || {};
		options.credentials = 'same-origin';
		options.headers = { Accept: 'application/json' };
		return fetch(url, options).then(function (response) { return response.json(); });
	}
	// an action form runs its action and opens the page its answer names (a new work item or account), else reloads
	function run(event) {
		event.preventDefault();
		json(event.target.getAttribute('action'), { method: 'POST', body: new URLSearchParams(new FormData(event.target)) }).then(function (answer) {
			var response = answer.response || {}, made = response[0] || {};
			var url = made.url || (response.results || {}).url || (made.newWorkItemId && table.getAttribute('data-open') + '&WORKITEMID=' + made.newWorkItemId);
			if (url) { location.href = url; } else { alert(response.message || (answer.actionResponse ? answer.actionResponse[0].outCome : JSON.stringify(answer))); location.reload(); }
		});
	}
	function actionForm(url, title, code) {
		var parts = url.split('?'), form = document.createElement('form'), button = document.createElement('button');
		form.method = 'post';
		form.setAttribute('action', parts[0]);
		new URLSearchParams(parts[1] || '').forEach(function (value, name) {
			var input = document.createElement('input');
			input.name = name;
			if (value) { input.type = 'hidden'; input.value = value; } else { input.placeholder = name; input.required = true; }
			form.appendChild(input);
		});
		var token = document.createElement('input');
		token.type = 'hidden'; token.name = table.getAttribute('data-token-name'); token.value = table.getAttribute('data-token');
		form.appendChild(token);
		button.textContent = title;
		form.appendChild(button);
		if (code !== 'Assign') { form.addEventListener('submit', run); }
		return form;
	}
	document.querySelectorAll('.account-actions form').forEach(function (form) { form.addEventListener('submit', run); });
	json(table.getAttribute('data-source')).then(function (list) {
		(list.workItem || []).forEach(function (item) {
			var row = table.insertRow(), link = document.createElement('a'), actions;
			link.href = table.getAttribute('data-open') + '&WORKITEMID=' + encodeURIComponent(item.id);
			link.textContent = 'Open';
			row.insertCell().appendChild(link);
			(item.orderedCell || []).forEach(function (c) { row.insertCell().textContent = c.value[0]; });
			actions = row.insertCell();
			actions.appendChild(document.createElement('button')).textContent = 'Actions';
			actions.firstChild.onclick = function () {
				actions.innerHTML = '';
				json('WorkItemAction?action=GetWorkItemActions&WORKITEMID=' + encodeURIComponent(item.id)).then(function (answer) {
					((answer.response.results || {}).actions || []).forEach(function (action) {
						if (action.url && action.code !== 'Open') { actions.appendChild(actionForm(action.url, action.title, action.code)); }
					});
				});
			};
		});
	});
})();
</script>
