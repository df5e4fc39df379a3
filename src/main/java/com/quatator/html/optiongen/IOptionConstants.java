package com.quatator.html.optiongen;

/**
 * These strings are the names of application properties, not their values; they are looked up
 * through AppProperties.
 */
public interface IOptionConstants {

	/**
	 * The <code>option_list_providers</code> boot service property refers to
	 * the option provider classes that are used to load option list content
	 * at startup.
	 */
	String OPTION_LIST_PROVIDERS = "option_list_providers";

	/**
	 * The <code>default_xml_option_list_provider_alias</code> refers to the reader
	 * value associated with the default xml option list provider. Developers can 
	 * alter this if the want to use multiple implementations of the ResourceProvider 
	 * for XML input.
	 */
	String DEFAULT_XML_OPTION_LIST_PROVIDER_ALIAS = "default_xml_option_list_provider_alias";
}
