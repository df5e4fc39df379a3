package com.quatator.workitem.impl;

import com.quatator.audit.AuditLink;
import com.quatator.audit.AuditRecord;
import com.quatator.audit.core.AuditManager;
import com.quatator.audit.core.events.AuditWorkItemAddEvent;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.view.IView;
import com.quatator.domXML.view.ViewKey;
import com.quatator.domXML.view.ViewRepository;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.html.elements.BaseElement;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.resource.CompiledResourceEntity;
import com.quatator.resource.IResourceProvider;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceType;
import com.quatator.resource.XMLCompiledResourceEntity;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.IUserGroups;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.IWorkItemStatusManager;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Facilitates the creation of different work items based on various parameters such as transaction id and product
 * code.
 * 
 */
public abstract class AbstractWorkItemManager implements IWorkItemManager {

    /**
     * Used to Manage work item statuses
     */
    private final IWorkItemStatusManager workItemStatusManager = WorkItemFactory.createWorkItemStatusManager();
    
    /**
     * A hook that allows the business entity specific workItemManager the opportunity to convert from 
     * an Acord value to a workItem value type.  The value type passed to the workitem is converted from its 
     * stored Acord value data type.  Business Entity Specific implementations can have their own set of valueTypes
     * e.g.  addressItem.  Business Entity Specific implementations of the convertCustomXMLValueToWorkItemValue return the 
     * converted value without regard for any type other than addressItem
     * 
     * @param dataType
     * @param xmlValue
     * @param workItemName
     * @return Object specific to a business entity implementation, null will be returned by default indicating that the
     * conversion is not supported
     * @throws WorkItemException
     */
    protected Object convertCustomXMLValueToWorkItemValue(final WorkItemDataValueType dataType, final String xmlValue, final String workItemName) throws WorkItemException{
    	
    	// The default supports no custom type. Null tells transfer there is no value, and transfer
    	// then passes null to the work item unless an earlier entry already set that property.
    	return null;
    }
    /**
     * This method converts string values found in DOM XML to a IWorkItem value type.  The value type passed to the workitem is converted from its 
     * stored String data type.
     * @param dataType the data type of the object to return.  This information is obtained from the mapping resource file
     * @param acordValue the value to convert represented in Acord XML.
     * @param workItemName the name to associate with the work item value.  This is the value used for storage and retrieval of the value within a work item.
     * @return Object, null of the value could not be converted.
     * 
     * @throws WorkItemException if there was a problem with the return value type
     */
    protected final Object convertAcordValueToWorkItemValue(final WorkItemDataValueType dataType, String acordValue, final String workItemName) throws WorkItemException{
    
        // String values return before the emptiness check, so a null or empty string reaches the
        // work item as is; every other type turns empty input into null. dataType must be
        // non-null, since this call sits outside the try.
        if(dataType.equals(WorkItemDataValueType.string)){
            return acordValue;
        }
        
        if(BaseValidator.checkIsEmpty(acordValue)){
            return null;
        }
        // Any parse failure is wrapped in WorkItemException, e.g. "12.5" as numeric makes
        // Integer.valueOf throw. A WorkItemException from the subclass hook is wrapped again.
        try {
            
            if(dataType.equals(WorkItemDataValueType.date)){
                return new APDate(acordValue);
            }
            
            // decimal gives a Double while bigdecimal keeps the text's scale: "12.50" becomes 12.5
            // as a Double but 12.50 as a BigDecimal.
            if (dataType.equals(WorkItemDataValueType.decimal)) {
                return Double.valueOf(acordValue);
            }
             
            if (dataType.equals(WorkItemDataValueType.bigdecimal)) {
                return new BigDecimal(acordValue);
            }
              
            if (dataType.equals(WorkItemDataValueType.numeric)) {
                return Integer.valueOf(acordValue);
            }
                    
            if(dataType.equals(WorkItemDataValueType.status)){
                    
                // Status arrives as an integer code and is resolved through the status manager by
                // that Id.
                int statusCode = Integer.parseInt(acordValue);
                return getWorkItemStatusManager().get(new Id(statusCode));
            }
                    
            if (dataType.equals(WorkItemDataValueType.id_integer)) {
                return new Id(Integer.parseInt(acordValue));
            }
            if (dataType.equals(WorkItemDataValueType.bool)) {
                
                // "0" and "1" are rewritten as "false" and "true" so numeric flags go through the
                // same parser as word values.
                if (acordValue.equals("0")) {
                    acordValue = Boolean.FALSE.toString();
                }
                else if (acordValue.equals("1")) {
                    acordValue = Boolean.TRUE.toString();
                }
                return AppProperties.determineTrueFalseValue(acordValue, false);
            }
            if (dataType.equals(WorkItemDataValueType.id_string)) {
                return new Id(acordValue);
            }
            
            // parsing information not available for this data type,
            // let a subclass parse it.
                
            return convertCustomXMLValueToWorkItemValue(dataType, acordValue, workItemName);
        }
        catch (Exception e) {
            throw new WorkItemException(e);
        }       
    }

    @Override
    public void transfer(final APDataCollection apdata, final Transaction transaction, final IWorkItem workItem, ISecurityProfile securityProfile) throws WorkItemException {
        try {
            // The update time is stamped only when the data collection is dirty, and before the
            // map lookup, so it is set even when no mapping applies.
            if (apdata.isDirty()) {
                workItem.setLastUpdateTime(new APDate().getTimestamp());
            }
            
            final IResourceProvider resourceProvider = ResourceProvider.getResourceProvider(ResourceType.ACORD_TO_WORKITEM_MAP);
            final Map<? extends ResourceEntityKey, ? extends CompiledResourceEntity> resourceMap = resourceProvider.getCompiledResourceEntities();
            
            // No map resources, or no entry for this transaction, means nothing to transfer; both
            // cases return without error.
            if(resourceMap == null){
                return;
            }
            
            final String mappingId = transaction.getMappingId();
            
            final ResourceEntityKey mappingKey = new ResourceEntityKey();
        
            // Uses the transaction's mapping id when it has one, else its own id. The map is found
            // by this key, which the provider builds from the root id attribute of each map
            // document.
            if(mappingId != null){
                mappingKey.addPart(mappingId);
            }else{
                mappingKey.addPart(transaction.getId());
            }
            
            final XMLCompiledResourceEntity compiledEntity = (XMLCompiledResourceEntity)resourceMap.get(mappingKey);
        
            if(compiledEntity == null){
                return;
            }
        
            final Document document = compiledEntity.getDocument();
            final Element rootElement = document.getRootElement();
        
            //get all mapEntries
            final List<Element> mapEntries = rootElement.getChildren("mapEntry");

            String workitemProperty = null;
            String xPath = null;
            String valueType = null;
            Object workItemValue = null;
        
            final Set<String> workItemPropertiesProcessed = new HashSet<String>();
        
            for (final Element  mapEntry : mapEntries) {
            
                final String viewId = mapEntry.getChild("xpath").getAttributeValue("viewId");
                workitemProperty = mapEntry.getChildText("workitemproperty");
                // Checked before the add, so the first entry for a property sees false and later
                // ones see true.
                boolean duplicateWorkItemProperty = workItemPropertiesProcessed.contains(workitemProperty);
                workItemPropertiesProcessed.add(workitemProperty);
                xPath = mapEntry.getChild("xpath").getText();
                // Each mapEntry needs an xpath child. valueType defaults to string and is
                // lowercased, so "DATE" also works; a name that is no WorkItemDataValueType
                // constant makes Enum.valueOf throw IllegalArgumentException, which the
                // ResourceException handler does not catch.
                valueType = mapEntry.getChild("xpath").getAttributeValue("valueType", WorkItemDataValueType.string.name());
                final WorkItemDataValueType dataType = Enum.valueOf(WorkItemDataValueType.class, valueType.toLowerCase());
            
                final String xmlValue;
                // With a viewId the value is read through that view. A read failure is logged and
                // only this entry is skipped, though its property already counts as processed.
                if(viewId != null){
                    ViewKey viewKey = BaseElement.normalizeViewKey(viewId, transaction);
                    final IView view = ViewRepository.get().getView(viewKey);
                    try {
                        xmlValue = view.read(apdata, null, null, xPath);
                    } catch (APException e) {
                        // log and skip this map entry
                        ExceptionLogger.log(e, getClass(), "transfer");
                        continue;
                    }
                }else {
                    xmlValue = apdata.getFieldValue(xPath, null);
                }
                
                // A conversion failure ends transfer. Entries already applied stay on the work
                // item and the remaining ones are not processed.
                workItemValue = this.convertAcordValueToWorkItemValue(dataType, xmlValue, workitemProperty);
                
                // For a property mapped more than once, the first entry always writes, even null;
                // later entries only overwrite with a non-null value. If the first yields a value
                // and the second finds an empty date field, the first value is kept.
                if (workItemValue == null && duplicateWorkItemProperty) {
                    continue;
                }
                
                workItem.setPropertyValue(workitemProperty, workItemValue);
            }
        
        
        }
        catch (ResourceException e) {          
            // Only resource loading errors are wrapped here; WorkItemException and unchecked
            // exceptions pass through unchanged.
            ExceptionLogger.log(e, getClass(), "transfer");
            throw new WorkItemException(e);
        }
        
    }

    /**
     * Gets the work item status manager.
     * 
     * @return The work item status manager.
     */
    protected final IWorkItemStatusManager getWorkItemStatusManager() {
        return workItemStatusManager;
    }
    
    
    /**
	 * Gets a work item creation audit record.
	 * 
	 * @param workItem
	 *            The work item being created.
	 * @param securityProfile
	 *            The security profile of the current user.
	 * 
	 * @return The work item creation audit record.
	 */
    protected final AuditRecord auditWorkItemCreation(final IWorkItem workItem, final ISecurityProfile securityProfile) {
        // Persists the audit immediately by default.
        return auditWorkItemCreation(workItem, securityProfile, true);
    }
    
    /**
     * Gets a work item creation audit record.
     * 
     * @param workItem
     *            The work item being created.
     * @param securityProfile
     *            The security profile of the current user.
     * @param persistImmediately
     *            <code>true</code> if the audit is to be persisted immediately
     * or <code>false</code> otherwise.
     * 
     * @return The work item creation audit record.
     */
    protected final AuditRecord auditWorkItemCreation(final IWorkItem workItem, final ISecurityProfile securityProfile, final boolean persistImmediately) {
        AuditLink actor = null;
        // Without a security profile the system is recorded as the actor.
        if (securityProfile != null) {
            actor = securityProfile.getSubjectAuditLink();
        }
        else {
            actor = AuditLink.createSystemLink();
        }
        AuditLink target = workItem.getAuditLink();
        return AuditRecord.create("workitem_tracking", actor, "add", target, "Created", persistImmediately);
    }

    /**
     * Log the creation of a work item.
     * 
     * @param dra
     *            The database resource from where the publish will originate.
     * @param securityProfile
     *            The security profile from which this operation is taking place.
     * @param workItem
     *            The workitem being added to the repository.
     * @throws APException
     *             if the audit event cannot be created or persisted
     */
    protected final void auditWorkItemCreation(final DatabaseResourceAgent dra, final ISecurityProfile securityProfile, final IWorkItem workItem) throws APException {
        AuditManager auditManager = new AuditManager(dra);
        // The factory result is cast, so "WORKITEM_ADD" must yield an AuditWorkItemAddEvent.
        AuditWorkItemAddEvent auditEvent = (AuditWorkItemAddEvent) AuditManager.getAuditEventFactory().createEvent("WORKITEM_ADD", workItem.getDataCollection(), workItem.getWorkItemId());
        // Creator and group are filled only when a profile exists, and the group only when the
        // subject has a primary user group.
        if ( null != securityProfile) {
            auditEvent.setCreatedBy(securityProfile.getSubject().getId().toString());
            IUserGroups userGrps = securityProfile.getUserGroups();
            if ( null != userGrps) {
                IUserGroup grp = userGrps.getPrimaryUserGroup(securityProfile.getSubject().getPrincipal() );
                if ( null != grp) {
                    auditEvent.setGroupId(grp.getId());
                    auditEvent.setGroupName(grp.getName());
                }
            }
        }
        auditManager.persist(auditEvent);
    }
}
