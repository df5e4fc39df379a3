/*
 * Builds menu model objects, each through GenericFactory with a configuration property key and a
 * default implementation class name. One shared instance is created when the class is initialized
 * and is returned by get(). createMenu and createMenuGroup then set the id and a type of "menu" or
 * "group" on the new object.
 */
package com.quatator.secure.menu.model.factory;

import com.quatator.factory.GenericFactory;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.secure.menu.model.IMenu;
import com.quatator.secure.menu.model.IMenuGroup;
import com.quatator.secure.menu.model.IMenuGroups;
import com.quatator.secure.menu.model.impl.Menu;
import com.quatator.secure.menu.model.impl.MenuGroup;
import com.quatator.secure.menu.model.impl.MenuGroups;
import com.quatator.shared.APException;

public class MenuModelFactory 
{
	/**
	 * Built during class initialization, so if creation fails the RuntimeException thrown there
	 * surfaces as an ExceptionInInitializerError and the class cannot be used.
	 */
	protected static final MenuModelFactory SINGLETON = createSingleton();
	
	private static MenuModelFactory createSingleton() 
	{
		try {
			return (MenuModelFactory) GenericFactory.create(
			        "menu.model_factory_classname", 
			        MenuModelFactory.class.getName() );
		} catch (APException apEx) {
			ExceptionLogger.log(apEx, MenuModelFactory.class, "createSingleton");
			throw new RuntimeException( apEx );
		}
	}

	public static MenuModelFactory get()
	{
		return SINGLETON;
	}
	
	/**
	 * Logs the checked APException and rethrows it wrapped in a RuntimeException, so the public
	 * create methods declare no checked exceptions.
	 */
	protected Object create( String propertyName, String classNameDefault )
	{
		try {
			return GenericFactory.create(propertyName, classNameDefault);

		} catch (APException apException) {
			ExceptionLogger.log( apException, getClass(), "create");
			throw new RuntimeException( apException );
		}
	}

	public IMenuGroup createMenuGroup( Id userGroupId )
	{
		IMenuGroup menuGroup = (IMenuGroup) this.create(
				"menu.menugroup_classname",
				MenuGroup.class.getName());

		menuGroup.setId( userGroupId );
		menuGroup.setType( "group" );
		return menuGroup;

	}
	
	public IMenu createMenu( Id menuId )
	{
		IMenu menu = (IMenu) this.create(
				"menu.menu_classname",
				Menu.class.getName());

		menu.setId( menuId );
		menu.setType( "menu" );
		return menu;
	}
	
	public IMenuGroups createMenuGroups()
	{
		return (IMenuGroups) this.create(
				"menu.menugroups_classname",
				MenuGroups.class.getName() );
	}
}
