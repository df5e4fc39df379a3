package com.quatator.connector.model;

import com.quatator.connector.Action;
import com.quatator.connector.ConnectorDataBundle;
import com.quatator.connector.ConnectorScope;
import com.quatator.connector.ExecutionData;
import com.quatator.connector.IConnector;
import com.quatator.connector.IConnectorManager;
import com.quatator.connector.IConnectorProcessor;
import com.quatator.connector.StandardResultCollationConnectorManager;
import com.quatator.factory.GenericFactory;
import com.quatator.fieldvalidation.connector.BuiltinFieldValConnectorManager;
import com.quatator.logging.LoggingManager;
import com.quatator.product.EntityType;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Element;

/**
 * This class represents a connector as a TDL model entity.
 *
 */
public class Connector extends BasicItem implements IConnector {

    private static final Logger LOGGER = LoggingManager.getLogger(Connector.class.getPackage().getName());

    /** Types of supported pre-configured connectors */
    public enum Type {
        XARC, custom, BUILTIN_FIELD_VALS, STANDARD_MESSAGE_COLLATOR
    };

    /** The type of this connector */
    protected final Type type;

    /** flag indicating whether this connector supports pre-validation mode */
    protected final boolean supportsPrevalidation;

    /** flag indicating whether this connector's display identifier should not be displayed. */
    protected boolean suppressMessageDisplay;

    /** An optional pipe ('|') separated of message classes which should be used by this connector. */
    protected String messageClassFilter;

    /** The user actions on which this connector will execute */
    protected final Map<String, String> userActions = new HashMap<String, String>();

    /** The scope of this connector */
    protected final ConnectorScope scope;
    
    /**
     * Constructs this instance
     * 
     * @param parent
     *            {@link Connectors} instance
     * @param connectorElement
     *            XML element specifying this properties of this connector instance
     * @param type
     *            explicitly indicates the {@link Type} property parsed from the <code>connectorElement</code>
     * @param sequence
     *            the index of this connector
     */
    Connector(Connectors parent, Element connectorElement, Type type, int sequence) {
        super(parent, connectorElement, sequence);
        this.type = type;
        // Both flags are false unless the attribute says otherwise.
        this.suppressMessageDisplay = AppProperties.determineTrueFalseValue(connectorElement.getAttributeValue(
                "suppressMessageDisplay", Boolean.FALSE.toString()), false);
        this.supportsPrevalidation = AppProperties.determineTrueFalseValue(connectorElement.getAttributeValue(
                "supportsPrevalidation", Boolean.FALSE.toString()), false);
        this.messageClassFilter = connectorElement.getAttributeValue("messageClassFilter");
        List<Element> children = connectorElement.getChildren("executeWhen");
        int executeWhenSequence = 0;
        for (Element executeWhenEl : children) {
            // An executeWhen without an id is keyed by its position written in binary, e.g. the
            // third gets "11". A repeated id replaces the earlier action.
            this.userActions.put(executeWhenEl.getAttributeValue("id", Integer.toBinaryString(++executeWhenSequence)),
                    executeWhenEl.getAttributeValue("userAction"));
        }
        // Without a scope attribute the connector has page-or-aggregate scope.
        String scopeName = connectorElement.getAttributeValue("scope", ConnectorScope.PAGE_OR_AGGREGATE_SCOPE.getName());
        this.scope = ConnectorScope.acquire(scopeName);
    }
    
    /**
     * Constructs this instance
     * 
     * @param parent
     *            {@link Connectors} instance
     * @param connectorElement
     *            XML element specifying this properties of this connector instance
     * @param sequence
     *            the index of this connector
     */
    public Connector(Connectors parent, Element connectorElement, int sequence) {
        // The type attribute must match a Type constant exactly, including case; a missing or
        // unknown value makes Enum.valueOf throw.
        this(parent, connectorElement, Enum.valueOf(Type.class, connectorElement.getAttributeValue("type")), sequence);
    }
    
    @Override
    public final EntityType getEntityType() {
        return EntityType.CONNECTOR;
    }

    /**
     * Returns a Set of action values for executeWhen elements for this connector step stored in the {@link #userActions}
     * map.
     * 
     * @return set of actions
     */
    public final Set<String> getUserActions() {
        // A copy is returned, and actions listed under several executeWhen ids appear once.
        Set<String> actionsAsSet = new HashSet<String>();
        actionsAsSet.addAll(this.userActions.values());
        return actionsAsSet;
    }

    /**
     * Returns the connector type from the <code>connector</code> element's <code>type</code> attribute.
     * 
     * @return connector type
     */
    public final Type getType() {
        return this.type;
    }

    /**
     * Utility method to create a connector manager by class name
     * 
     * @param className
     *            name of class to instantiate
     * @return a non-<code>null</code> connector manager
     */
    protected IConnectorManager createByName(String className) {
        try {
            return (IConnectorManager) GenericFactory.create(className);
        } catch (APException apException) {
            // The checked factory failure becomes unchecked, so callers never get back a null
            // manager.
            throw new IllegalArgumentException(apException);
        }
    }

    /**
     * This method is responsible for return the pre-defined stock connector manager instances.
     * 
     * @return the configured connector manager
     */
    protected IConnectorManager getConnectorManager() {
        IConnectorManager connectorManager;
        // A custom type has no branch here and reaches the exception below.
        if (type.equals(Type.BUILTIN_FIELD_VALS)) { // native built-in field validation connector
            connectorManager = new BuiltinFieldValConnectorManager();
        } else if (type.equals(Type.STANDARD_MESSAGE_COLLATOR)) {
            connectorManager = new StandardResultCollationConnectorManager();
        } else if (type.equals(Type.XARC)) {
            // The XArc manager class can be replaced through this application property.
            String xarcConnectorManagerClassName = AppProperties.getAppProperties().getStringProperty(
                    "xarc_connector_manager_class_name", "com.quatator.xarc.connector.XArcConnectorManager");
            connectorManager = createByName(xarcConnectorManagerClassName);
        } else {
            throw new IllegalArgumentException("Unrecognized connector type: " + type);
        }
        return connectorManager;
    }
    
    /** 
     * Creates the connector manager for this connector and binds it to the given connector processor and to this
     * connector.
     * 
     * @param connectorProcessor the Connector processor instance related to this execution
     * @return a specific Connector manager implementation
     */
    @Override
    public IConnectorManager getConnector(IConnectorProcessor connectorProcessor) {
        // A fresh manager is created on every call and bound to this processor and connector
        // before it is returned.
        IConnectorManager connectorManager = this.getConnectorManager();
        connectorManager.setConnectorProcessor(connectorProcessor);
        connectorManager.setConnector(this);
        return connectorManager;
    }

    /**
     * Returns <code>true</code> if the current {@link ExecutionData} instance, along with its embedded user action and
     * its <code>action</code> element configuration, match such that this connector step should be executed.
     * 
     * @return boolean flag <code>true</code> if this connector step should be executed
     */
    @Override
    public boolean shouldExecute(ExecutionData executionData) {
        ConnectorDataBundle dataBundle = executionData.getDataBundle();
        if (dataBundle != null) {
            // A connector whose scope is outside the bundle's scope filter never runs, whatever
            // its actions say.
            ConnectorScope filter = dataBundle.getConnectorScopeFilter(ConnectorScope.PAGE_OR_AGGREGATE_SCOPE);
            if (!filter.contains(this.getScope())) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.fine("Cancelled execution of connector due to a connector scope filter: " 
                                    + filter.toString() + "; connector state: " + this.toString());
                }
                return false;
            }
        }
        
        if (executionData.inPreValidationMode()) {
            // In pre-validation mode only the pre-validation support decides; user actions are not
            // consulted.
            return this.supportsPreValidation();
        }
        
        if (executionData.isDisplaySide()) {
            // On the display side, a connector with no non-upload actions runs unless in upload
            // writer mode; otherwise the action loop decides.
            if ((dataBundle != null && dataBundle.isUploadWriterMode()) || Action.hasNonUploadUserActions(this.userActions)) {
                // let's have another look below, note that above we may test an action outside the display phase (e.g., load-To-save). 
            } else {
                return true;    // display phase and no user actions
            }
        } else {
            // On the process side, a connector without executeWhen entries runs unless in upload
            // writer mode.
            if (this.userActions.isEmpty() && (dataBundle == null || !dataBundle.isUploadWriterMode())) {
               return true;
            }   
        }
        
        // Any one matching action is enough to run the step.
        for (String userAction: this.userActions.values()) {
            Action action = Action.create(userAction);
            if (action.shouldExecute(executionData)) {
                return true;
            }
        }
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("Cancelled execution of connector due to configured actions; connector state: " 
                                    + this.toString());
        }
        return false;
    }

    @Override
    public String getId() {
        return this.getUniqueId();
    }

    /**
     * Returns <code>true</code> if this connector supports pre-validation mode.
     * @return  a boolean value indicating whether this connector supports pre-validation mode.
     */
    @Override
    public boolean supportsPreValidation() {
        // The built-in field validation connector always supports pre-validation, whatever its
        // attribute says.
        if (this.type.equals(Type.BUILTIN_FIELD_VALS)) { // native built-in field validation connector
            return true;
        }
        return this.supportsPrevalidation;    
    }
    @Override
    public Element getConnectorElementRoot() {
        return this.getMetaData();
    }

    /**
     * A flag indicating whether this connector's display identifier should not be displayed.
     * 
     * @return a boolean flag
     */
    @Override
    public boolean suppressMessageDisplay() {
        return this.suppressMessageDisplay;
    }

    /**
     * Sets whether the display of messages should be suppressed.
     * 
     * @param suppressMessageDisplay
     *            flag indicating whether the display of messages should be suppressed
     */
    public void setSuppressMessageDisplay(boolean suppressMessageDisplay) {
        this.suppressMessageDisplay = suppressMessageDisplay;
    }

    /**
     * An optional pipe ('|') separated of message classes which should be used by this connector.
     * 
     * @return the message class filter
     */
    @Override
    public String getMessageClassFilter() {
        return this.messageClassFilter;
    }

    /**
     * An optional pipe ('|') separated of message classes which should be used by this connector.
     * 
     * @param messageClassFilter
     *            the message class filter
     */
    public void setMessageClassFilter(String messageClassFilter) {
        this.messageClassFilter = messageClassFilter;
    }

    /**
     * @return the scope of this connector
     */
    @Override
    public ConnectorScope getScope() {
        return this.scope;
    }

    @Override
    public String toString() {
        StringBuilder stateAsString = new StringBuilder(super.toString());
        stateAsString.append(", scope : ").append(this.getScope());
        stateAsString.append(this.type.name());
        stateAsString.append(", supportsPrevalidation : ").append(this.supportsPreValidation());
        stateAsString.append(", suppressMessageDisplay : ").append(this.suppressMessageDisplay());
        stateAsString.append(", messageClassFilter : ").append(this.getMessageClassFilter());
        stateAsString.append(", user actions : ").append(this.getUserActions());
        return stateAsString.toString();
    }
}
