package com.quatator.trandef.provider.builtin;

import com.quatator.html.elements.BalloonFieldHelper;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.BaseFieldHelper;
import com.quatator.html.elements.BaseListElement;
import com.quatator.html.elements.BaseTextElement;
import com.quatator.html.elements.MessageElement;
import com.quatator.preconditions.PreConditions;
import com.quatator.trandef.ITransactionEntity;
import com.quatator.utils.AppProperties;

import java.util.List;

/**
 * Represents an modifier that knows how to alter the specific properties of a <code>BaseElement</code> including
 * form field elements such as <code>BaseFieldElement</code>.
 */

public class FieldElementModifier extends PageEntityModifier {

    /**
     * @see java.io.Serializable
     */
    private static final long serialVersionUID = -992865869317672289L;

    /**
     * Determines if the specified property name is supported by this class. Intended for use by
     * <code>Do</code> if it needs to discover the scope of a property name associated with the
     * <code>Property</code> for which an <code>Entity</code> must be obtained to create the appropriate
     * modifier.
     * @param propertyName The property name to look for.
     * @return <code>true</code> if the property name is recognized, <code>false</code> otherwise.
     */
    public static boolean isSupportedPropertyName( final String propertyName ) {
        // Recognition depends only on SUPPORTED_FIELD_ELEMENT_ALTERATION_TYPES. A name listed
        // there without a branch in alter is accepted but changes nothing.
        return isPropertyInList( SUPPORTED_FIELD_ELEMENT_ALTERATION_TYPES, propertyName );
    }
         
    /**
     * A list of property alteration type names that are supported by this modifier. These reflect
     * the <code>Command</code> types that are supported.
     */
    private static final String[] SUPPORTED_FIELD_ELEMENT_ALTERATION_TYPES =
    {
        "message",
        "required",
        "optionListReferenceTag",
        "label",
        "helpText",
        "defaultValue",
        "readonly",
        "maxLength",
        "minLength",
        "length",
        "id",
        "groupId",
        "styleClass",
        "value",
        "hopeless"
    };

    /**
     * Constructor.
     * @param propertyNameToAlter The name of the property that is to be modified.
     * @param modificationValue The value to which the appropriate property is to be set.
     */
    public FieldElementModifier( final String propertyNameToAlter, final String modificationValue) {
        super( propertyNameToAlter, modificationValue );
    }
    

    /**
     * @see IDynamicEntity#alter(ITransactionEntity, final PreConditions)
     */
    @Override
    public void alter(final ITransactionEntity pageEntity, final PreConditions preconditions ) {
        
    	// Entities that are not BaseElements are ignored.
    	if (!(  pageEntity instanceof BaseElement ) ) {
            return;
        }
      
        // Normalised once here. defaultValue, id and groupId are normalised a second time through
        // getNormalizedValue, while label and value use this result directly.
        final String normalizedModificationValue = getNormalizedModificationValue( preconditions );
        final BaseElement baseElement = (BaseElement)pageEntity;
        
        if (  propertyNameToAlter.equals( "required" )  ) {
        	// The boolean properties parse their value with false passed as the default.
        	boolean required = AppProperties.determineTrueFalseValue( normalizedModificationValue, false );
        	
            baseElement.setRequired( required );
        }
        else if (  propertyNameToAlter.equals( "readonly" ) ) {
        	boolean readOnly = AppProperties.determineTrueFalseValue( normalizedModificationValue, false );
        	
            baseElement.setReadOnly( readOnly );
        }
        else if (  propertyNameToAlter.equals( "hopeless" ) ) {
        	boolean hopeless = AppProperties.determineTrueFalseValue( normalizedModificationValue, false );
        	
            baseElement.setHopeless( hopeless );
        }
        else if (  propertyNameToAlter.equals( "maxLength" ) ) {
        	// parseInt runs before the type check, so an empty or non-numeric value throws
        	// NumberFormatException even when the element is not a text element.
        	int maxLength = Integer.parseInt( normalizedModificationValue );
        	
        	if (  pageEntity instanceof BaseTextElement ) {
        		((BaseTextElement)baseElement).setMaxLength( maxLength );
        	}
        }
        else if (  propertyNameToAlter.equals( "minLength" ) ) {
        	// The same rule applies as for maxLength: parsing happens before the type check and
        	// may throw.
        	int minLength = Integer.parseInt( normalizedModificationValue );
        	
        	if (  pageEntity instanceof BaseTextElement ) {
        		((BaseTextElement)baseElement).setMinLength( minLength );
        	}
        }
        else if (  propertyNameToAlter.equals( "length" ) ) {
        	// The same rule applies as for maxLength: parsing happens before the type check and
        	// may throw.
        	int length = Integer.parseInt( normalizedModificationValue );
        	
        	if (  pageEntity instanceof BaseTextElement ) {
        		((BaseTextElement)baseElement).setLength( length );
        	}
        }
        else if (  propertyNameToAlter.equals( "message" ) ) {
        	
        	// message is applied only to MessageElements. Other elements ignore it.
        	if (  pageEntity instanceof MessageElement ) {
        		((MessageElement)baseElement).setMessage( normalizedModificationValue );
        	}
        }
        else if (  propertyNameToAlter.equals( "styleClass" ) ) {
        	
        	// styleClass is likewise applied only to MessageElements, not to every BaseElement.
        	if (  pageEntity instanceof MessageElement ) {
        		((MessageElement)baseElement).setStyleClass( normalizedModificationValue );
        	}
        }
        else if (  propertyNameToAlter.equals( "optionListReferenceTag" ) ) {
        	if (  pageEntity instanceof BaseListElement ) {
        		((BaseListElement)baseElement).setOptionListReferenceTag( normalizedModificationValue );
        	}
        }
        else if (  propertyNameToAlter.equals( "label" ) ) {
        	baseElement.setLabel( normalizedModificationValue );
        }
        else if (  propertyNameToAlter.equals( "helpText" ) ) {
        	// An existing balloon helper is reused, and a new one is created only when none is
        	// found. Repeated calls therefore update a single helper instead of stacking new ones.
        	BalloonFieldHelper helper = (BalloonFieldHelper)findFieldHelper( baseElement, BalloonFieldHelper.class );
        	boolean addFieldHelper = false;
        	
        	if ( helper == null ) {
        		addFieldHelper = true;
        		helper = new BalloonFieldHelper( baseElement );
        	}
        	
        	helper.setBalloonText(  normalizedModificationValue );
        	
        	// A newly created helper is attached only after its text is set.
        	if ( addFieldHelper ) {
        		baseElement.addFieldHelper( helper );
        	}
        }
        else if (  propertyNameToAlter.equals( "defaultValue" ) ) {
        	baseElement.setDefaultValue( getNormalizedValue( preconditions, normalizedModificationValue ) );
        }
        else if (  propertyNameToAlter.equals( "id" ) ) {
        	final String id = getNormalizedValue( preconditions, normalizedModificationValue );

            baseElement.setId( id );
            
            // The element name is kept equal to the id, so both change together.
            baseElement.setElementName( id );
        }
        else if (  propertyNameToAlter.equals( "value" ) ) {
        	final String id = normalizedModificationValue;

            baseElement.setValue( id );
            
            // Marks the value as explicitly changed, in addition to setting it.
            baseElement.setIsValueChange( true );
        }
        else if (  propertyNameToAlter.equals( "groupId" ) ) {

            baseElement.setGroupId( getNormalizedValue( preconditions, normalizedModificationValue ) );
        }
    }
    
    /**
     * Search the element for an instance of the field helper specified by <code>searchClass</code> and
     * returns the matching <code>BaseFieldHelper</code> found.  Otherwise, null if no match is found.
     * @param baseElement The input <code>BaseElement</code> containing the helper to use.
     * @param searchClass The class name to match on.
     * @return The matching field helper if found, otherwise null.
     */
    private static BaseFieldHelper findFieldHelper( final BaseElement baseElement, final Class<?> searchClass ) {
        final List<BaseFieldHelper> fieldHelperList = baseElement.getFieldHelpers();
        
        if (  fieldHelperList != null ) {
            for ( final BaseFieldHelper candidate : fieldHelperList) {
                
            	// Matching is by exact class name, so an instance of a subclass of searchClass
            	// does not match.
            	if ( candidate.getClass().getName().equals( searchClass.getName()) ) {
                    return candidate;
                }
            }
        }
        // Also returns null when the element has no helper list at all.
        return null;
    }
    
    /**
	 * @see IDynamicEntity#isLocalizable()
	 */
	@Override
	public boolean isLocalizable() {
        // Only message, label and helpText are localizable. All other supported properties report
        // false.
        return isPropertyInList( LOCALIZABLE_TYPES, this.propertyNameToAlter );
    }

    /**
     * A list of property alteration type names that are used to further determine if a specific
     * attribute can have its value localized.  This list is only populated for the attributes
     * that support multilingual values.
     */
    private static final String[] LOCALIZABLE_TYPES =
    {
        "message",
        "label",
        "helpText"
    };
}
