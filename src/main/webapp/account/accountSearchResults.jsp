<%-- The accounts found by an account search (request attribute SEARCH_RESULTS, the search index's
     answer: response.docs), each opening its account. --%>
<%@ page import="org.json.JSONArray,org.json.JSONObject" %>
<%@ include file="/WEB-INF/jspf/html.jspf" %>
<%
	JSONObject results = (JSONObject) request.getAttribute("SEARCH_RESULTS");
	JSONObject found = results != null ? results.optJSONObject("response") : null;
	JSONArray docs = found != null ? found.optJSONArray("docs") : null;
%>
<h1>Accounts</h1>
<% if (docs == null || docs.length() == 0) { %>
<p>No account found.</p>
<% } else { %>
<ul class="accounts">
<% for (int ix = 0; ix < docs.length(); ix++) { JSONObject doc = docs.getJSONObject(ix); %>
	<li><a href="<%= h("LaunchWorkItem?action=Open&WORKITEMID=" + doc.opt("id")) %>"><%= h(doc.opt("id")) %></a>
<% for (String key : doc.keySet()) { if (!"id".equals(key)) { %> <span class="<%= h(key) %>"><%= h(doc.opt(key)) %></span><% } } %>
	</li>
<% } %>
</ul>
<% } %>
