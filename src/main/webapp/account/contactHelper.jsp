<%-- The account's roster "contact" (see /WEB-INF/jspf/roster.jspf). --%>
<% String rosterAttribute = "contact"; %>
<%@ include file="/WEB-INF/jspf/roster.jspf" %>
