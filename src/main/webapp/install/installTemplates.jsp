<%-- The installed products (INSTALLED_PRODUCTS: title, version) and the upload of a product
     archive to install (type import, multipart); then on to the configuration. --%>
<%@ page import="java.util.List,java.util.Map" %>
<%@ include file="/WEB-INF/jspf/html.jspf" %>
<ul class="products">
<% List<?> products = (List<?>) request.getAttribute("INSTALLED_PRODUCTS");
   if (products != null) for (Object item : products) { Map<?, ?> product = (Map<?, ?>) item; %>
	<li><%= h(product.get("title")) %> <%= h(product.get("version")) %></li>
<% } %>
</ul>
<form method="post" enctype="multipart/form-data" action="<%= h(JSPHelper.get(request).appendCSRFToken(request.getContextPath() + "/InstallServlet?type=import&page=installTemplates")) %>">
	<p><label>Product archive (zip) <input type="file" name="product" required></label></p>
	<p><button type="submit">Install the product</button></p>
</form>
<form method="post" action="<%= request.getContextPath() %>/InstallServlet">
	<input type="hidden" name="type" value="configure"><input type="hidden" name="page" value="installTemplates"><%@ include file="/WEB-INF/jspf/csrf.jspf" %>
	<p><button type="submit">Next</button></p>
</form>
