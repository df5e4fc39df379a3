package com.quatator.workitem.impl;

import com.quatator.audit.AuditLink;
import com.quatator.domXML.APDataCollection;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.searchindex.IDataReader;
import com.quatator.searchindex.IndexDataMapper;
import com.quatator.searchindex.SearchIndexFactory;
import com.quatator.security.encryption.EncryptionHelper;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;
import com.quatator.version.VersionNumber;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemStatus;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.solr.common.SolrInputDocument;

/**
 * An base class that encapsulates the common properties of an IWorkItem
 * 
 */
public abstract class AbstractWorkItem implements Cloneable, IWorkItem {

    /**
     * set up the private static logger for the class
     */
    private static final Logger LOGGER = LoggingManager.getLogger(AbstractWorkItem.class.getPackage().getName());
    /**
     * Persisted workItem Creation time
     */
    private static final String CREATION_TIME = "CREATION_TIME";

    /**
     * Entity Name for the work item
     */
    private static final String ENTITY_NAME = "ENTITY_NAME";

    /**
     * Line of business associated to this work item
     */
    private static final String LOB = "LOB";

    /**
     * Persisted workItem Last Update time
     */
    private static final String LASTUPDATE_TIME = "LAST_UPDATE_TIME";

    /**
     * The subject id reference for the user that last updated the underlying work item
     */
    private static final String LASTUPDATED_BY = "LASTUPDATED_BY";

    /**
     * The transaction whose data persists into this WorkItem
     */
    private static final String TRANSACTION_ID = "TRANSACTION_ID";

    /**
     * The transaction type
     */
    private static final String TRANSACTION_TYPE = "TRANSACTION_TYPE";

    /**
     * The creating usergroup
     */
    private static final String USERGROUP_ID = "USERGROUP_ID";

    /**
     * Persisted workItem Id
     */
    private static final String WORKITEM_ID = "WORKITEM_ID";

    /**
     * Persisted workItem Status
     */
    private static final String WORKITEM_STATUS = "WORKITEM_STATUS";

    /**
     * Commit flag for a workitem
     */
    private static final String COMMIT_FLAG = "COMMIT_FLAG";

    /**
     * The id of the user who created the work item.
     */
    private static final String CREATED_BY = "CREATED_BY";

    /**
     * The id of the user currently assigned the work item.
     */
    private static final String OWNER_ID = "OWNER_ID";

    /**
     * The work item group to which the work item is assigned.
     */
    private static final String OWNER_GROUP_ID = "OWNER_GROUP_ID";
    
    private static final String APDATA = "APDATA";
    
    private static final String VERSION = "VERSION";
    
    /**
     * New instances start dirty, so a freshly built work item counts as unsaved until
     * setDirtyFlag(false) is called.
     */
    private boolean dirty = true;

    /**
     * Holds every property by name. A null value is never stored, because setPropertyValue and
     * setDataCollection remove the key instead, so an absent entry and a null value read the same.
     */
    private Map<String, Object> data = new HashMap<String, Object>();

    /**
     * Flag indicating whether the instance is in a serialization mode or not.
     */
    private boolean inSerializationMode = false;

    /**
     * The status goes through setPropertyValue like any property, so the instance stays dirty. A
     * null status leaves no entry.
     */
    public AbstractWorkItem(IWorkItemStatus initialWorkItemStatus) {
        setWorkItemStatus(initialWorkItemStatus);
    }

    @Override
    public Timestamp getCreationTime() {
        return (Timestamp) getPropertyValue(CREATION_TIME);
    }

    @Override
    public void setCreationTime(Timestamp timeStamp) {
        setPropertyValue(CREATION_TIME, timeStamp);
    }

    @Override
    public String getEntityName() {
        return (String) getPropertyValue(ENTITY_NAME);
    }

    @Override
    public String getLOB() {
        return (String) getPropertyValue(LOB);
    }

    @Override
    public Timestamp getLastUpdateTime() {
        return (Timestamp) getPropertyValue(LASTUPDATE_TIME);
    }

    @Override
    public void setLastUpdateTime(Timestamp timeStamp) {
        setPropertyValue(LASTUPDATE_TIME, timeStamp);
    }

    @Override
    public Id getLastUpdatedBy() {
        return (Id) getPropertyValue(LASTUPDATED_BY);
    }

    @Override
    public Object getPropertyValue(String name) {
        // Reads pass encrypt=true and setPropertyValue passes false. In serialization mode a
        // sensitive value therefore leaves encrypted and arrives decrypted, and the map keeps the
        // decrypted form.
        return normalizeSerializedValue(name, data.get(name), true);
    }

    @Override
    public String getTransactionId() {
        return (String) getPropertyValue(TRANSACTION_ID);
    }

    @Override
    public Id getUserGroupId() {
        return (Id) getPropertyValue(USERGROUP_ID);
    }

    @Override
    public Id getWorkItemId() {
        return (Id) getPropertyValue(WORKITEM_ID);
    }

    @Override
    public IWorkItemStatus getWorkItemStatus() {
        return (IWorkItemStatus) getPropertyValue(WORKITEM_STATUS);
    }

    @Override
    public void setEntityName(String entityName) {
        setPropertyValue(ENTITY_NAME, entityName);
    }

    @Override
    public void setLOB(String lob) {
        setPropertyValue(LOB, lob);
    }

    @Override
    public void setLastUpdatedBy(Id subjectId) {
        setPropertyValue(LASTUPDATED_BY, subjectId);
    }

    /**
     * Returns normalized serialized value for a property.
     * @param name The name of the property.
     * @param value The incoming value to normalize.
     * @param encrypt if {@code true}/{@code false} encrypt/decrypt accordingly.
     * @return The normalized value or the incoming value if the encryption feature is not available.
     */
    private Object normalizeSerializedValue(final String name, final Object value, final boolean encrypt) {
        // Only sensitive, non-null values are processed while in serialization mode
        if (!this.inSerializationMode || value == null || !SensitiveFieldsStore.get().isSensitive(name)) {
            // Outside serialization mode, for null values, and for names SensitiveFieldsStore does
            // not flag, the value passes through untouched in either direction.
            return value;
        }
        try {
            if (encrypt) {
                return EncryptionHelper.get().encrypt(value.toString());
            } else {
                return EncryptionHelper.get().decrypt(value.toString());
            }
        } catch (IllegalStateException isException) {
            // If the helper throws IllegalStateException, the failure is logged and the incoming
            // value is kept as it was. The read or write still completes.
            LOGGER.log(Level.SEVERE, String.format("Expecting value for work item property named: '%s' to be encrypted " + //
                    "but was not. Returning incoming value. Exception text: '%s'", name, isException.getMessage()), //
                    isException);
            return value;
        }
    }

    @Override
    public void setPropertyValue(String name, Object value) {
        Object oldValue = this.data.get(name);
        Object newValue = value;
        // Setting an equal value again, or null over an absent entry, returns early and leaves the
        // dirty flag alone. The comparison uses the incoming value before any decryption.
        if (oldValue == null && newValue == null) {
            return;
        } else if (oldValue != null && newValue != null) {
            if (oldValue.equals(newValue)) {
                return;
            }
        }
        if (newValue == null) {
            data.remove(name);
        } else {
            // In serialization mode a sensitive value is decrypted before it is stored.
            data.put(name, normalizeSerializedValue(name, newValue, false));
        }
        dirty = true;
    }

    @Override
    public void setTransaction(String transactionId) {
        setPropertyValue(TRANSACTION_ID, transactionId);
    }

    @Override
    public void setUserGroupId(Id userGroupId) {
        setPropertyValue(USERGROUP_ID, userGroupId);
    }

    @Override
    public void setWorkItemId(Id workItemId) {
        setPropertyValue(WORKITEM_ID, workItemId);
    }

    @Override
    public void setWorkItemStatus(IWorkItemStatus workItemStatus) {
        setPropertyValue(WORKITEM_STATUS, workItemStatus);
    }

    @Override
    public void setCommitFlag(Boolean flag) {
        setPropertyValue(COMMIT_FLAG, flag);
    }

    @Override
    public Boolean getCommitFlag() {
        return (Boolean) getPropertyValue(COMMIT_FLAG);
    }

    @Override
    public Id getCreatedBy() {
        return (Id) getPropertyValue(CREATED_BY);
    }

    @Override
    public void setCreatedBy(Id subjectId) {
        setPropertyValue(CREATED_BY, subjectId);
    }

    @Override
    public Id getOwner() {
        return (Id) getPropertyValue(OWNER_ID);
    }

    @Override
    public void setOwner(Id subjectId) {
        setPropertyValue(OWNER_ID, subjectId);
    }

    @Override
    public Id getOwnerGroupId() {
        return (Id) getPropertyValue(OWNER_GROUP_ID);
    }

    @Override
    public void setOwnerGroupId(Id ownerGroupId) {
        setPropertyValue(OWNER_GROUP_ID, ownerGroupId);
    }

    @Override
    public void setDirtyFlag(boolean isDirty) {
        dirty = isDirty;
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    @Override
    public AuditLink getAuditLink() {
        return AuditLink.create(getWorkItemId(), "workItemId", "work item");
    }

    /**
     * This is a shallow copy: values are shared with the source, and the serialization mode flag
     * is not copied. The map is cleared first, so entries the source lacks are dropped.
     */
    protected final void copy(AbstractWorkItem workItem) {
        this.dirty = workItem.isDirty();
        this.data.clear();
        this.data.putAll(workItem.data);
    }

    @Override
    public String getTransactionType() {
        return (String) getPropertyValue(TRANSACTION_TYPE);
    }

    @Override
    public void setTransactionType(String transactionType) {
        setPropertyValue(TRANSACTION_TYPE, transactionType);
    }

    @Override
    public String toString() {
        StringBuilder stateAsString = new StringBuilder("Id: ");
        stateAsString.append(this.getWorkItemId());
        stateAsString.append(", work item type: ");
        stateAsString.append(this.getWorkItemType());
        stateAsString.append(",");
        stateAsString.append(", in serialization mode: ");
        stateAsString.append(this.isInSerializationMode());
        stateAsString.append(",");
        stateAsString.append(this.isDirty() ? " IS " : " IS NOT ");
        stateAsString.append("dirty, data dump: ");
        // Works on a copy, so removing the data collection for separate printing leaves this
        // instance's map intact.
        Map<String, Object> dataCopy = new HashMap<String, Object>(this.data);
        final APDataCollection apData = (APDataCollection) dataCopy.remove(APDATA);
        stateAsString.append(dataCopy);
        if (apData != null) {
            // KLUDGE.
            // Hiding the APData in a separate debug line so it does not
            // get mixed with the data.
            stateAsString.append(", apdata dump: ");
            stateAsString.append(AppProperties.LINE_BREAK);
            stateAsString.append(apData);
        }
        return stateAsString.toString();
    }

    @Override
    public final SolrInputDocument toSolrInputDocument() throws WorkItemException {
        try {
            // The index map name comes from the subclass and the reader reads the work item's
            // properties. Any APException from lookup or mapping is logged and rethrown as
            // WorkItemException.
            String solrIndex = getSolrIndexMapName();
            IDataReader reader = new com.quatator.searchindex.WorkItemDataReader();
            IndexDataMapper dataMapper = SearchIndexFactory.get().createIndexDataMapper(solrIndex, reader);
            return (SolrInputDocument) dataMapper.createIndexDocument(this);
        } catch (APException apException) {
            ExceptionLogger.log(apException, this.getClass(), "toSolrInputDocument");
            throw new WorkItemException(apException);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        AbstractWorkItem copy = (AbstractWorkItem) super.clone();
        // super.clone copies the map reference. Without a fresh map, copy() would clear the map
        // both instances share and putAll would then add nothing, leaving both empty.
        copy.data = new HashMap<String, Object>();
        copy.copy(this);
        return copy;
    }

    @Override
    public APDataCollection getDataCollection() {
        return (APDataCollection) getPropertyValue(APDATA);
    }

    @Override
    public void setDataCollection(APDataCollection dataCollection) {
        // Bypasses setPropertyValue, so the dirty flag is not changed, no equality check is made
        // and the value is never decrypted on the way in.
        if (dataCollection == null) {
            data.remove(APDATA);
        } else {
            data.put(APDATA, dataCollection);
        }
    }

    @Override
    public VersionNumber getVersion() {
        return (VersionNumber) getPropertyValue(VERSION);
    }

    @Override
    public void setVersion(VersionNumber versionNumber) {
        setPropertyValue(VERSION, versionNumber);
    }

    @Override
    public boolean isInSerializationMode() {
        return this.inSerializationMode;
    }

    @Override
    public void setInSerializationMode(boolean inSerializationMode) {
        this.inSerializationMode = inSerializationMode;
    }
}
