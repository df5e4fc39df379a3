/*
 * Defines a menu that holds other menus, including nested groups, with operations to add, remove
 * and test members, collect names and ids across the nesting, and render itself as HTML.
 */
package com.quatator.secure.menu.model;

import com.quatator.id.Id;

import java.util.Set;

public interface IMenuGroup extends IMenu
{
	public boolean addMember(IMenu member);

	public boolean removeMember(IMenu member);

	public boolean isMember( IMenu member );

	public Set<IMenu> members();

	public String getName();

	public Set<String> getNames();

	public Set<Id> getIds();

	public void setName( String name );

	public String getDescription();

	public void setDescription( String description );
	
	public String generateMenuHTML();
}
