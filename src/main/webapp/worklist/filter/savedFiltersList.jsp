<%-- The names of the user's saved filters of a work list (request attribute SAVED_FILTERS_LIST), as
     a JSON array. --%><%@ page contentType="application/json; charset=UTF-8" import="java.util.List,org.json.JSONArray" %><%= new JSONArray((List<?>) request.getAttribute("SAVED_FILTERS_LIST")) %>
