package com.quatator.secure.menu.provider;

import com.quatator.resource.AggregatedXMLResourceProvider;
import com.quatator.resource.ResourceType;

/**
 * This class defines the menu definition resource provider.
 *
 */
public class MenuDefinitionResourceProvider extends AggregatedXMLResourceProvider {

	public MenuDefinitionResourceProvider()
	{
		// Registers under MENU_DEFINITION, the type XMLMenuProvider looks up and casts back to
		// this class.
		super( ResourceType.MENU_DEFINITION );
	}
}
