package com.quatator.secure.menu.model;

import com.quatator.security.model.IPermission;
import com.quatator.security.model.IStandardIdentity;
import com.quatator.security.model.IUpdateInfoAccessor;

import java.io.Serializable;

/**
 * The IMenu interface is model of menu referenced on the UI
 * The menu system is secured by associating a permission with each menu.
 */
public interface IMenu extends IStandardIdentity,
								IUpdateInfoAccessor,
								Comparable<IMenu>,
								Serializable,
								Cloneable

{
	/**
	 * The menu description
	 * @return non-null string reference
	 */
	public String getDescription();

	/**
	 * The menu action
	 * @return non-null string reference
	 */
	public String getUrl();

	/**
	 * The menu name
	 * @return non-null string reference
	 */
	public String getName();

	/**
	 * The menu name is the base of the localized label key when a group renders its menu HTML.
	 */
	public void setName( String name );

	public void setDescription( String description );

	public void setUrl( String url );

	/**
	 * The model factory sets this to "group" for menu groups and to "menu" for plain menus.
	 */
	public String getType();
	public void setType( String type );

	/**
	 * True for menu groups. A group is still an IMenu and carries its own permission.
	 */
	public boolean isMenuGroup();


	/**
	 * The Permission required to execute the underlying menu action
	 * @param permissions
	 * @see IPermission
	 */
	public void setPermission(IPermission permissions);

	/**
	 * The permission set
	 * @return the permission associated with this menu
	 */
	public IPermission getPermission();

	/**
	 * Test a menu based on the associated permission
	 * @param securityProfile
	 * @return true if the user has the specified permission, false otherwise
	 */
	public boolean checkPermission(IPermission securityProfile);

	/**
	 * Groups append each member to their own text, so this decides how members print.
	 */
	public String toString();

	/**
	 * Clone
	 * @return the newly cloned instance
	 */
	public Object clone();

	/**
	 * Get the ordinal number ordering for the menu
	 * @return the ordinal number
	 */
	public int getOrderNumber();

	/**
	 * Set the ordinal number ordering for the menu
	 * @param orderNumber the new number
	 */
	public void setOrderNumber(int orderNumber);
	
}
