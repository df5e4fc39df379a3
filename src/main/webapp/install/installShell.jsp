<%-- The frame of the installer (web_installer_enabled): the version being installed
     (VERSION_NUMBER) and the step named by NEXT_PAGE (relative to this file). Each step posts to
     InstallServlet with "type" (the next step) and "page" (the step to show again on failure). --%>
<%@ include file="/WEB-INF/jspf/html.jspf" %>
<!DOCTYPE html>
<html>
<head><title>Installer</title></head>
<body>
<h1>Installer, version <%= h(request.getAttribute("VERSION_NUMBER")) %></h1>
<% if (request.getAttribute("ERROR_MESSAGE") != null) { %><p class="error"><%= h(request.getAttribute("ERROR_MESSAGE")) %></p><% } %>
<% String nextPage = (String) request.getAttribute("NEXT_PAGE"); %>
<jsp:include page="<%= nextPage %>" />
</body>
</html>
