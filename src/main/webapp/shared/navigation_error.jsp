<%-- Shown when a request does not fit the state of the navigation (e.g. after the back button):
     the explanation and a link to start again from the work in progress page. --%>
<%@ page import="com.quatator.constants.PageConstantsProvider,com.quatator.servlets.base.IBaseConstants" %>
<%@ include file="/WEB-INF/jspf/html.jspf" %>
<!DOCTYPE html>
<html>
<head><title>Navigation</title></head>
<body>
<p><%= h(IBaseConstants.NAVIGATION_ERROR_MESSAGE) %></p>
<p><a href="<%= h(request.getContextPath() + "/" + PageConstantsProvider.getWorkInProgressPage()) %>">Restart</a></p>
</body>
</html>
