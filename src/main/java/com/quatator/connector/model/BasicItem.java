package com.quatator.connector.model;

import com.quatator.locale.ResourceBundleName;
import com.quatator.product.locale.IResourceBundleInfoProvider;
import com.quatator.product.locale.ResourceBundleEntry;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.trandef.ITransactionEntity;
import com.quatator.trandef.provider.CompoundKey;

import java.util.List;

import org.jdom2.Element;

/**
 * This is the base class for the {@link Connector} and {@link Instruction} model objects
 * 
 *
 */
public abstract class BasicItem implements ITransactionEntity, Sequenced {
    
    

    /** Parent {@link Connectors} instance */
    protected final Connectors parent;
    
    /** The meta-data element describing this entity */ 
    protected final Element metaData;
    
    /** The compound Key */
    protected final CompoundKey key;
    
    /** The unique identifier of this entity*/ 
    protected final String id;
    
    /** The title */
    protected final String title;
    
    /** The index of this invocation with respect to the containing page */
    protected final int sequence;
    
    /**
     * Constructs an instance
     * 
     * @param parent {@link Connectors} instance 
     * @param metaData defines the meta-data describing this connector
     * @param sequence index of this invocation with respect to the containing page
     */
    protected BasicItem(Connectors parent, Element metaData, int sequence) {
        this.sequence = sequence;
        this.parent = parent;
        this.metaData = metaData;
        // Without an id attribute the sequence becomes the id, e.g. the third item gets "3".
        this.id = metaData.getAttributeValue("id", Integer.toString(this.sequence));
        // The key nests this id under the parent's key, so the parent's key must already exist
        // when this runs.
        this.key = new CompoundKey(false, parent.getKey(), this.id);
        this.title = metaData.getAttributeValue("title");
    }

   
    @Override
    public CompoundKey getKey() {
        return this.key;
    }

    @Override
    public ITransactionEntity getParent() {
        return this.parent;
    }
    
    

    @Override
    public String getTitle() {
        return this.title;
    }

    
    @Override
    public String getUniqueId() {
        return this.id;
    }

    @Override
    public int hashCode() {
        // Equality and hash use only the id, so two items with the same id are equal even when
        // their parents, types or sequences differ.
        return this.id.hashCode();
    }
    
    @Override
    public boolean equals(Object compareTo) {
        if (compareTo instanceof BasicItem) {
            BasicItem other = (BasicItem) compareTo;
            return other.getUniqueId().equals(this.getUniqueId());
        }
        return false;
    }

    @Override
    public int getSequence() {
        return this.sequence;
    }
    
    @Override
    public List<ITransactionEntity> getChildren() {
        // These items are leaves; null stands for no children.
        return null;
    }
    
    /**
     * Retrieves the meta-data for this item
     * 
     * @return the meta-data
     */
    public Element getMetaData() {
        return this.metaData;
    }
    

    /**
     * Retrieves the associated resource bundle name
     * 
     * @return the resource bundle name
     */
    @Override
    public ResourceBundleName getResourceBundleName() {
       // Resource bundle details are always taken from the parent Connectors.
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
    
    @Override
    public String toString() {
        StringBuffer stateAsString = new StringBuffer();
        stateAsString.append("entity type: ").append(this.getEntityType()).append(", ");
        stateAsString.append("id: ").append(this.id).append(", ");
        stateAsString.append("sequence: ").append(this.sequence).append(", ");
        stateAsString.append("key: ").append(this.key);
        return stateAsString.toString();
    }
}
