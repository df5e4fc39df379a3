<%-- The signed-in user's profile: the name (posted as the JSON "subject" of requestType updateUser)
     and the password change (requestType Change), both answered by ProfileManager in JSON. --%>
<%@ page import="com.quatator.security.model.ISubject" %>
<%@ include file="/WEB-INF/jspf/html.jspf" %>
<%
	JSPHelper helper = JSPHelper.get(request);
	ISubject subject = helper.getSecurityProfile().getSubject();
%>
<h1>Profile of <%= h(subject.getLoginId()) %></h1>
<form method="post" action="ProfileManager" onsubmit="this.subject.value = JSON.stringify({firstName: this.firstName.value, middleName: this.middleName.value, lastName: this.lastName.value});">
	<input type="hidden" name="requestType" value="updateUser"><input type="hidden" name="subject"><%@ include file="/WEB-INF/jspf/csrf.jspf" %>
	<p><label>First name <input name="firstName" value="<%= h(subject.getUserInfo().getFirstName()) %>"></label></p>
	<p><label>Middle name <input name="middleName" value="<%= h(subject.getUserInfo().getMiddleName()) %>"></label></p>
	<p><label>Last name <input name="lastName" value="<%= h(subject.getUserInfo().getLastName()) %>"></label></p>
	<p><button type="submit">Save</button></p>
</form>
<h2>Change password</h2>
<form method="post" action="ProfileManager">
	<input type="hidden" name="requestType" value="Change"><input type="hidden" name="USER_NAME" value="<%= h(subject.getLoginId()) %>"><%@ include file="/WEB-INF/jspf/csrf.jspf" %>
	<p><label>Current password <input type="password" name="PASSWORD" autocomplete="current-password" required></label></p>
	<p><label>New password <input type="password" name="NEW_PASSWORD" autocomplete="new-password" required></label></p>
	<p><label>Confirm new password <input type="password" name="CONFIRM_NEW_PASSWORD" autocomplete="new-password" required></label></p>
	<p><button type="submit">Change</button></p>
</form>
