<%-- The actions the user may take on a work item (request attributes WORK_ITEM_ACTIONS,
     WORK_ITEM_MODE, WORKITEMID, EndorseTransactionId): each action with a url (the others, such as
     GetWIPMetaData, are not row actions) is a link that runs it, with the CSRF token (data-code names the action),
     or, when the url leaves a parameter empty, the form of the account details that asks for it. --%>
<%@ page import="java.util.List,com.quatator.workitem.impl.WorkItemAction,com.quatator.workitem.impl.WorkItemOpenMode" %>
<%@ include file="/WEB-INF/jspf/html.jspf" %>
<%@ include file="/WEB-INF/jspf/actionform.jspf" %>
<%
	@SuppressWarnings("unchecked")
	List<WorkItemAction> actions = (List<WorkItemAction>) request.getAttribute("WORK_ITEM_ACTIONS");
	JSPHelper helper = JSPHelper.get(request);
	WorkItemOpenMode mode = (WorkItemOpenMode) request.getAttribute("WORK_ITEM_MODE");
%>
<ul class="work-item-actions" data-workitemid="<%= h(request.getAttribute("WORKITEMID")) %>" data-open-mode="<%= h(mode != null ? mode.getOpenMode() : "") %>" data-endorse-transaction="<%= h(request.getAttribute("EndorseTransactionId")) %>">
<% for (WorkItemAction action : actions) { if (action.getActionUrl() != null) { %>
	<li class="<%= action.isPrimaryAction() ? "primary" : "" %>"><% if (action.getActionUrl().matches(".*=(&.*)?")) { %><%= actionForm(action.getActionUrl(), action.getLocalizedActionTitle(), helper.getCSRFTokenName(), helper.getCSRFToken()) %><% } else { %><a data-code="<%= h(action.getActionCode()) %>" href="<%= h(helper.appendCSRFToken(request.getContextPath() + "/" + action.getActionUrl().replaceFirst("^/", ""))) %>"><%= h(action.getLocalizedActionTitle()) %></a><% } %></li>
<% } } %>
</ul>
