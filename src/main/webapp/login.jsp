<%-- The sign-in page (login_page). The security filter signs in a request that
     carries USERID and PASSWORD (and NEW_PASSWORD when the password has expired); the form posts
     them to the page the request was on (request attribute named by return_to_page_attribute_name)
     or to the home page; a refused sign-in shows its message (request attribute LOGON_MESSAGE). --%>
<%@ page import="com.quatator.constants.PageConstantsProvider" %>
<%@ include file="/WEB-INF/jspf/html.jspf" %>
<%
	Object returnTo = request.getAttribute(PageConstantsProvider.getReturnToPageAttributeName());
	String action = returnTo != null ? returnTo.toString() : request.getContextPath() + "/" + PageConstantsProvider.getHomePage();
%>
<!DOCTYPE html>
<html>
<head><title>Sign in</title></head>
<body>
<h1>Sign in</h1>
<% if (request.getAttribute("LOGON_MESSAGE") != null) { %><p class="message"><%= h(request.getAttribute("LOGON_MESSAGE")) %></p><% } %>
<form method="post" action="<%= h(action) %>">
	<p><label>User id <input name="USERID" autocomplete="username" required></label></p>
	<p><label>Password <input type="password" name="PASSWORD" autocomplete="current-password" required></label></p>
	<p><label>New password (when the password has expired) <input type="password" name="NEW_PASSWORD" autocomplete="new-password"></label></p>
	<p><button type="submit">Sign in</button></p>
</form>
</body>
</html>
