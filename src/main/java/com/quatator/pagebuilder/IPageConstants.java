/*
 * Holds the PAGE key and the attribute names used for page definitions, such as hopeless,
 * allowEmptyNode, legend, styleClass, title and the HTML definition and page library ids.
 */
package com.quatator.pagebuilder;

public interface IPageConstants {
	public static final String PAGE = "PAGE";
	public static final String HOPELESS_ATTR_NAME = "hopeless";
	public static final String ALLOW_EMPTY_NODE_ATTR_NAME = "allowEmptyNode";
	public static final String LEGEND_ATTR_NAME = "legend";
	public static final String STYLECLASS = "styleClass";
	public static final String TITLE = "title";
	public static final String HTML_DEFINITION_ID = "htmlDefinitionId";
	public static final String PAGE_LIBRARY_ID = "pageLibraryId";
}
