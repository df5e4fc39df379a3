<%-- The latest activities on the user's work items (request attribute work_item_activity_contents, a
     list of ActivityData), or the error (ACTIVITY_ERROR). --%>
<%@ page import="java.util.List,com.quatator.activitytracker.ActivityData" %>
<%@ include file="/WEB-INF/jspf/html.jspf" %>
<% if (request.getAttribute("ACTIVITY_ERROR") != null) { %>
<p class="error"><%= h(request.getAttribute("ACTIVITY_ERROR")) %></p>
<% } else { %>
<ul class="activities">
<% for (Object item : (List<?>) request.getAttribute("work_item_activity_contents")) { ActivityData activity = (ActivityData) item; %>
	<li data-workitemid="<%= activity.getWorkItemId() %>"><%= h(activity.getCreationTime()) %> <%= h(activity.getCreatedBy()) %>: <%= h(activity.getDisplayString()) %></li>
<% } %>
</ul>
<% } %>
