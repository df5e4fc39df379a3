<%-- The installer cannot go on; the error (ERROR_MESSAGE) is shown by installShell.jsp. --%>
<p><a href="<%= request.getContextPath() %>/InstallServlet">Start again</a></p>
