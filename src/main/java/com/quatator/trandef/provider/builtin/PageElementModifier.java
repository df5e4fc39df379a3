package com.quatator.trandef.provider.builtin;

import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.html.elements.ActionElement;
import com.quatator.pagebuilder.BasePageElement;
import com.quatator.pagebuilder.PageScriptPageElement;
import com.quatator.pagebuilder.RosterPageElement;
import com.quatator.preconditions.PreConditions;
import com.quatator.trandef.ITransactionEntity;
import com.quatator.utils.AppProperties;
import com.quatator.utils.text.StringUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom2.Element;

/**
 * Represents an modifier that knows how to alter the specific properties of a <code>PageElement</code>.
 */

public class PageElementModifier extends PageEntityModifier {
	/**
	 * @see java.io.Serializable
	 */
	private static final long serialVersionUID = -2311848202774841372L;

	/**
     * Determines if the specified property name is supported by this class. Intended for use by
     * <code>Do</code> if it needs to discover the scope of a property name associated with the
     * <code>Property</code> for which an <code>Entity</code> must be obtained to create the appropriate
     * modifier.
     * @param propertyName The property name to look for.
     * @return <code>true</code> if the property name is recognized, <code>false</code> otherwise.
     */
    public static boolean isSupportedPropertyName( final String propertyName ) {
        // Recognition depends only on SUPPORTED_PAGE_ELEMENT_ALTERATION_TYPES. New entries may
        // also belong in LOCALIZABLE_TYPES.
        return isPropertyInList( SUPPORTED_PAGE_ELEMENT_ALTERATION_TYPES, propertyName );
    }
    
	/**
	 * Describes an action that is to be added to, or removed from, a roster page element.
	 */
    protected static class ActionModifier implements Serializable {
		/**
		 * @see java.io.Serializable
		 */
		private static final long serialVersionUID = 7575087583803936941L;
		/**
    	 * If <code>true</code>, the action is identified as one that is to be removed;
    	 * otherwise, it is to be added.
    	 */
    	private final boolean remove;
    	
    	/**
    	 * The name of the action element portion (e.g., "prevPage", "nextPage", etc.).
    	 */
    	private final String type;
    	
    	/**
    	 * The ID of the HTML template definition to use for the action (e.g., "button", "formElement"). Used
    	 * only for "add" operations.
    	 */
    	private final String htmlDefinitionId;
    
    	/**
    	 * Constructor.
    	 * @param actionElement The XML element identifying the action to be added to a <code>PageElement</code>.
    	 */
    	public ActionModifier( final Element actionElement ) {
    		// A missing "remove" attribute means the action is added.
    		remove = AppProperties.determineTrueFalseValue( actionElement.getAttributeValue( "remove" ), false );
    		type = actionElement.getAttributeValue( "type" );
    		
    		// A missing type attribute is rejected at construction, so apply never runs with a
    		// null type.
    		if ( type == null ) {
    			throw new IllegalArgumentException( String.format("Invalid type attribute %s found on do/property/action behavior", actionElement.getAttributeValue( "type" )));
    		}
    		
    		// Optional attribute that is null when absent. It is used only when adding a plain
    		// action.
    		htmlDefinitionId = actionElement.getAttributeValue( "htmlDefinitionId" );
    	}
    	
    	/**
    	 * Applies the modifier to the specified target.
    	 * @param rosterPageElement The roster page element against which the accumulated updates are to be
    	 * applied.
    	 */
    	public final void apply( final RosterPageElement rosterPageElement ) {
    		if ( remove ) {
    			removeFrom( rosterPageElement );
    		} else {
    			addTo( rosterPageElement );
    		}
    	}
    	
    	/**
    	 * Adds the declared action to the target roster page element. Base implementation.
    	 * @param rosterPageElement The page element to which the action is to be added.
    	 */
    	protected void addTo( final RosterPageElement rosterPageElement ) {
    		// addSpecifiedAction may return null, in which case nothing more is done.
    		final ActionElement addedAction = rosterPageElement.addSpecifiedAction( type );
    		
    		if ( addedAction != null ) {
    			// The declared definition id is set only if the added action has none of its own
    			// and the declared id is non-empty. An id the action already carries is never
    			// overwritten.
    			if ( StringUtilities.isEmpty( addedAction.getHtmlDefinitionId() ) ) {
    				
    				if ( !StringUtilities.isEmpty( htmlDefinitionId ) ) {
    					addedAction.setHtmlDefinitionId( htmlDefinitionId );
    				}
    			}
    		}
    	}
    		
    	/**
    	 * Removes the declared action from the target roster page element. Base implementation.
    	 * @param rosterPageElement The page element from which the action is to be removed.
    	 */
    	protected void removeFrom( final RosterPageElement rosterPageElement ) {
    		rosterPageElement.removeSpecifiedAction( type );
    	}
    	
    	/**
    	 * @see Object#toString()
    	 */
    	@Override
    	public String toString() {
    		final StringBuilder result;
    		
    		result = new StringBuilder();
    		
    		result.append( super.toString() );
    		result.append( " [");
    		result.append( "remove=" ); result.append( remove); result.append( ", " );
    		result.append( "type=" ); result.append( type); result.append( ", " );
    		result.append( "htmlDefinitionId=" ); result.append( htmlDefinitionId );
    		result.append( "]" );
    		
    		return result.toString();
    	}
    }
    
    /**
     * Specialized ActionModifier that controls the suppression of "add rows" action elements.
     * 
     * @see java.io.Serializable
     */
    private static final class AddActionModifier extends ActionModifier {
    	/**
    	 * @see java.io.Serializable
    	 */
    	private static final long serialVersionUID = 8208161383622180904L;

    	/**
    	 * Constructor.
    	 * @param actionElement The XML element identifying the action to be added to a <code>PageElement</code>.
    	 */
		public AddActionModifier( final Element actionElement ) {
			super( actionElement );
		}

		/**
		 * @see ActionModifier#addTo(RosterPageElement)
		 */
		@Override
		protected void addTo( RosterPageElement rosterPageElement ) {
			// The "add" type toggles a flag instead of inserting an action element. Adding clears
			// the suppression.
			rosterPageElement.setSuppressAddAction( false );
		}

		/**
		 * @see ActionModifier#removeFrom(RosterPageElement)
		 */
		@Override
		protected void removeFrom( RosterPageElement rosterPageElement ) {
			// Removing the "add" action suppresses it rather than deleting an element.
			rosterPageElement.setSuppressAddAction( true );
		}
    }
    
    /**
     * Specialized ActionModifier that controls the suppression of "recover" action elements.
     * 
     * @see java.io.Serializable
     */
    private static final class RecoverActionModifier extends ActionModifier {
    	/**
    	 * @see java.io.Serializable
    	 */
    	private static final long serialVersionUID = 8059931871190566866L;

    	/**
    	 * Constructor.
    	 * @param actionElement The XML element identifying the action to be added to a <code>PageElement</code>.
    	 */
		public RecoverActionModifier( final Element actionElement ) {
			super( actionElement );
		}

		/**
		 * @see ActionModifier#addTo(RosterPageElement)
		 */
		@Override
		protected void addTo( RosterPageElement rosterPageElement ) {
			// The "recover" type also maps to a flag. Adding enables recovery and removing
			// disables it.
			rosterPageElement.setEnableRecover( true );
		}

		/**
		 * @see ActionModifier#removeFrom(RosterPageElement)
		 */
		@Override
		protected void removeFrom( RosterPageElement rosterPageElement ) {
			rosterPageElement.setEnableRecover( false );
		}
    }
    
    /**
     * List of properties that are modifiable for action elements.
     * 
     * @param propertyElement The element from which the information is to be discerned.
     * @return See above.
     */
    private static List<? extends ActionModifier> buildActionModifierList( final Element propertyElement ) {
    	// Only direct children named "action" in the property element's own namespace are
    	// considered. propertyElement must not be null.
    	final List<Element> actionXMLElements = propertyElement.getChildren( "action", propertyElement.getNamespace() );
    	final List<ActionModifier> actionModList;
    	
    	// With no action children, the shared immutable empty list is returned and no list is
    	// allocated.
    	if ( actionXMLElements.isEmpty() ) {
    		return Collections.emptyList();
    	}
    	
    	actionModList = new ArrayList<>();
    	
    	for ( Element actionXMLElement : actionXMLElements ) {
    		final String type = actionXMLElement.getAttributeValue( "type" );
    		
    		// "add" and "recover" map to the flag-toggling subclasses. Every other type goes to
    		// the base class, which adds or removes the named action.
    		if ( "add".equals( type ) ) {
    			actionModList.add( new AddActionModifier( actionXMLElement ) );
    		} else if ( "recover".equals( type ) ) {
    			actionModList.add( new RecoverActionModifier( actionXMLElement ) );
    		} else {
    			actionModList.add( new ActionModifier( actionXMLElement) );
    		}
    	}
    	
    	// Read-only, so the modifier's action list cannot change after construction.
    	return Collections.unmodifiableList( actionModList );
    }
    

    /**
     * A list of property alteration type names that are supported by this modifier. These reflect
     * the <code>Command</code> types that are supported. Note that new types must also be added to
     * the localizable list if the type is one that can asssume a localized value.
     */
    private static final String[] SUPPORTED_PAGE_ELEMENT_ALTERATION_TYPES = {
    	
    	"legend",
    	
    	"javascript",
    	
    	"dataFilter",
    	
    	"maxEntries",
    	
    	"minEntries",
    	
    	"enableRecover",
    	
    	"emptyRosterMessage",
    	
        "customRosterReaderClassName",
        
        "action",
        
        "hopeless"
    };

    /**
     * List of action element modifiers to be applied to an action when run on this element.
     */
    private final List<? extends ActionModifier> actionModifiers;
    
    /**
     * Constructor.
     * @param propertyNameToAlter The name of the property that is to be modified.
     * @param modificationValue The value to which the appropriate property is to be set.
     * @param propertyElement The property element that generated this modifier.
     */
    public PageElementModifier( final String propertyNameToAlter, final String modificationValue, final Element propertyElement ) {
    	super( propertyNameToAlter, modificationValue );
    					
        // Built for every property name, but it is only used when the property is "action".
        actionModifiers = buildActionModifierList( propertyElement );
    }

    /**
     * Attempts to alter the contents of the specified entity using the values held by this modifier.
     * @param pageEntity The target of the alteration. This will be a <code>PageElement</code> 
     * instance.
     * @param preconditions The pre-conditions associated with the current request.
     * @see IDynamicEntity#alter(ITransactionEntity, final PreConditions)
     */
    @Override
    public void alter(final ITransactionEntity pageEntity, final PreConditions preconditions) {
        // Entities that are not page elements are ignored.
        if ( !(pageEntity instanceof BasePageElement ) ) {
            return;
        }
        
        final String normalizedModificationValue = getNormalizedModificationValue( preconditions );
        final BasePageElement pageElement = (BasePageElement)pageEntity;
        
        if ( "legend".equals( propertyNameToAlter ) ) {
        	pageElement.setLegend( normalizedModificationValue );
        }
        else if ( "hopeless".equals( propertyNameToAlter ) ) {
        	final boolean hopeless = AppProperties.determineTrueFalseValue( normalizedModificationValue, false );
        	
            pageElement.setHopeless( hopeless );
        }
        else if ( "javascript".equals( propertyNameToAlter ) && ( pageElement instanceof PageScriptPageElement ) ) {
        	((PageScriptPageElement)pageElement).setScriptSource( normalizedModificationValue );
        }
        else if ( pageElement instanceof RosterPageElement ) {
        	// Any other property name falls through to roster handling, including "javascript" on
        	// a non-script element. For non-roster elements such names do nothing.
        	alter( (RosterPageElement)pageElement, normalizedModificationValue );
        }
    }
    
    /**
     * Alters the property named within <code>propertyNameToAlter</code> on the specified roster page element, with 
     * the specified value.
     * @param rosterPageElement The roster page element to be altered.
     * @param modificationValue The normalized value to which the property is to be set.
     */
    private void alter( final RosterPageElement rosterPageElement, final String modificationValue ) {
    	String normalizedModificationValue = modificationValue;
    	
    	if ( "dataFilter".equals( propertyNameToAlter ) ) {
    		
    		// An empty filter is stored as null, which leaves the roster without a filter
    		// expression.
    		if ( normalizedModificationValue.length() == 0 ) {
    			normalizedModificationValue = null;
    		}
    		
    		rosterPageElement.setDataFilterExpression( normalizedModificationValue );
    	}
    	else if ( "maxEntries".equals( propertyNameToAlter ) ) {
    		// parseInt throws NumberFormatException on empty or non-numeric values. The same
    		// applies to minEntries.
    		rosterPageElement.setMaxEntries( Integer.parseInt(normalizedModificationValue) );
    	}
    	else if ( "minEntries".equals( propertyNameToAlter ) ) {
    		rosterPageElement.setMinEntries( Integer.parseInt(normalizedModificationValue) );
    	}
    	else if ( "enableRecover".equals( propertyNameToAlter ) ) {
    		// Unlike the other boolean properties, this one passes true as the default.
    		final boolean isEnabled = AppProperties.determineTrueFalseValue( normalizedModificationValue, true );
    		
    		rosterPageElement.setEnableRecover( isEnabled );
    	}
    	else if ( "emptyRosterMessage".equals( propertyNameToAlter ) ) {
    		
    		// Empty messages are stored as null, not as empty strings.
    		if (BaseValidator.checkIsEmpty(normalizedModificationValue)) {
    			normalizedModificationValue = null;
    		}
    		
    		rosterPageElement.setEmptyRosterMessage( normalizedModificationValue );
    	}
    	else if ( "customRosterReaderClassName".equals( propertyNameToAlter ) ) {
    		
    		// An empty class name is stored as null.
    		if (BaseValidator.checkIsEmpty(normalizedModificationValue)) {
    			normalizedModificationValue = null;
    		}
    		
    		rosterPageElement.setCustomRosterReaderClassName( normalizedModificationValue );
    	}
    	else if ( "action".equals( propertyNameToAlter ) ) {
    		
    		// Actions are applied in document order, so a later action can undo an earlier one.
    		// For example, add then remove of type "add" leaves the add action suppressed.
    		for ( ActionModifier actionModifier : actionModifiers ) {
    			actionModifier.apply( rosterPageElement );
    		}
    	}
    }
    
    /**
	 * @see IDynamicEntity#isLocalizable()
	 */
	@Override
	public boolean isLocalizable() {
        // Only legend and emptyRosterMessage are localizable.
        return isPropertyInList( LOCALIZABLE_TYPES, this.propertyNameToAlter );
    }

    /**
     * A list of property alteration type names that are used to further determine if a specific
     * attribute can have its value localized.  This list is only populated for the attributes
     * that support multilingual values.
     */
    private static final String[] LOCALIZABLE_TYPES =
    {
        "legend",
        "emptyRosterMessage"
    };
}
