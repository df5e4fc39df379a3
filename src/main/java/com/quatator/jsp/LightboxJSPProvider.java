package com.quatator.jsp;

import com.quatator.resource.FileResource;

/** Supports webflow by providing the realized list of jsps that will populate hte
 *  lightbox.
 */
public class LightboxJSPProvider extends com.quatator.jsp.JSPProvider { 
	private final static String LIGHTBOX_JSP_LIST_ID = "lightbox_jsp_list";
	private final static String PRODUCT_DEFAULT_LIGHTBOX_PROPERTIES = "(asResource)properties/lightboxjsp.default.properties";
	private final static FileResource productDefaultLightboxProperties;
	
	static { 
		productDefaultLightboxProperties = new FileResource(PRODUCT_DEFAULT_LIGHTBOX_PROPERTIES);		
	}
	
	public LightboxJSPProvider() { 
		// Every instance shares one default resource built at class load. The list id ties this
		// provider's list and initialization flag together.
		super(LIGHTBOX_JSP_LIST_ID, productDefaultLightboxProperties);
	}
}
