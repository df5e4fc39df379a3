<%-- First step: choose the database, whose schema the installer then creates (type dbSelect). --%>
<%@ include file="/WEB-INF/jspf/html.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/InstallServlet">
	<input type="hidden" name="type" value="dbSelect"><input type="hidden" name="page" value="installHome"><%@ include file="/WEB-INF/jspf/csrf.jspf" %>
	<p><label>Database <select name="dbType">
		<option value="mysql">MariaDB / MySQL</option>
		<option value="sqlserver">SQL Server</option>
		<option value="oracle">Oracle</option>
		<option value="db2">DB2</option>
		<option value="db29">DB2 9 (XML)</option>
	</select></label></p>
	<p><button type="submit">Install the database</button></p>
</form>
