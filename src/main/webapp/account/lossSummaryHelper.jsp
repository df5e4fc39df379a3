<%-- The account's roster "lossSummary" (see /WEB-INF/jspf/roster.jspf). --%>
<% String rosterAttribute = "lossSummary"; %>
<%@ include file="/WEB-INF/jspf/roster.jspf" %>
