<%-- The frame of every page: the navigation, the signed-in user's sign-out link and product menu (group
     "Sample", filtered by permission), the menu of the work item's pages (request attribute MENU) and the
     page named by the request attribute NEXT_PAGE (relative to this file). --%>
<%@ page import="com.quatator.menu.Menu,com.quatator.menu.MenuEntry" %>
<%@ taglib prefix="menu" uri="/WEB-INF/menu.tld" %>
<%@ include file="/WEB-INF/jspf/html.jspf" %>
<%
	String nextPage = (String) request.getAttribute("NEXT_PAGE");
	Menu pageMenu = (Menu) request.getAttribute("MENU");
	JSPHelper shellHelper = JSPHelper.get(request);
%>
<!DOCTYPE html>
<html>
<head>
<base href="<%= h(request.getContextPath()) %>/">
<title>Agency portal</title>
</head>
<body>
<menu:menu><div class="navigation"><a class="button" href="DisplayWorkInProgress">Work in progress</a><a class="button" href="ProfileManager">Profile</a><a class="button" href="policychange/demoPolicyAdminParams.jsp">Policy change</a></div></menu:menu>
<% if (shellHelper.getSecurityProfile() != null) { String productMenu = shellHelper.getMenuHtml("Sample"); %><p class="user">Signed in as <%= h(shellHelper.getUserId()) %></p><a class="button" href="logout.jsp">Sign out</a>
<%-- the XML utility (debug provider) for users holding canExecuteDebugProvider --%>
<% if (shellHelper.getSecurityProfile().getRoles().checkPermission(shellHelper.getSecurityProfile().getSubject().getPrincipal(), "canExecuteDebugProvider")) { %><form method="post" action="DisplayXMLUtilityScreen"><%@ include file="/WEB-INF/jspf/csrf.jspf" %><button type="submit">XML utility</button></form><% } %>
<% if (productMenu != null) { %><%= productMenu %><% } } %>
<% if (pageMenu != null) { %>
<ul class="menu">
<% for (MenuEntry entry : pageMenu.getMenuEntries()) { %>
	<li class="<%= entry.isSelected() ? "selected" : "" %><%= entry.isProblematic() ? " problem" : "" %>">
<% if (entry.isAvailable() && !entry.isSelected()) { %><a href="<%= h(entry.getUrl()) %>"><%= h(entry.getDisplayName()) %></a><% } else { %><%= h(entry.getDisplayName()) %><% } %>
	</li>
<% } %>
</ul>
<% } %>
<div class="content">
<% if (nextPage != null) { %><jsp:include page="<%= nextPage %>" /><% } %>
</div>
</body>
</html>
