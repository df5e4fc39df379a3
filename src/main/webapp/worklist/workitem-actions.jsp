<%-- The actions the user may take on a work item (request attributes WORK_ITEM_ACTIONS,
     WORK_ITEM_MODE, WORKITEMID, EndorseTransactionId). --%>
<%@ page import="java.util.List,com.quatator.workitem.impl.WorkItemAction,com.quatator.workitem.impl.WorkItemOpenMode" %>
<%@ include file="/WEB-INF/jspf/html.jspf" %>
<%
	@SuppressWarnings("unchecked")
	List<WorkItemAction> actions = (List<WorkItemAction>) request.getAttribute("WORK_ITEM_ACTIONS");
	WorkItemOpenMode mode = (WorkItemOpenMode) request.getAttribute("WORK_ITEM_MODE");
%>
<ul class="work-item-actions" data-workitemid="<%= h(request.getAttribute("WORKITEMID")) %>" data-open-mode="<%= h(mode != null ? mode.getOpenMode() : "") %>" data-endorse-transaction="<%= h(request.getAttribute("EndorseTransactionId")) %>">
<% for (WorkItemAction action : actions) { %>
	<li class="<%= action.isPrimaryAction() ? "primary" : "" %>"><% if (action.getActionUrl() == null) { %><%= h(action.getLocalizedActionTitle()) %><% } else { %><a href="<%= h(request.getContextPath() + "/" + action.getActionUrl().replaceFirst("^/", "")) %>"><%= h(action.getLocalizedActionTitle()) %></a><% } %></li>
<% } %>
</ul>
