package com.quatator.secure.menu.provider;

import com.quatator.id.Id;
import com.quatator.secure.menu.model.IMenu;
import com.quatator.secure.menu.model.IMenuGroup;
import com.quatator.secure.menu.model.IMenuGroups;
import com.quatator.security.model.IUserPrincipal;
import com.quatator.security.profile.ISecurityProfile;

import java.util.Set;

/**
 * Interface describing the requirements of clients implementing a menu loading implementation.
 *
 */
public interface IMenuProvider {

	/**
	 * Set the current user's profile for retrieving all the menus which the current user is authorized to 
	 * access.
	 * @param securityProfile The user profile. 
	 */
	public void setCurrentProfile(ISecurityProfile securityProfile);
	
	
	
	/**
	 * Get the IMenuGroup array of menu groups for the security profile passed in.  This array includes user
	 * permission which are checked based on the current logged in user's security profile.
	 * @param securityProfile The security profile.
	 * @return An array of menu groups contain their children which are either a IMenu or IMenuGroup.
	 * @throws SecurityException
	 */
	IMenuGroups getMenuGroups( ISecurityProfile securityProfile ) throws com.quatator.security.exception.SecurityException;
	
	/**
	 * Get the IMenuGroup array of menu groups for the security profile passed in.  This array includes user
	 * permission which are checked based on the current logged in user's security profile.
	 * @param loadMembers Set true to load all Menu/MenuGroups
	 * @param userPrincipalOfInterest If set not null restrict the menu to this user.
	 * @return An array of menu groups contain their children which are either a IMenu or IMenuGroup.
	 * @throws SecurityException
	 */
	Set<IMenuGroup> getMenuGroups( boolean loadMembers, IUserPrincipal userPrincipalOfInterest)throws com.quatator.security.exception.SecurityException;
	
	
	
	/***
	 * Get a menu item based on a menuID.
	 * @param menuId Id.
	 * @return Associated IMenu.
	 * @throws SecurityException
	 */
	IMenu getMenu ( Id menuId ) throws com.quatator.security.exception.SecurityException;
	
	
	
	/***
	 * Get a menu item based on a menu name.
	 * @param menuName Menu name.
	 * @return Associated IMenu.
	 * @throws SecurityException
	 */
	IMenu getMenu( String menuName )throws com.quatator.security.exception.SecurityException;
	
	
	
	/***
	 * Get a IMenu from the security resources based on a &lt;menuMember&gt; URL.
	 * @param menuUrl The URL of the menu item.
	 * @return The IMenu
	 * @throws SecurityException 
	 */
	IMenu getMenuByUrl( String menuUrl ) throws com.quatator.security.exception.SecurityException;
	
	
	
	/***
	 * Get a menu group item based on a menuGroup name.
	 * @param menuName The name of the IMenu group.
	 * @return The IMenu group. 
	 * @throws SecurityException
	 */
	IMenuGroup getMenuGroupByName( String menuName )throws com.quatator.security.exception.SecurityException;
}
