/*
 * Defines a collection of menu groups that is also a secured resource, with lookup of a group by
 * its name.
 */
package com.quatator.secure.menu.model;

import com.quatator.security.resource.ISecureResource;

import java.util.Set;

public interface IMenuGroups extends ISecureResource
{
	public boolean add( IMenuGroup group );
	public boolean remove( IMenuGroup group );
	public Set<IMenuGroup> get();
	public IMenuGroup get( String menuGroupName );
	public Set<String> getMenuGroupNames();

}
