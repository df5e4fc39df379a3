package com.quatator.connector.model;

import com.quatator.connector.IConnector;
import com.quatator.fieldvalidation.connector.BuiltinFieldValConnectorManager;
import com.quatator.locale.ResourceBundleName;
import com.quatator.pagebuilder.Page;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.product.EntityType;
import com.quatator.product.locale.IResourceBundleInfoProvider;
import com.quatator.product.locale.ResourceBundleEntry;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.trandef.ITransactionEntity;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.trandef.provider.TransactionDefinitionProvider;
import com.quatator.utils.AppProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

/**
 * This class represents a {@link Connectors} as a TDL model entity.
 * 
 *
 */
public class Connectors implements ITransactionEntity {

    /** The type property values */
    public enum Type {
        display, process
    };
    
    
    /** The enable validations property values */
    public enum EnableValidations {
        first, last, manual
    };

    /** The parent {@link Page} */
    private final Page parent;
    
    /** The type */
    private final Type type;

    /** The connectors element */
    private final Element connectorsElement;
    
    /** The compound key */
    private final CompoundKey key;
    
    /** The map of the connector instances contained in the connectors element */
    private final Map<String, BasicItem> connectorsMap = new HashMap<String, BasicItem>();
    
    /** The map of the instruction instances contained in the connectors element */
    private final Map<String, BasicItem> instructionsMap = new HashMap<String, BasicItem>();
    
    /** flag indicating whether standard collations should be applied */
    private final boolean standardCollation;

    /** fully qualified name of the workflow manager implementation class */
    private final String workflowManagerClassName;

    /** determines whether and where the built-in field validation connector is added */
    private final EnableValidations enableValidations;

    /** name of the connectors element */
    public final static String CONNECTORS_ELEMENT_NAME = "connectors";
    
    /**
     * Construct using the parameterized argument listing.
     * 
     * @param parent
     *            the parent page
     * @param connectorsElement
     *            the connectors element of the page definition
     */
    public Connectors(Page parent, Element connectorsElement) {
        this.parent = parent;
        this.connectorsElement = connectorsElement;
        this.type = getType(this.connectorsElement);
        this.key = new CompoundKey(false, parent.getKey(), this.type.name());
        // Standard collation defaults to true when parsed from XML, but is false for connectors
        // built without an element.
        this.standardCollation = AppProperties.determineTrueFalseValue(connectorsElement.getAttributeValue("standardCollation", Boolean.TRUE.toString()), true);
        this.enableValidations = getEnableValidations(connectorsElement, this.type);
        this.workflowManagerClassName = this.connectorsElement.getAttributeValue("workflowManagerClassName");
        
        // the instances contained in connector or instruction maps may, or may not, correlate 1:1 with the 
        // related xml elements because items can be excluded by the transaction definition provider and
        // a built-in field validation connector may be added.
        
        
        List<Element> children;

        // Connectors are parsed before setUpBuiltinFieldValConnector runs, because the "last"
        // position must follow the parsed connectors.
        children = connectorsElement.getChildren("connector");
        this.initialize(this.connectorsMap, children);
        
        children = connectorsElement.getChildren("instruction");
        this.initialize(this.instructionsMap, children);

        this.setUpBuiltinFieldValConnector();
    }

    /**
     * Constructs this instance
     * 
     * @param parent
     *            the parent page
     * @param type
     *            the type property value
     */
    public Connectors(Page parent, Type type) {
        this.parent = parent;
        this.connectorsElement = null;
        this.type = type;
        this.key = new CompoundKey(false, parent.getKey(), this.type.name());
        this.standardCollation = false;
        this.workflowManagerClassName = null;
        this.enableValidations = getDefaultEnableValidationsForType(this.type);
        this.setUpBuiltinFieldValConnector();
    }
    
    /**
     * Creates the built-in field validation connector according to the enable validations setting and lets the
     * transaction definition provider alter or exclude it based on the current {@link PreConditions}.
     */
    private void setUpBuiltinFieldValConnector() {
        Connector fieldValConnector = null;
        
        if (this.enableValidations.equals(EnableValidations.first)) {
            // Sequence -1 lies below every parsed sequence, which starts at 1, placing this
            // connector ahead of the others.
            fieldValConnector = BuiltinFieldValConnectorManager.createConnector(this, -1);
        } else if (this.enableValidations.equals(EnableValidations.last)) {
            // With three connector elements this connector gets sequence 4, even when some were
            // excluded; with an empty map, as in the element-less constructor, it gets 1.
            int lastSequence = (this.connectorsElement == null) ? this.connectorsMap.size()
                    : this.connectorsElement.getChildren("connector").size();
            fieldValConnector = BuiltinFieldValConnectorManager.createConnector(this, lastSequence + 1);
        }
        if (fieldValConnector != null) {
            PreConditions preConditions = PreConditionsStore.getPreConditions();
            TransactionDefinitionProvider tdp = this.parent.getOwningTransaction().getTransactionDefinitionProvider();
            // Without a provider the connector is kept unaltered.
            int interestLevel = 0;
            if (tdp != null) {
                interestLevel = tdp.interestLevelInConnectorEntity(fieldValConnector.getKey(), preConditions);
            }
            // 4: the provider alters the entity; 1: the provider excludes it
            if (interestLevel == TransactionDefinitionProvider.INTEREST_LEVEL_ALTER) {
                tdp.alterConnectorEntity(fieldValConnector, preConditions);
            }
            // Any level other than 1 keeps the connector, including a level of 4 after the
            // alteration above.
            if (!(interestLevel == TransactionDefinitionProvider.INTEREST_LEVEL_EXCLUDE)) {
                this.addConnector(fieldValConnector);
            }
        }     
    }
    
    /**
     * Default enable validations value for a connectors type.
     * 
     * @param type the parsed value of the type
     * @return EnableValidations of the type "process" results in "first"
     */
    private static EnableValidations getDefaultEnableValidationsForType(Type type) {
        // Process connectors get field validations first by default; display connectors get none
        // unless configured.
        if (type.equals(Type.process)) {
            return EnableValidations.first;
        }
        return EnableValidations.manual;
    }

    /**
     * Get the type attribute from the connectors element.
     * @param connectorsElement the connectors element
     * @return the connectors type
     */
    private static Type getType(Element connectorsElement) {
        // Without a type attribute the element is treated as process; any other value must match a
        // Type constant exactly.
        return Enum.valueOf(Type.class, connectorsElement.getAttributeValue("type", Type.process.name()));
    }
    
    /**
     * Get the enableValidations attribute from the connectors element.
     * @param connectorsElement the connectors element
     * @param type the connectors type
     * @return EnableValidations value
     */
    private static EnableValidations getEnableValidations(Element connectorsElement, Type type) {
        return Enum.valueOf(EnableValidations.class, 
                connectorsElement.getAttributeValue("enableValidations", getDefaultEnableValidationsForType(type).name()));
    }
    
    /**
     * Helper to initialize instance variables and construct subordinate children.
     * @param mapToUpdate the map to add child instances to
     * @param children the list of child elements 
     */
    private void initialize(Map<String, BasicItem> mapToUpdate, List<Element>children) {
        // Sequences count every child element, including ones excluded below, so kept items can
        // have gaps, e.g. 1 and 3.
        int sequence = 0;
        PreConditions preConditions = PreConditionsStore.getPreConditions();
        TransactionDefinitionProvider tdp = this.parent.getOwningTransaction().getTransactionDefinitionProvider();

        // each of the sub-types below require a scan on what is of interest
        for (Element child: children) {
            BasicItem item = this.create(child, ++sequence);
            // Without a provider or preconditions every item is kept unaltered.
            if ((tdp != null) && (preConditions != null)) {
                int interestLevel = tdp.interestLevelInConnectorEntity(item.getKey(), preConditions);
                // Level 1 excludes the item, so it never enters the map.
                if (interestLevel == TransactionDefinitionProvider.INTEREST_LEVEL_EXCLUDE) {
                    continue;
                }
                // Only connectors can be altered; an instruction at level 4 is kept as parsed.
                if ((interestLevel == TransactionDefinitionProvider.INTEREST_LEVEL_ALTER)
                        && (item instanceof Connector)) {
                    tdp.alterConnectorEntity((Connector)item, preConditions);
                }
            }
            // Items are keyed by unique id, so a later item with the same id replaces an earlier
            // one.
            mapToUpdate.put(item.getUniqueId(), item);
        }
    }

    @Override
    public List<ITransactionEntity> getChildren() {
        List<ITransactionEntity> bothConnectorsAndInstructions = new ArrayList<ITransactionEntity>();
        // Connectors come first, then instructions, each in its own ordered list.
        bothConnectorsAndInstructions.addAll((Collection<? extends ITransactionEntity>) (Collection) this.getConnectors());
        bothConnectorsAndInstructions.addAll(this.getInstructions());
        return bothConnectorsAndInstructions;
    }

    @Override
    public EntityType getEntityType() {
        return EntityType.CONNECTORS;
    }

    @Override
    public CompoundKey getKey() {
        return this.key;
    }

    /**
     * @see com.quatator.trandef.ITransactionEntity#getParent()
     */
    @Override
    public ITransactionEntity getParent() {
        return this.parent;
    }

    @Override
    public String getTitle() {
        return this.getUniqueId();
    }

    @Override
    public String getUniqueId() {
        // The type name doubles as id and title, e.g. "process".
        return this.getType().name();
    }
    
    /**
     * Returns the "type" attribute
     * 
     * @return the type
     */
    public Type getType() {
        return this.type;
    }

    /**
     * The factory method used to create Connector or Instruction entities based on element name (connector or instruction).
     * @param connectorElement the xml element
     * @param sequence the 1-based index position of the connector or instruction
     * @return the created item
     */
    public final BasicItem create(Element connectorElement, int sequence) {
        
        String type = connectorElement.getName();
        
        // Element names other than connector or instruction yield null.
        if (type.equals("connector")) {
            String newType = connectorElement.getAttributeValue("type");
            if (newType.equals(Connector.Type.XARC.name())) {
                return new XArcConnector(this, connectorElement, sequence);
            } else if (newType.equals(Connector.Type.custom.name())) {
                return new CustomConnector(this, connectorElement, sequence);
            } else if (newType.equals(Connector.Type.BUILTIN_FIELD_VALS.name())) {  // native built-in field validation connector
                // A built-in field validation connector named in XML is created without passing
                // this element.
                return BuiltinFieldValConnectorManager.createConnector(this, sequence);
            }
            // Types without their own subclass here, such as STANDARD_MESSAGE_COLLATOR, become a
            // plain Connector.
            return new Connector(this, connectorElement, sequence);
            
        } else if (type.equals("instruction")) {
            return new Instruction(this, connectorElement, sequence);
        }
        return null;
    }
    
    /**
     * Dynamically add a connector
     * @param connector the connector to add
     */
    public final void addConnector(BasicItem connector) {
       // A connector with an id already present replaces the existing entry.
       this.connectorsMap.put(connector.getUniqueId(), connector);
    }
    
    /**
     * Removes a connector
     * @param connectorId the id of the connector to be removed.
     * @return the connector removed
     */
    public final BasicItem removeConnector(String connectorId) {
        return this.connectorsMap.remove(connectorId);
    }
    
    
    /**
     * Returns the {@link IConnector connectors}
     * 
     * @return the connector collation
     */
    public List<IConnector> getConnectors() {
        // The map is unordered, so the list is rebuilt from it on every call.
        return (List<IConnector>) SequencedBasedMapToOrderedListAgent.getInstance().getMapAsOrderedList(this.connectorsMap);
    }    
    
    /**
     * Returns the {@link Instruction instructions}
     * 
     * @return the collation of instructions
     */
    public List<Instruction> getInstructions() {
       return (List<Instruction>) SequencedBasedMapToOrderedListAgent.getInstance().getMapAsOrderedList(this.instructionsMap);
    }
    
    /**
     * @return whether standard collations should be applied
     */
    public boolean applyStandardCollation() {
        return this.standardCollation;
    }
    
    /**
     * Gets enable validations.
     * 
     * @return determines whether and where the built-in field validation connector is added
     */
    public EnableValidations getEnableValidations() {
        return this.enableValidations;
    }
    
    @Override
    public String toString() {
        StringBuilder stateAsString = new StringBuilder();
        stateAsString.append("Type: ").append(this.type).append(", ");
        stateAsString.append("key: ").append(this.key).append(", ");        
        stateAsString.append("enable validations: ").append(this.enableValidations).append(", ");
        stateAsString.append("standard collation: ").append(this.standardCollation).append(", ");
        stateAsString.append("connector instances: { ").append(this.connectorsMap).append("}");
        stateAsString.append(", instruction instances: { ").append(this.instructionsMap).append("}");
        return stateAsString.toString();
    }
    
    /**
     * Calculates and returns how many items are in total contained in the connectorsMap and instructionsMap objects
     * 
     * @return the size of the combined objects
     */
    public int size() {
        // Both maps are counted after exclusions and any added built-in connector.
        int size = connectorsMap.size();
        size += instructionsMap.size();
       return size;
    }
    
    /**
     * @param connectorsElements the elements
     * @param connectorsType the type
     * @return the size of a matching element, if not found returns zero
     */
    public static int size(List<Element> connectorsElements, Type connectorsType) {
        // Only the first element of the requested type is counted; later ones are ignored.
        for (Element connectorsElement: connectorsElements) {
            Type type = getType(connectorsElement);
            if (type.equals(connectorsType)) {
                EnableValidations enableValidations = getEnableValidations(connectorsElement, type);
                int adjustment = 0;
                if (!enableValidations.equals(EnableValidations.manual)) {
                    adjustment = 1;
                }
                // Every child element counts, connectors and instructions alike, plus one for an
                // automatic field validation connector: three children with enableValidations
                // first give 4. Exclusions are not applied here.
                return connectorsElement.getChildren().size() + adjustment;
            }
        }
        return 0;
    }

    /**
     * @return the workflowManagerClassName
     */
    public String getWorkflowManagerClassName() {
        return this.workflowManagerClassName;
    }
    
    /**
     * Retrieves the associated resource bundle name
     * 
     * @return the resource bundle name
     */
    @Override
    public ResourceBundleName getResourceBundleName() {
       return this.getParent().getResourceBundleName();
    }
    
    /**
     * Extracts the resource bundle key for this transaction entity
     * 
     * @return the resource bundle key
     */
    @Override
    public ResourceEntityKey getResourceBundleNameKey() {
        return this.getParent().getResourceBundleNameKey();
    } 
    
    /**
     * Retrieves all resource bundle strings associated with this transaction entity.
     * 
     * @return a non-<code>null </code> instance
     */
    @Override
    public List<ResourceBundleEntry> getEntries() {
        return IResourceBundleInfoProvider.NO_ENTRIES;
    }
    
    
}
