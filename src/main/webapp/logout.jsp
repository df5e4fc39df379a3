<%-- Sign-out: the security profile manager removes the sign-in cookie and ends the session; then the login page. --%>
<%@ page session="false" %><%
	com.quatator.security.profile.impl.SecurityProfileManager.get().logout(request, response);
	response.sendRedirect(request.getContextPath() + "/" + com.quatator.constants.PageConstantsProvider.getLoginPage());
%>
