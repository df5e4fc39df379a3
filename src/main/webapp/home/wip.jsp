<%-- Work in progress: links to start a new work item (request attribute urlLinks, else the user's
     transactions) and the work list, whose rows the page loads from WorkItemAction (GetRows, answered
     by /worklist/worklistResponse.jsp): a page of rows at a time (pageSize, offSet), sorted by the
     column whose title is chosen (columnNumber, sortOrder), filtered (WorkListFilter) by a text in a
     column; a filter may be saved under a name and applied again (AddSavedFilter,
     GetSavedFilterList, GetSavedFilterXML). The columns and the list's id come from GetWIPMetaData
     (asked in the context of the first row that allows it). The requests go one at a time: each work item
     command cleans the session (its values and record locks). A row's Actions button shows the links of its
     actions (GetWorkItemActions, /worklist/workitem-actions.jsp; it takes the work item's lock for the
     session, so it is asked only for the row the user chooses), an action whose url leaves a parameter empty
     as a form asking for it: Open and Assign lead to their pages, the others run and their answer is shown
     (a new work item that Copy or Claim made is opened). --%>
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
<form id="worklist-filter">
	<label>Filter <select name="column"></select></label> <label>contains <input name="text"></label>
	<button type="submit">Filter</button>
	<label>Save filter as <input name="filterName"></label> <button type="button" name="save">Save</button>
	<label>Saved filters <select name="saved"></select></label> <button type="button" name="apply">Apply</button>
</form>
<p id="worklist-message"></p>
<table id="worklist" data-action="<%= h(helper.appendCSRFToken((accounts ? "Account" : "") + "WorkItemAction?WorkListType=" + java.net.URLEncoder.encode(workListType, "UTF-8"))) %>"
	data-open="<%= h(helper.appendCSRFToken("LaunchWorkItem?action=Open")) %>"></table>
<p class="pager"><button type="button" id="worklist-previous">Previous</button> <span id="worklist-range"></span> <button type="button" id="worklist-next">Next</button></p>
<script>
(function () {
	var table = document.getElementById('worklist'), form = document.getElementById('worklist-filter');
	var message = document.getElementById('worklist-message'), range = document.getElementById('worklist-range');
	var state = { pageSize: 10, offSet: 0, columnNumber: null, sortOrder: 'asc', filter: null, meta: null, total: 0 };
	function url(action, parameters) {
		var u = table.getAttribute('data-action') + '&action=' + action;
		Object.keys(parameters || {}).forEach(function (name) { u += '&' + name + '=' + encodeURIComponent(parameters[name]); });
		return u;
	}
	function ask(address, options) {
		options = options || {};
		options.credentials = 'same-origin';
		return fetch(address, options);
	}
	function post(action, parameters) {
		var body = new URLSearchParams();
		Object.keys(parameters).forEach(function (name) { body.append(name, parameters[name]); });
		return ask(url(action), { method: 'POST', body: body });
	}
	function cell(row, tag, text) { var c = document.createElement(tag); c.textContent = text; row.appendChild(c); return c; }
	function escapeXml(text) { return text.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;'); }
	function column(name) {
		var columns = state.meta ? [].concat(state.meta.columnMetaData.columns.column) : [];
		return columns.filter(function (c) { return c.name === name; })[0];
	}
	function loadMeta(workItemIds) {
		ask(url('GetWIPMetaData', { WORKITEMID: workItemIds[0] }), { headers: { Accept: 'application/json' } })
			.then(function (response) { return response.ok ? response.json() : null; })
			.then(function (meta) {
				if (!meta) {
					// refused for this row (a lock of another session): ask in the context of the next
					if (workItemIds.length > 1) { loadMeta(workItemIds.slice(1)); }
					return;
				}
				state.meta = meta;
				[].concat(meta.columnMetaData.columns.column).forEach(function (c) {
					if (c.displayColumn && c.type === 'string') { form.column.add(new Option(c.title, c.name)); }
				});
				loadSavedFilters().then(load);
			});
	}
	function loadSavedFilters() {
		return ask(url('GetSavedFilterList', { worklistId: state.meta.worklistId }))
			.then(function (response) { return response.json(); })
			.then(function (names) { showSavedFilters(names); });
	}
	function showSavedFilters(names) {
		form.saved.length = 0;
		names.forEach(function (name) { form.saved.add(new Option(name, name)); });
	}
	function showActions(target, workItemId) {
		ask(url('GetWorkItemActions', { WORKITEMID: workItemId }), { headers: { Accept: 'text/html' } })
			.then(function (response) { return response.ok ? response.text() : ''; })
			.then(function (html) { target.innerHTML = html; });
	}
	function load() {
		var parameters = { pageSize: state.pageSize, offSet: state.offSet };
		if (state.columnNumber) { parameters.columnNumber = state.columnNumber; parameters.sortOrder = state.sortOrder; }
		if (state.filter) { parameters.WorkListFilter = state.filter; }
		ask(url('GetRows', parameters), { headers: { Accept: 'application/json' } })
			.then(function (response) { return response.json(); })
			.then(function (list) {
				var items = list.workItem || [];
				table.innerHTML = '';
				state.total = parseInt(list.numResults || '0', 10);
				range.textContent = items.length ? (state.offSet + 1) + '-' + (state.offSet + items.length) + ' of ' + state.total : 'No work items';
				items.forEach(function (item, index) {
					var cells = item.orderedCell || [];
					if (index === 0) {
						var head = table.insertRow();
						cell(head, 'th', '');
						cells.forEach(function (c) {
							var th = cell(head, 'th', c.name[0]), meta = column(c.name[0]);
							if (meta) { th.textContent = meta.title; }
							if (meta && meta.sortEnabled) {
								th.style.cursor = 'pointer';
								th.onclick = function () {
									// the list's SQL is ordered by the column's position (1 for the first), meta.number counts from 0
									state.sortOrder = state.columnNumber === meta.number + 1 && state.sortOrder === 'asc' ? 'desc' : 'asc';
									state.columnNumber = meta.number + 1;
									load();
								};
							}
						});
					}
					var row = table.insertRow();
					var actions = cell(row, 'td', ''), button = cell(actions, 'button', 'Actions');
					button.type = 'button';
					button.onclick = function () { showActions(actions, item.id); };
					cells.forEach(function (c) { cell(row, 'td', c.value[0] === 'null' ? '' : c.value[0]); });
				});
				if (!state.meta && items.length) { loadMeta(items.map(function (item) { return item.id; })); }
			});
	}
	table.addEventListener('click', function (event) {
		var link = event.target.closest('a[data-code]');
		if (!link || link.getAttribute('data-code') === 'Open' || link.getAttribute('data-code') === 'Assign') { return; }
		event.preventDefault();
		run(link.textContent, ask(link.href, { headers: { Accept: 'application/json' } }));
	});
	// an action that asks for parameters is a form (that of the account details): it runs as a link does
	table.addEventListener('submit', function (event) {
		event.preventDefault();
		run(event.target.querySelector('button').textContent, ask(event.target.getAttribute('action'),
			{ method: 'POST', headers: { Accept: 'application/json' }, body: new URLSearchParams(new FormData(event.target)) }));
	});
	function run(title, reply) {
		reply.then(function (response) { return response.json(); })
			.then(function (answer) {
				// a made work item (Copy, Claim: response[0]) or account (MoveWorkItems, Link: response.results.url) is opened
				var response = answer.response || {}, made = response[0] || ((response.results || {}).url ? response.results : null);
				var outcome = answer.actionResponse && answer.actionResponse[0];
				if (made) {
					window.location = made.url || table.getAttribute('data-open') + '&WORKITEMID=' + encodeURIComponent(made.newWorkItemId);
					return;
				}
				message.textContent = title + ': ' + (outcome ? outcome.outCome + (outcome.reason ? ' (' + outcome.reason + ')' : '') : response.message || '');
				load();
			});
	}
	form.addEventListener('submit', function (event) {
		event.preventDefault();
		state.filter = form.text.value ? '<Filter conjunctionInclusion="and"><SimpleFilter filterOrder="1"><SqlColumn>' + escapeXml(form.column.value)
			+ '</SqlColumn><Comparison comparisonOperator="like" valueDataType="string"><Value>' + escapeXml(form.text.value)
			+ '</Value></Comparison></SimpleFilter></Filter>' : null;
		state.offSet = 0;
		load();
	});
	form.save.onclick = function () {
		if (!state.meta || !form.filterName.value) { return; }
		post('AddSavedFilter', { worklistId: state.meta.worklistId, filterName: form.filterName.value, WorkListFilter: state.filter || '<Filter conjunctionInclusion="and"/>' })
			.then(function (response) { return response.json(); })
			.then(showSavedFilters);
	};
	form.apply.onclick = function () {
		if (!state.meta || !form.saved.value) { return; }
		ask(url('GetSavedFilterXML', { worklistId: state.meta.worklistId, filterName: form.saved.value }))
			.then(function (response) { return response.text(); })
			.then(function (xml) { state.filter = xml.trim() || null; state.offSet = 0; load(); });
	};
	document.getElementById('worklist-previous').onclick = function () {
		if (state.offSet > 0) { state.offSet = Math.max(0, state.offSet - state.pageSize); load(); }
	};
	document.getElementById('worklist-next').onclick = function () {
		if (state.offSet + state.pageSize < state.total) { state.offSet += state.pageSize; load(); }
	};
	load();
})();
</script>
