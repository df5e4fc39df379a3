<%-- The JSON answer of a work list action (request attribute ResultJSONString, or WORK_LIST_META_DATA of
     GetWIPMetaData). --%><%@ page contentType="application/json; charset=UTF-8" %><%= request.getAttribute("ResultJSONString") != null ? request.getAttribute("ResultJSONString") : request.getAttribute("WORK_LIST_META_DATA") != null ? request.getAttribute("WORK_LIST_META_DATA") : "{}" %>
