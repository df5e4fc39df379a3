/*
 * Shared constants, which are implicitly public, static and final: four plain attribute or key
 * names, then ElementPathExpression objects built from dotted element paths such as
 * views.view.listView.fieldRef.
 */
package com.quatator.worklist.view;

import com.quatator.domXML.ElementPathExpression;

public interface IConstants {
	public static final String FIELD_REF_ID = "fieldRefId";
	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String IS_DISPLAYED = "isDisplayed";
	/**
	 * Each path object is created once, when the interface is initialized, and the same instance
	 * is shared by every class that reads it.
	 */
	public static final ElementPathExpression FIELD_XPATH = new ElementPathExpression("field");
	public static final ElementPathExpression FIELD_CONTENT_XPATH = new ElementPathExpression("field.content");
	public static final ElementPathExpression FILTERS_FILTER_XPATH = new ElementPathExpression("filters.filter");
	public static final ElementPathExpression QUERY_INFOS_QUERY_INFO_XPATH = new ElementPathExpression("queryInfos.queryInfo");
	public static final ElementPathExpression QUERY_INFOS_QUERY_INFO_QUERY_FIELD_XPATH = new ElementPathExpression("queryInfos.queryInfo.queryField");
	public static final ElementPathExpression VIEWS_VIEW_LIST_VIEW_XPATH = new ElementPathExpression("views.view.listView");
	public static final ElementPathExpression VIEWS_VIEW_LIST_VIEW_FIELD_REF_XPATH = new ElementPathExpression("views.view.listView.fieldRef");
	public static final ElementPathExpression SORT_INFOS_SORT_INFO_FIELD_REF_XPATH = new ElementPathExpression("sortInfos.sortInfo.fieldRef");
}
