<%-- Last step of the installer. --%>
<p>The installation is complete. <a href="<%= request.getContextPath() %>/">Start the application</a></p>
