package com.quatator.trandef.provider.builtin;

import com.quatator.connector.model.Connector;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.preconditions.PreConditions;
import com.quatator.trandef.ITransactionEntity;
import com.quatator.utils.AppProperties;

/**
 * Represents an modifier that knows how to alter the specific properties of a <code>Connector</code>.
 */

public class ConnectorModifier extends PageEntityModifier {
    /**
     * Determines if the specified property name is supported by this class. Intended for use by
     * <code>Do</code> if it needs to discover the scope of a property name associated with the
     * <code>Property</code> for which an <code>Entity</code> must be obtained to create the appropriate
     * modifier.
     * @param propertyName The property name to look for.
     * @return <code>true</code> if the property name is recognized, <code>false</code> otherwise.
     */
    public static boolean isSupportedPropertyName( String propertyName ) {
        // Only the two names in SUPPORTED_CONNECTOR_ELEMENT_ALTERATION_TYPES are recognised. A new
        // property needs an entry there and a matching branch in alter.
        return isPropertyInList( SUPPORTED_CONNECTOR_ELEMENT_ALTERATION_TYPES, propertyName );
    }
    
    /**
     * @see java.io.Serializable
     */
    private static final long serialVersionUID = -8688551056270439331L;

    /**
     * Property name representing the "suppressMessageDisplay" flag in an <code>Connector</code>.
     */
    private static final String SUPPRESS_MESSAGE_DISPLAY = "suppressMessageDisplay";

    /**
     * Property name representing the "messageClassFilter" value in an <code>Connector</code>.
     */
    private static final String MESSAGE_CLASS_FILTER = "messageClassFilter";
    
    /**
     * A list of property alteration type names that are supported by this modifier. These reflect
     * the <code>Command</code> types that are supported.
     */
    private static final String[] SUPPORTED_CONNECTOR_ELEMENT_ALTERATION_TYPES = {
    
        SUPPRESS_MESSAGE_DISPLAY,

        MESSAGE_CLASS_FILTER
        
    };

    /**
     * Constructor.
     * @param propertyNameToAlter The name of the property that is to be modified.
     * @param modificationValue The value to which the appropriate property is to be set.
     */
    public ConnectorModifier( final String propertyNameToAlter, final String modificationValue) {
        super( propertyNameToAlter, modificationValue );
    }

    /**
     * @see IDynamicEntity#alter(ITransactionEntity, final PreConditions)
     */
    @Override
    public void alter(final ITransactionEntity pageEntity, final PreConditions preconditions) {
        // Entities that are not Connectors are left untouched, and no error is raised.
        if ( !(pageEntity instanceof Connector) ) {
            return;
        }
        
        // The value is normalised once against the request preconditions before either property is
        // applied.
        final String normalizedModificationValue = getNormalizedModificationValue( preconditions );
        final Connector connector = (Connector)pageEntity;
        
        if ( propertyNameToAlter.equals( SUPPRESS_MESSAGE_DISPLAY ) ) {
            // The value is read as a boolean, with false passed as the default.
            connector.setSuppressMessageDisplay( AppProperties.determineTrueFalseValue( normalizedModificationValue, false ) );
        }
        else if ( propertyNameToAlter.equals( MESSAGE_CLASS_FILTER ) ) {
        	// An empty filter is stored as null rather than as an empty string, which clears any
        	// existing filter.
        	if ( BaseValidator.checkIsEmpty(normalizedModificationValue) ) {
        		connector.setMessageClassFilter( null );
        	} else {
        		connector.setMessageClassFilter( normalizedModificationValue );
        	}
        }
    }

}
