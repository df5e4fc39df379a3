<%-- The timeline could not be shown (request attribute TIMELINE_ERROR). --%>
<%@ include file="/WEB-INF/jspf/html.jspf" %>
<p class="error"><%= h(request.getAttribute("TIMELINE_ERROR")) %></p>
