/*
 * Implements a menu that contains other menus, where members may themselves be groups, so the
 * structure nests. Membership tests, removal and the name and id collections walk the nesting
 * recursively, descending only into members that are IMenuGroup instances. generateMenuHTML fills
 * the MENU_TABLE template, replacing its @menuEntry line with one filled MENU_ENTRY template per
 * direct member, in compareTo order.
 */
package com.quatator.secure.menu.model.impl;

import com.quatator.html.elements.HTMLTemplateManager;
import com.quatator.id.Id;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.secure.menu.model.IMenu;
import com.quatator.secure.menu.model.IMenuGroup;
import com.quatator.utils.text.HtmlTransliterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MenuGroup extends Menu implements IMenuGroup
{

	private static final long serialVersionUID = 9200534115287387999L;
	
	/**
	 * Holds direct members only. Duplicates are decided by the members' equals and hashCode, so
	 * addMember returns false for a menu already present.
	 */
	protected Set<IMenu> members = new HashSet<IMenu>();

	/* (non-Javadoc)
	 * @see com.quatator.secure.menu.model.impl.Menu#isMenuGroup()
	 */
	@Override public boolean isMenuGroup()
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see com.quatator.secure.menu.model.IMenuGroup#addMember(com.quatator.secure.menu.model.IMenu)
	 */
	public boolean addMember(IMenu menu) 
	{
		return members.add( menu );
	}
	
	/* (non-Javadoc)
	 * @see com.quatator.secure.menu.model.IMenuGroup#isMember(com.quatator.secure.menu.model.IMenu)
	 */
	public boolean isMember(IMenu menu)
	{
		// look at the groups immediate members
		boolean isMember = members.contains( menu );
		
		if( isMember )
		{
			return true;
		}
		else
		{
			// ask all member groups to search
			Iterator<IMenu> membersIterator = members.iterator();
			while( membersIterator.hasNext() )
			{
				IMenu entry = membersIterator.next();
				
				// Only groups are searched further, depth first, and the first nested group that
				// reports the menu ends the search with true.
				if( entry instanceof IMenuGroup )
				{
					isMember = ((IMenuGroup)entry).isMember(menu);
					
					if( isMember )
					{
						return true;
					}
				}
			}
		}
		
		return false;
	}

	/* (non-Javadoc)
	 * @see com.quatator.secure.menu.model.IMenuGroup#members()
	 */
	public Set<IMenu> members()
	{
		// Returns a new set so callers cannot change this group's members through it; the member
		// objects themselves are shared.
		return new HashSet<IMenu>( members );
	}

	/* (non-Javadoc)
	 * @see com.quatator.secure.menu.model.IMenuGroup#removeMember(com.quatator.secure.menu.model.IMenu)
	 */
	public boolean removeMember(IMenu menu)
	{
		boolean isMember = members.remove( menu );
		
		if( isMember )
		{
			return true;
		}
		else
		{
			// ask all member groups to search
			Iterator<IMenu> membersIterator = members.iterator();
			// When the menu is not a direct member, it is removed from the first nested group that
			// holds it; other nested groups containing the same menu keep it.
			while( membersIterator.hasNext() )
			{
				IMenu entry = membersIterator.next();
				
				if( entry instanceof IMenuGroup )
				{
					isMember = ((IMenuGroup) entry).removeMember(menu);
					
					if( isMember )
					{
						return true;
					}
				}
			}
		}
		
		return false;
		
	}


	public String toString()
	{
		StringBuffer stateAsString = new StringBuffer();

		stateAsString.append( "Group id:");
		stateAsString.append( id );
		stateAsString.append( " name:");
		stateAsString.append( name );

		if( description != null )
		{
			stateAsString.append( " description:");
			stateAsString.append( description );
		}

		// Example: an empty group with no description and no update info prints as "Group id:<id>
		// name:<name> is empty".
		if( members.size() == 0 )
		{
			stateAsString.append( " is empty" );
		}
		else
		{
			stateAsString.append( " contains members: { " );
		}

		Iterator<IMenu> memberIterator = members.iterator();

		while( memberIterator.hasNext() )
		{
			IMenu menu = memberIterator.next();
			stateAsString.append( " " );
			stateAsString.append( menu );
		}
		
		if( members.size() > 0 )
		{
			stateAsString.append( " } " );
		}
		
		if( null != updateInfo )
		{
			stateAsString.append( "Update information: ");
			stateAsString.append( updateInfo );
		}
		
		return stateAsString.toString();
	}

	/* (non-Javadoc)
	 * @see com.quatator.secure.menu.model.impl.Menu#compareTo(com.quatator.secure.menu.model.IMenu)
	 */
	@Override
	public int compareTo(IMenu another) 
	{
		// Returns -1 whenever the other item is not a group, so this group sorts before it; two
		// groups fall back to Menu's ordering.
		if( !( another instanceof IMenuGroup ) )
		{
			return -1;	
		}
		
		return super.compareTo(another);
	}
	
	/**
	 * Collects this group's own name plus, recursively, the names of nested groups; names of plain
	 * menu members are not included.
	 */
	public Set<String> getNames()
	{
		Set<String> names = new HashSet<String>();
		names.add( getName() );
		
		// ask all member groups to search
		Iterator<IMenu> membersIterator = members.iterator();
		while( membersIterator.hasNext() )
		{
			IMenu entry = membersIterator.next();
			
			if( entry instanceof IMenuGroup )
			{
				names.addAll( ((IMenuGroup)entry).getNames() );
			}
		}
		
		return names;
	}
	
	/**
	 * Same walk as getNames but for ids; the set keeps only one copy of an id that occurs in more
	 * than one place.
	 */
	public Set<Id> getIds()
	{
		Set<Id> ids = new HashSet<Id>();
		ids.add( getId() );
		
		// ask all member groups to search
		Iterator<IMenu> membersIterator = members.iterator();
		while( membersIterator.hasNext() )
		{
			IMenu entry = membersIterator.next();
			
			if( entry instanceof IMenuGroup )
			{
				ids.addAll( ((IMenuGroup)entry).getIds() );
			}
		}
		
		return ids;
	}
	
	/**
	 * Returns the localized text for the value, looked up in the core prompts bundle
	 * under the prefix plus the value with spaces replaced by underscores;
	 * falls back to the value itself
	 * @param value
	 * @param prefix
	 * @return the localized text
	 */
	private String getLocalizedText(String value, String prefix)
	{
		// Example: value "User Admin" with prefix "menu.Name." gives the key
		// "menu.Name.User_Admin".
		String rbPropertyKey = value.replace(' ', '_');
			
		return ResourceBundleManager.get().getString(
			ILocaleConstants.CORE_PROMPTS_BUNDLE, prefix + rbPropertyKey, value);
		}

	/* (non-Javadoc)
	 * @see com.quatator.secure.menu.model.IMenuGroup#generateMenuHTML()
	 */
	public String generateMenuHTML()
	{
        // A group with no direct members renders as an empty string, without loading any template.
        if(members().size()==0)
        {
            return "";
        }
		
		List<String> templateLines = HTMLTemplateManager.getTemplate( "MENU_TABLE" );
		
		int numberTemplateLines = templateLines.size();
		for( int ix = 0 ; ix < numberTemplateLines ; ix++ )
		{
			String token = templateLines.get(ix);
			// Lines beginning with @ are placeholders; only @menuEntry is replaced here, and any
			// other @ line is left as it is.
			if( token.length() > 0 && token.substring(0, 1).equals( "@" ) )
			{
				StringBuffer sb = new StringBuffer();
				
				if( token.equals( "@menuEntry" ) )
				{
					// Sorting a copy of the members by compareTo fixes the order in which entries
					// appear in the table.
					List<IMenu> sortedList = new ArrayList<IMenu>(members());
				    Collections.sort(sortedList);
					
					Iterator<IMenu> it = sortedList.iterator();										
					while( it.hasNext() )
					{
						IMenu menu = it.next();
						
						// The entry template is fetched again for each member because its
						// placeholder lines are overwritten in place with set below.
						List<String> menuEntryTemplate = HTMLTemplateManager.getTemplate( "MENU_ENTRY" );
						
						for( int i = 0; i < menuEntryTemplate.size(); i++ )
						{
							String menuToken = menuEntryTemplate.get(i);
							
							switch ( menuToken )
							{
								case "@id" :
									menuEntryTemplate.set( i, menu.getId().toString() );
									break;
								
								case "@url" :
									menuEntryTemplate.set( i, menu.getUrl() );
									break;
									
								case "@name" :
									menuEntryTemplate.set( i, getLocalizedText(menu.getName(), "menu.Name."));
									break;
									
								case "@title" :
									// The localized description is HTML-encoded before it is
									// placed in the entry.
									menuEntryTemplate.set( i, HtmlTransliterator.encode( getLocalizedText(menu.getDescription(), "menu.Description.")));
									break; 

								default:
									break;
									
							}// switch
							
						} // for - menuEntryTemplate
						
						sb.append( printHTML(menuEntryTemplate) );
						
					} // while
					
					// The @menuEntry line becomes all rendered entries joined together.
					templateLines.set( ix, sb.toString());
					
				} //if equals 
			} //if token
					
		} // for - template
		
		return printHTML(templateLines);
	}

	private String printHTML( List<String> templateLines )
	{
		// Capacity is a guess of 50 characters per line; lines that are null or exactly "\r\n" are
		// skipped when joining.
		StringBuffer sb = new StringBuffer( 50 * templateLines.size() );
        
		for( int ix = 0 ; ix < templateLines.size() ; ix++ )
		{
			String htmlText = templateLines.get(ix);
			
			if( htmlText != null && !htmlText.equals("\r\n"))
			{
				sb.append( htmlText );
			} 
		}
		
		return sb.toString();
	}
}
