package com.quatator.secure.menu.provider;

import com.quatator.factory.GenericFactory;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.resource.ISecureResource;
import com.quatator.security.resource.ISecureResourceFactory;
import com.quatator.shared.APException;

/**
 * Provides for retrieving the Security Menus based on a security profile
 * 	
 */
public class SecureMenuFactory implements ISecureResourceFactory {

	/**
	 * The name of the property for any property menu provider that will override the default.
	 */	
	public static final String MENU_PROVIDER_PROPERTY_NAME = "application.menu.provider";
	
	/**
	 * Create a ISecureResource representing the menu groups (which contain menu items) based on an actor's 
	 * profile.
	 * @param securityProfile The security profile of the user for whom menu items are requested.
	 * @return Menu groups array.
	 * @see ISecureResourceFactory#create(ISecurityProfile)
	 * @throws SecurityException
	 */
	public ISecureResource create( ISecurityProfile securityProfile )throws com.quatator.security.exception.SecurityException
	{
		// Get the navigation menu from the menu provider.
		IMenuProvider provider = createMenuProvider( securityProfile );
		// The XMLMenuProvider implementation ignores this argument and filters by the profile set
		// in createMenuProvider.
		return provider.getMenuGroups(securityProfile);
	}
	
	
	/**
	 * Returns the implementation or registered IMenuProvider
	 * @param securityProfile Valid security profile
	 * @return IMenuProvider implementation
	 */
	public IMenuProvider createMenuProvider ( ISecurityProfile securityProfile ) {
		// Both branches reach setCurrentProfile below, so a provider built by a no-argument
		// constructor still receives the profile.
		IMenuProvider provider;
		try {
			// Looks up the class configured under application.menu.provider, with
			// XMLMenuProvider's name as the default; a class not implementing IMenuProvider fails
			// the cast with an uncaught ClassCastException.
			provider = (IMenuProvider)GenericFactory.create( MENU_PROVIDER_PROPERTY_NAME, XMLMenuProvider.class.getName() );
		}
		catch (APException e) {
			// Any factory failure falls back to the XML provider, so a menu can still be built.
			provider = new XMLMenuProvider(securityProfile);
		}

		// Set current profile
		provider.setCurrentProfile(securityProfile);		
		return provider;
	}
}
