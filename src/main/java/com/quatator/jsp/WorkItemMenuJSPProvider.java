package com.quatator.jsp;

import com.quatator.resource.FileResource;

/** Provides webflow the precise list of jsp's that will be localized into
 *  the upper menu bar within the webflow out of the box design.
 */
public class WorkItemMenuJSPProvider extends com.quatator.jsp.JSPProvider { 
	private final static String WORK_ITEM_MENU_JSP_LIST_ID = "work_item_menu_jsp_list";
	private final static String PRODUCT_DEFAULT_WORK_ITEM_MENU_JSP_PROPERTIES = "(asResource)properties/work_item_menu_jsp.default.properties";
	private final static FileResource productWorkItemMenuProperties;
	
	static { 
		productWorkItemMenuProperties = new FileResource(PRODUCT_DEFAULT_WORK_ITEM_MENU_JSP_PROPERTIES);		
	}
	
	public WorkItemMenuJSPProvider() { 
		// The list id and default resource are fixed per class. Every instance therefore shares
		// the same work item menu list and initialization flag.
		super(WORK_ITEM_MENU_JSP_LIST_ID, productWorkItemMenuProperties);
	}		
}
