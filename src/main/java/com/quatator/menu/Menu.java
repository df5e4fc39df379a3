package com.quatator.menu;

import com.quatator.webshared.IWebsharedConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * A menu containing a title and its entries.
 */
public final class Menu {

  private final List<MenuEntry> menuEntries;
  private final String menuTitle;
  private static final int DEFAULT_MENU_ARRAY_SIZE = 10;

  public Menu( String menuTitle ) {

    menuEntries = new ArrayList<MenuEntry>( DEFAULT_MENU_ARRAY_SIZE );
    this.menuTitle = menuTitle;
  }

  /**
   * @return the menuEntries
   */
  public List<MenuEntry> getMenuEntries() {
    // Returns the live list, so a caller that modifies it changes this menu directly.
    return this.menuEntries;
  }

  /*
   * Builds map of menu entries using menu entry name as a key
   */
  public Map<String, MenuEntry> getMenuMap() {
    // Built fresh on every call. If two entries share a name, the later entry replaces the earlier
    // one in the map.
    final Map<String, MenuEntry> menuMap = new HashMap<String, MenuEntry>();
    for ( final MenuEntry menuEntry : menuEntries ) {
      menuMap.put( menuEntry.getName(), menuEntry );
    }
    return menuMap;
  }

  /*
   * Package access, so menu entries cannot be added from outside this package
   */
  void addEntry( MenuEntry menuEntry ) {
    menuEntries.add( menuEntry );
  }

  /**
   * @return the menuTitle
   */
  public String getMenuTitle() {
    return this.menuTitle;
  }

  @Override
  public String toString() {
    final StringBuilder asString = new StringBuilder( "Menu begin {" );
    asString.append( IWebsharedConstants.LINE_BREAK );
    asString.append( "\t" );
    asString.append( "Title: '" );
    asString.append( menuTitle );
    asString.append( "'" );
    asString.append( IWebsharedConstants.LINE_BREAK );
    for ( final MenuEntry menuEntry : menuEntries ) {
      asString.append( "\t" );
      asString.append( menuEntry.toString() );
      asString.append( IWebsharedConstants.LINE_BREAK );
    }
    asString.append( "}" );
    return asString.toString();
  }
}
