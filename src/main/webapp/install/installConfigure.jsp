<%-- Configuration step; its settings live in WEB-INF/framework.properties. Finishes the wizard
     (type finished). --%>
<%@ include file="/WEB-INF/jspf/html.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/InstallServlet">
	<input type="hidden" name="type" value="finished"><input type="hidden" name="page" value="installConfigure"><%@ include file="/WEB-INF/jspf/csrf.jspf" %>
	<p>The settings are kept in WEB-INF/framework.properties.</p>
	<p><button type="submit">Finish</button></p>
</form>
