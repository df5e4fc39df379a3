/*
 * Holds a set of menu groups and acts as the secured resource for menu requests. recognizesRequest
 * maps a request's servlet path to a menu through a menu provider and keeps that menu in a field.
 * getPermissionsNeededForExecutingRequest then reports that menu's permission, so it depends on
 * recognizesRequest having been called on the same instance first. Group lookup by name is a
 * linear scan of the set.
 */
package com.quatator.secure.menu.model.impl;

import com.quatator.http.HttpRequestHelper;
import com.quatator.id.Id;
import com.quatator.secure.menu.model.IMenu;
import com.quatator.secure.menu.model.IMenuGroup;
import com.quatator.secure.menu.model.IMenuGroups;
import com.quatator.secure.menu.provider.IMenuProvider;
import com.quatator.secure.menu.provider.SecureMenuFactory;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IRole;
import com.quatator.security.profile.ISecurityProfile;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class MenuGroups implements IMenuGroups
{
	private static final long serialVersionUID = -7243262167639604387L;
	
	protected Set<IMenuGroup> groups = new HashSet<IMenuGroup>();
	
	/**
	 * Fixed resource id derived from this class's name; getId returns it for every instance.
	 */
	public static final Id SECURE_MENU_RESOURCE_ID = new Id(MenuGroups.class.getName());
	private IMenu recognizingMenuForRequest;

	/* (non-Javadoc)
	 * @see com.quatator.secure.menu.model.IMenuGroups#add(com.quatator.secure.menu.model.IMenuGroup)
	 */
	public boolean add(IMenuGroup group)
	{
		return groups.add( group );
	}

	/* (non-Javadoc)
	 * @see com.quatator.secure.menu.model.IMenuGroups#get()
	 */
	public Set<IMenuGroup> get()
	{
		return new HashSet<IMenuGroup>( groups );
	}
	
	/* (non-Javadoc)
	 * @see com.quatator.secure.menu.model.IMenuGroups#get(java.lang.String)
	 */
	public IMenuGroup get(String menuGroupName)
	{
		// Returns the first group whose name equals the argument, in the set's iteration order, or
		// null when none matches.
		Iterator<IMenuGroup> it = groups.iterator();
		while( it.hasNext() )
		{
			IMenuGroup menuGroup = it.next();
			if( menuGroup.getName().equals( menuGroupName ) )
			{
				return menuGroup;
			}
		}
		return null;
	}
	
	public Set<String> getMenuGroupNames()
	{
		Set<String> menuGroupNames = new HashSet<String>();
		Iterator<IMenuGroup> it = groups.iterator();
		while( it.hasNext() )
		{
			IMenuGroup menuGroup = it.next();
			// Null entries in the set are skipped rather than contributing a name.
			if( menuGroup != null )
			{
				menuGroupNames.add( menuGroup.getName() );
			}
		}
		return menuGroupNames;
	}

	/* (non-Javadoc)
	 * @see com.quatator.secure.menu.model.IMenuGroups#remove(com.quatator.secure.menu.model.IMenuGroup)
	 */
	public boolean remove(IMenuGroup group)
	{
		return groups.remove( group );
	}
	
	public String toString()
	{
		StringBuffer stateAsString = new StringBuffer();
				
		Iterator<IMenuGroup> it = groups.iterator();
		while( it.hasNext() )
		{
			IMenuGroup menuGroup = it.next();
			stateAsString.append( menuGroup );
			stateAsString.append( ' ' );
		}
		
		return stateAsString.toString();
	}

	public Id getId()
	{
		return SECURE_MENU_RESOURCE_ID;
	}

	public Id getDataItemIdAssociatedWithRequest(HttpServletRequest recognizedRequest, ISecurityProfile securityProfile) throws com.quatator.security.exception.SecurityException 
	{
		return null;
	}

	public Set<IPermission> getPermissionsNeededForExecutingRequest(HttpServletRequest recognizedRequest, ISecurityProfile securityProfile) throws com.quatator.security.exception.SecurityException 
	{
		// Stays null, not an empty set, when the last recognizesRequest call found no menu.
		Set<IPermission> permissions = null;
		
		if( this.recognizingMenuForRequest != null )
		{
			permissions = new HashSet<IPermission>();
			permissions.add( this.recognizingMenuForRequest.getPermission() );
		}
		
		return permissions;
	}

	public Set<IRole> getValidRolesNeededForExecutingRequest(HttpServletRequest recognizedRequest, ISecurityProfile securityProfile) throws com.quatator.security.exception.SecurityException 
	{
		return null;
	}

	public boolean recognizesRequest(HttpServletRequest request, ISecurityProfile securityProfile) throws com.quatator.security.exception.SecurityException 
	{		
		// Overwrites the remembered menu on every call, including with null when nothing matches.
		this.recognizingMenuForRequest = this.findMenuInstanceForRequest(request, securityProfile);
		return this.recognizingMenuForRequest != null;
	}

	private IMenu findMenuInstanceForRequest( HttpServletRequest request, ISecurityProfile securityProfile ) throws com.quatator.security.exception.SecurityException
	{	
		// see if we recognize the request's servlet path
		String servletPath = HttpRequestHelper.getNormalizedServletPath(request);
		
		// Strips a single leading slash. Example: "/Toolkit/edit.JSP" becomes "Toolkit/edit.JSP",
		// whose lowercase form starts with "toolkit" and ends with ".jsp", so the menu with url
		// "Toolkit" is returned.
		if( servletPath.startsWith( "/" ) )
		{
			servletPath = servletPath.substring( 1 );
		}
		
		String servletPathLowerCase = servletPath.toLowerCase();
		
		// factory for menu providers
		SecureMenuFactory menuProviderFactory = new SecureMenuFactory();

		// A new factory and provider are created on each lookup, with null passed to
		// createMenuProvider.
		IMenuProvider menuProvider = menuProviderFactory.createMenuProvider( null );
		
		// toolkit JSP pages all map to the "Toolkit" menu
		if(    servletPathLowerCase.startsWith( "toolkit" )
			   && servletPathLowerCase.endsWith( ".jsp" ) )
		{
			return menuProvider.getMenuByUrl( "Toolkit" );
		}

		// Outside the toolkit case the lookup uses the path with its original case.
		return menuProvider.getMenuByUrl(servletPath );        
	}
	
	
}
