package com.quatator.secure.menu.provider;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.id.Id;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceType;
import com.quatator.secure.menu.model.IMenu;
import com.quatator.secure.menu.model.IMenuGroup;
import com.quatator.secure.menu.model.IMenuGroups;
import com.quatator.secure.menu.model.factory.MenuModelFactory;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IUserPrincipal;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.ISecurityProfileManager;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.security.provider.ISecurityProvider;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The XMLMenuProvider provides access to retrieve menus defined in an XML document from the Resource Manager.
 *
 */
public class XMLMenuProvider implements IMenuProvider {

	/**
	 * The current logged in user's security profile
	 */
	private ISecurityProfile currentProfile;
	
	/**
	 * The resource provider that provides access to the menu definition XML document.
	 */
	private MenuDefinitionResourceProvider resProvider;
	
	/**
	 * Reference to the MenuModelFactory to use to decouple object construction
	 */
	private static final MenuModelFactory MENU_MODEL_FACTORY = MenuModelFactory.get();

	
	/**
	 * No-parameter constructor
	 */
	public XMLMenuProvider()
	{
		// Fetches the provider registered for MENU_DEFINITION; the cast requires it to be a
		// MenuDefinitionResourceProvider.
		resProvider = (MenuDefinitionResourceProvider)ResourceProvider.getResourceProvider(ResourceType.MENU_DEFINITION);
	}
	
	/**
	 * Construct a XMLMenuProvider with the current user's security profile
	 * @param securityProfile The current user's security profile
	 */
	public XMLMenuProvider( ISecurityProfile securityProfile )
	{
		// Delegates so that resProvider is obtained the same way for both constructors.
		this();
		currentProfile = securityProfile;
	}
	

	/**
	 * Set the current user's profile for retrieving all the menus which the current user is authorized to 
	 * access.
	 * @param securityProfile The user profile. 
	 */
	public void setCurrentProfile(ISecurityProfile securityProfile) {
		this.currentProfile = securityProfile;
	}

	
	
	/**
	 * Returns the principal of the current application user's security profile.
	 * @return The user's principal, or null if there is no current profile.
	 */
	private IUserPrincipal getUserPrincipal() {
		// A null profile yields a null principal, which getMenu treats as no permission filtering.
		return currentProfile != null ? currentProfile.getSubject().getPrincipal() : null;
	}
	
	
	
	/**
	 * Get the menu (a menu group or a menu item) for the menu id passed in.  Menu members are checked
	 * against the permission of the user principal of interest.
	 * @param menuId Menu ID.
	 * @param loadMembers Set true to load all Menu/MenuGroups
	 * @param userPrincipalOfInterest If set not null restrict the menu to this user.
	 * @return The menu with its children, or null if not found or not permitted.
	 */
	private IMenu getMenu( Id menuId, boolean loadMembers, IUserPrincipal userPrincipalOfInterest) {
		
		APDataCollection menuDataCollection;
		try {
			// The definition is rebuilt into a new collection on every call, including each
			// recursive call from getMenuMembers.
			menuDataCollection = new APDataCollection("menuDefinition", resProvider.getAggregatedXMLResource());
		}
		catch (ResourceException e) {
			// Resource failures surface as an unchecked IllegalStateException, not as
			// SecurityException.
			throw new IllegalStateException("Could not load menuDefinition xml resources.", e); // runtime exception
		}
		
		// Create the return group.
		IMenu mainMenu = null;
		
		// Get the name for the menu group
		String baseMenuGroupPath = "menuGroup[@id='" + menuId.toString() + "']";
		
		// An id on a top-level menuGroup wins over a menuMember with the same id, and groups found
		// here never go through the permission check below.
		if ( menuDataCollection.exists(baseMenuGroupPath) )
		{
			// Construct a new menu group, it will have an id of menuId.
			mainMenu = MENU_MODEL_FACTORY.createMenuGroup(menuId);
			mainMenu.setType("group");	// Set the menu type.
			
			// Set the other properties of the menu group.
			mainMenu.setName( menuDataCollection.getFieldValue(baseMenuGroupPath + ".@name", null) );
			mainMenu.setDescription(menuDataCollection.getFieldValue(baseMenuGroupPath + ".@description", null));
			
			// Without loadMembers the group carries only its name and description, with no
			// children.
			if ( loadMembers )
			{
				// Load all members of the group.
				getMenuMembers( (IMenuGroup)mainMenu, loadMembers, userPrincipalOfInterest, menuDataCollection );
			}
		}
		else
		{
			// Determine the full path to the menuMember with the menuId submitted.
			ElementPathExpression baseMenuMemberPath = determineFullyQualifiedPath("menuGroup.menuMember[@id='" + menuId.toString() + "']",menuDataCollection);

			// Possible that there wasn't a menu matching menuId in the aggregate.
			if( baseMenuMemberPath == null )
			{
				// Neither a group nor a member has this id.
				return null;
			}
						
			// Now, the path to the menu member has been determined.  Is it a menu group reference?
			if( menuDataCollection.exists( baseMenuMemberPath.getExpressionWithAllPredicates() + ".@menuGroupRef" ) )
			{
				// The group takes the referenced group's id, not menuId, so getMenuMembers loads
				// the members of the referenced group.
				mainMenu = MENU_MODEL_FACTORY.createMenuGroup(
						  new Id( menuDataCollection.getFieldValue(baseMenuMemberPath.getExpressionWithAllPredicates() +  ".@menuGroupRef", ""))
						);
				// Set the menu type.
				mainMenu.setType("group");
			}
			else
			{
				// Create the main menu group - BECAUSE this is a menuMember we're going to do the
				// same thing we do in the menuGroup side of the if, but now with a IMenu. 
				mainMenu = MENU_MODEL_FACTORY.createMenu(menuId);
				// Set the menu type.
				mainMenu.setType("menu");
			}
			// Set the name, description and url of the menu.
			mainMenu.setName( menuDataCollection.getFieldValue(baseMenuMemberPath.getExpressionWithAllPredicates() + ".@name", null) );
			mainMenu.setDescription(menuDataCollection.getFieldValue(baseMenuMemberPath.getExpressionWithAllPredicates() + ".@description", null));
			mainMenu.setUrl(menuDataCollection.getFieldValue(baseMenuMemberPath.getExpressionWithAllPredicates() + ".@url", null));
			
			// If the menu is now a group, load all members.
			if ( mainMenu.isMenuGroup() && loadMembers)
				getMenuMembers((IMenuGroup)mainMenu, loadMembers, userPrincipalOfInterest, menuDataCollection);
			
			// Now determine if the user has the permission to see this menu "group" (a.k.a menuMember)
			IPermission permission = getPermissionByName( menuDataCollection.getFieldValue(baseMenuMemberPath.getExpressionWithAllPredicates() + ".@permission", null) );
			// Permission is null when the attribute is empty or no security provider exists. The
			// menu is dropped only when a principal and a current profile are both present and the
			// roles reject it; its children were already loaded above.
			mainMenu.setPermission(permission);
			
			// Check to see if the user has the permission to see the contents of the menu.
			if (userPrincipalOfInterest != null && currentProfile != null &&
					! currentProfile.getRoles().checkPermission(userPrincipalOfInterest, permission) )
					return null;
		}
		
		return mainMenu;
	}
	
	/**
	 * Determine the fully qualified path of a given xmlPath
	 * @param xmlPath the xmlPath of the field for which we're trying to find the full path
	 * @param menuDataCollection APDataCollection that contains the menu definition.
	 * @return the fully qualified path of the field
	 */
	private ElementPathExpression determineFullyQualifiedPath( String xmlPath, APDataCollection menuDataCollection )
	{
		ElementPathExpression fullyQualifiedPath = null;
		
		// Try to see what the full path is, perhaps the field we're looking for is in a submenu.
		Iterator it = menuDataCollection.createAggregateTraversalBasis(xmlPath).iterator();
		// Only the first matching aggregate is used; later members with the same id are never
		// reached.
		if( it.hasNext() )
		{
			Aggregate agg = (Aggregate)it.next();
			
			// We need the full path (starting from "menuDefinition") to the xmlPath to be updated.
			fullyQualifiedPath = ElementPathExpression.create(agg, true);
		}
				
		// Null when nothing matches xmlPath.
		return fullyQualifiedPath;
	}
	
	
	/**
	 * Load the menu members of the menu group.
	 * @param menuGroup The menu group for which menu members are loaded.
	 * @param loadMembers Set true to load the members of nested menu groups.
	 * @param userPrincipalOfInterest If set not null restrict the menu to this user.
	 * @param menuDataCollection APDataCollection that contains the menu definition.
	 */
	 private void getMenuMembers( IMenuGroup menuGroup, boolean loadMembers, IUserPrincipal userPrincipalOfInterest, APDataCollection menuDataCollection )
	 {
	 	
		// From the menuGroup that's been passed in, generate the base xmlPath for the menu members.
		String menuMemberPath = "menuGroup[@id='" + menuGroup.getId().toString() + "'].menuMember";
			
		// Get all the members of the menu group from the menuDataCollection.
		int menuMemberIndex = 1;
		// menuMemberIndex counts every member in document order from 1, including those filtered
		// out. If the second of three members is dropped, the kept ones get order numbers 1 and 3.
		for( int[] indices : menuDataCollection.createIndexTraversalBasis(menuMemberPath) )
		{
			// Grab the menuId from the group.
			Id menuId = new Id(
					menuDataCollection.getFieldValue( menuMemberPath + ".@id",   indices, "" )
				);
			
			// Now grab the menu from the member group. (to allow for nested menu groups)
			IMenu menuItem = getMenu(  menuId, loadMembers, userPrincipalOfInterest );
			// If the menu item isn't null then add it to the group.
			if( menuItem != null )
			{
				// Add the item to the menu group member.
				menuGroup.addMember(menuItem);
				// Update the order number.
				menuItem.setOrderNumber(menuMemberIndex);
			}
			
			// Increment the menu member index.
			menuMemberIndex++;
		}
	 }


	 
	
	/**
	 * Get the IMenuGroup array of menu groups for the security profile passed in.  This array includes user
	 * permission which are checked based on the current logged in user's security profile.
	 * @param loadMembers Set true to load all Menu/MenuGroups
	 * @param userPrincipalOfInterest If set not null restrict the menu to this user.
	 * @return An array of menu groups contain their children which are either a IMenu or IMenuGroup.
	 * @throws SecurityException
	 */
	public Set<IMenuGroup> getMenuGroups( boolean loadMembers, IUserPrincipal userPrincipalOfInterest) throws com.quatator.security.exception.SecurityException
	{
		APDataCollection menuDataCollection;
		try {
			menuDataCollection = new APDataCollection("menuDefinition", resProvider.getAggregatedXMLResource());
		}
		catch (ResourceException e) {
			// Same unchecked failure as the other lookups when the definition cannot be loaded.
			throw new IllegalStateException("Could not load menuDefinition xml resources.", e); // runtime exception
		}
				
		// Create the return group.
		Set<IMenuGroup> menuGroups = new HashSet<IMenuGroup>();

			// Grab the ids of all the menu groups.
		for( int[] indices : menuDataCollection.createIndexTraversalBasis("menuGroup") )
		{
			// Grab the menu id from the menu group.
			Id menuId = new Id(
					menuDataCollection.getFieldValue( "menuGroup.@id",   indices, "" )
				);
				
			// Now attempt to grab a menu for the menu group.
			IMenuGroup nestedMenuGroup = (IMenuGroup)getMenu( menuId, loadMembers, userPrincipalOfInterest );
			
			// Groups whose lookup returns null are left out of the result.
			if( nestedMenuGroup != null )
			{
				// HashSet iteration does not follow document order, and groups equal under
				// IMenuGroup equality are stored once.
				menuGroups.add( nestedMenuGroup );
			}
		}
		
		return menuGroups;
	}
	
	/**
	 * Retrieves a menu associated with the menuId;  it will determine whether
	 * the menu is a menuGroup or menu.  If the user's principal doesn't have access
	 * to that menu, then null is returned.
	 * @param menuId		menuId to get a menu for.
	 * @return the associated menu
	 * @throws SecurityException
	 */
	public IMenu getMenu(Id menuId) throws com.quatator.security.exception.SecurityException {
		// Always loads the full subtree and filters by the current profile's principal.
		return getMenu(menuId, true, getUserPrincipal() );
	}
	
	
	/***
	 * Get a menu item based on a menu name.
	 * @param menuName Menu name.
	 * @return Associated IMenu.
	 * @throws SecurityException
	 */
	public IMenu getMenu( String menuName )throws com.quatator.security.exception.SecurityException
	{
		APDataCollection menuDataCollection;
		try {
			menuDataCollection = new APDataCollection("menuDefinition", resProvider.getAggregatedXMLResource());
		}
		catch (ResourceException e) {
			throw new IllegalStateException("Could not load menuDefinition xml resources.", e); // runtime exception
		}
		
		// If the menuName is for a menuGroup, then look the menu up by the group's id.
		String baseMenuGroupPath = "menuGroup[@name='" + menuName + "']";
		
		// Group names are checked before member names. Either way the id is resolved again through
		// getMenu(Id), so permission filtering applies.
		if( menuDataCollection.exists(baseMenuGroupPath) )
		{
			// Get the menuId from the menuGroup, so that we can call getMenu
			return getMenu(
					new Id( menuDataCollection.getFieldValue(
								baseMenuGroupPath + ".@id", ""
							)
					)
				   );
		}
		else
		{
			// The menuName may be for a sub-menu (a menuMember), so find the menu member that has the name menuName
			
			String baseMenuMemberPath = "menuGroup.menuMember[@name='" + menuName + "']";
			if( menuDataCollection.exists(baseMenuMemberPath) )
			{
				// Get the menuId from the menuMember, so that we can call getMenu
				return getMenu(
						new Id( menuDataCollection.getFieldValue(
									baseMenuMemberPath + ".@id", ""
								)
						)
				);
			}
		}
		
		// Null when neither a group nor a member has this name.
		return null;
	}
	
	

	/***
	 * Get a IMenu from the security resources based on a &lt;menuMember&gt; URL.
	 * @param menuUrl The URL of the menu item.
	 * @return The IMenu
	 * @throws SecurityException 
	 */
	public IMenu getMenuByUrl( String menuUrl ) throws com.quatator.security.exception.SecurityException
	{
		APDataCollection menuDataCollection;
		try {
			menuDataCollection = new APDataCollection("menuDefinition", resProvider.getAggregatedXMLResource());
		}
		catch (ResourceException e) {
			throw new IllegalStateException("Could not load menuDefinition xml resources.", e); // runtime exception
		}
		
		// If the URL is for a menuMember, then get the menuMember for the URL
		String menuMemberId = menuDataCollection.getFieldValue("menuGroup.menuMember[@url='" + menuUrl + "'].@id", (String)null);
		// Only menuMember url attributes are searched, so a URL matches a menu member, never a
		// group element.
		if( menuMemberId != null )
		{
			return getMenu( new Id(menuMemberId) );
		}
		
		return null;
	}
	

	/***
	 * Get a menu group item based on a menuGroup name.
	 * @param menuName The name of the IMenu group.
	 * @return The IMenu group. 
	 * @throws SecurityException
	 */
	public IMenuGroup getMenuGroupByName( String menuName )throws com.quatator.security.exception.SecurityException
	{
		APDataCollection menuDataCollection;
		try {
			menuDataCollection = new APDataCollection("menuDefinition", resProvider.getAggregatedXMLResource());
		}
		catch (ResourceException e) {
			throw new IllegalStateException("Could not load menuDefinition xml resources.", e); // runtime exception
		}

		// First get the menuId for the name submitted.
		String menuId  = menuDataCollection.getFieldValue("menuGroup[@name='" + menuName + "'].@id", (String)null);
		
		if( menuId != null )
		{
			// The cast holds because the id came from a menuGroup element, which getMenu resolves
			// through its group branch.
			return (IMenuGroup)getMenu( new Id(menuId) );
		}
		
		return null;
	}
	
	
	

	/**
	 * Get the IMenuGroup array of menu groups.  This array includes user
	 * permission which are checked based on the current logged in user's security profile.
	 * @param securityProfile The security profile.
	 * @return An array of menu groups contain their children which are either a IMenu or IMenuGroup.
	 * @throws SecurityException
	 */
	public IMenuGroups getMenuGroups( ISecurityProfile securityProfile ) throws com.quatator.security.exception.SecurityException
	{
		IMenuGroups  menuGroups = MENU_MODEL_FACTORY.createMenuGroups();

		// Use the passed profile when this provider holds none.
		if ( currentProfile == null )
			currentProfile = securityProfile;

		// Retrieve the user principal
		IUserPrincipal userPrincipal = this.getUserPrincipal();
			
		// Filtering uses the principal of the profile held by this provider, which is the passed
		// profile when none was held before.
		for ( IMenuGroup menuGroup : getMenuGroups(true, userPrincipal) )
			if ( null != menuGroup )
				menuGroups.add( menuGroup );
		
		return menuGroups;
	}
	
	
	
	/**
	 * Return the IPermission object associated with the permissionName, as provided by the security
	 * provider.  The purpose of this method is to map the permission name to the IPermission object.
	 * @param permissionName The permission name to retrieve.
	 * @return An IPermission object, or null if the name is empty or no security provider is available.
	 */
	protected IPermission getPermissionByName( String permissionName )
	{
		// An empty name short-circuits before any security provider lookup, so members without a
		// permission attribute get null.
		if ( BaseValidator.checkIsEmpty(permissionName) )
			return null;
		
		IPermission permission			= null;
		ISecurityProvider securityProvider 	= this.getSecurityProvider();
		
		if ( securityProvider != null )
		{
			permission = securityProvider.getPermission( permissionName );
		}
		
		return permission;
	}
	
	
	/**
	 * Returns an instance of a security provider from the Security Profile Manager.
	 * @return ISecurityProvider used throughout the framework, or null if it cannot be obtained.
	 */
	protected ISecurityProvider getSecurityProvider()
	{
		ISecurityProfileManager securityProfileManager 	= null;
		ISecurityProvider securityProvider				= null;
		
		// Initialization and runtime failures of the profile manager are absorbed and yield null,
		// so permission lookup returns null instead of throwing.
		try
		{
			securityProfileManager = SecurityProfileManager.get();
			securityProvider 		= securityProfileManager.getSecurityProvider();
		}
		catch (ExceptionInInitializerError e)
		{}
		catch (RuntimeException e)
		{}
		return securityProvider;
	}
	 
	/**
	 * @return the menu model factory
	 */
	protected static MenuModelFactory getMenuModelFactory() {
		return MENU_MODEL_FACTORY;
	}

}
