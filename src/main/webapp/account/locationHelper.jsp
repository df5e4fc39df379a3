<%-- The account's roster "locations" (see /WEB-INF/jspf/roster.jspf). --%>
<% String rosterAttribute = "locations"; %>
<%@ include file="/WEB-INF/jspf/roster.jspf" %>
