<%-- The details of an account (request attribute accountDetails) and the link to edit it. --%>
<%@ page import="com.quatator.account.AccountDetails" %>
<%@ include file="/WEB-INF/jspf/html.jspf" %>
<% AccountDetails account = (AccountDetails) request.getAttribute("accountDetails"); %>
<h1><%= h(account.getAccountName()) %></h1>
<dl class="account">
	<dt>Account number</dt><dd><%= h(account.getAccountNumber()) %></dd>
	<dt>Type</dt><dd><%= h(account.getAccountType()) %></dd>
	<dt>Address</dt><dd><%= h(account.getStreetAddress()) %><br><%= h(account.getCityStateZip()) %></dd>
	<dt><%= h(account.getTaxIdType()) %></dt><dd><%= h(account.getTaxId()) %></dd>
	<dt>Doing business as</dt><dd><%= h(account.getDba()) %></dd>
	<dt>Phone</dt><dd><%= h(account.getHomePhone()) %> <%= h(account.getWorkPhone()) %> <%= h(account.getMobilePhone()) %></dd>
	<dt>E-mail</dt><dd><%= h(account.getEmailAddress()) %></dd>
	<dt>Created</dt><dd><%= h(account.getCreatedTime().getLocalizedDateTime()) %> <%= h(account.getCreatedBy()) %></dd>
	<dt>Last updated</dt><dd><%= h(account.getLastUpdated().getLocalizedDateTime()) %> <%= h(account.getLastUpdatedBy()) %></dd>
</dl>
<p><a href="<%= h(account.getAccountEditLink()) %>">Edit</a></p>
