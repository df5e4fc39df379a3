/*
 * Runs server-side field validation for a page, both as a connector step and as a page-data
 * validator. execute checks shouldRunFieldValidation and then calls forceExecute, which gathers
 * the page's fields that pass shouldValidateThisField and hands them to ValidationManager through
 * runValidation. runValidation turns each ValidationError into a result keyed by a CompoundKey,
 * marks the field as bad on the bundle and records a message in the shared messageMap. verify
 * reuses runValidation for each aggregate container, with no bundle and no message map, and then
 * checks the roster entry count limits. The connector configuration element for this step is built
 * in code.
 */
package com.quatator.fieldvalidation.connector;

import com.quatator.connector.ConnectorDataBundle;
import com.quatator.connector.ConnectorScope;
import com.quatator.connector.IConnector;
import com.quatator.connector.IConnectorManager;
import com.quatator.connector.IConnectorProcessor;
import com.quatator.connector.MessageMap;
import com.quatator.connector.Outcome;
import com.quatator.connector.Result;
import com.quatator.connector.ResultPreValidationDisplayPriority;
import com.quatator.connector.model.Connector;
import com.quatator.connector.model.Connectors;
import com.quatator.data.DataManager;
import com.quatator.data.IndexManager;
import com.quatator.data.containers.AggregateDataContainer;
import com.quatator.data.containers.PageDataContainer;
import com.quatator.domXML.APDataCollection;
import com.quatator.fieldvalidation.ValidationError;
import com.quatator.fieldvalidation.ValidationManager;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.fieldvalidation.validators.IValidator;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.BaseListElement;
import com.quatator.html.elements.FileElement;
import com.quatator.html.elements.QuestionElement;
import com.quatator.html.elements.ValidationElement;
import com.quatator.logging.LoggingManager;
import com.quatator.pagebuilder.Page;
import com.quatator.pagebuilder.RosterPageElement;
import com.quatator.servlets.base.APCommand;
import com.quatator.shared.APException;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.trandef.validation.IPageDataValidator;
import com.quatator.trandef.validation.TransactionValidationReport;
import com.quatator.trandef.validation.ValidationResult;
import com.quatator.trandef.validation.ValidationResults;
import com.quatator.utils.ArrayHelper;
import com.quatator.webshared.ControlData;
import com.quatator.webshared.DataAccessType;
import com.quatator.webshared.HTMLDataContainer;
import com.quatator.webshared.IWebsharedConstants;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import org.jdom2.Element;

public class BuiltinFieldValConnectorManager implements IConnectorManager, IPageDataValidator {
	
	private static final Logger LOGGER = LoggingManager.getLogger(BuiltinFieldValConnectorManager.class.getPackage().getName());
	/**
	 * Recorded as the source of each field message and of each roster count result.
	 */
	private static final String CLASSNAME = BuiltinFieldValConnectorManager.class.getName();
	
	/**
	 * Serves as the fabricated connector's id and as the prefix of its executeWhen id; stepId
	 * holds the same value.
	 */
	public static final String STEPID = "builtin-field-vals";
	public static final String stepId = STEPID;


	/**
	 * A parent reference of the connector processor
	 */
	private IConnectorProcessor connectorProcessor;
	/**
	 * Filled by forceExecute and exposed through getMessageMap and messagesAvailable; verify never
	 * writes to it.
	 */
	protected MessageMap messageMap = new MessageMap();

	/* (non-Javadoc)
	 * @see com.quatator.connector.IConnectorManager#execute(com.quatator.connector.ConnectorDataBundle)
	 */
	@Override
  	public Outcome execute(final ConnectorDataBundle dataBundle) throws APException {
		// A skipped run returns the same outcome as a run that found no bad data.
		if(!continueWithExecute(dataBundle)) {
			return Outcome.CONDITIONS_NOT_MET;
		}
		return forceExecute(dataBundle);
  	}

	/**
	 * Implementing subclass should override this method only if it determines that under certain
	 * dynamic situations, the field validation connector should not be run.
	 * @param dataBundle the connector data bundle
	 * @return true if field validation should be run
	 */
	protected boolean continueWithExecute(ConnectorDataBundle dataBundle){
		return shouldRunFieldValidation(dataBundle);
	}
	
	
	
	/**
	 * Determines whether server side field validation should be run for the page in the data bundle.
	 * @param dataBundle the connector data bundle
	 * @return true if field validation should be run
	 */
	public static boolean shouldRunFieldValidation(final ConnectorDataBundle dataBundle) {
		// Unboxed below for roster pages that are not in pre-validation mode, so it must be
		// non-null on that path.
		final Integer dataAccessType = dataBundle.getDataAccessType();
		final Page page = dataBundle.getPage();

		// only run validation if flag indicates we are suppose to run them.
		if (page.serverSideFieldValsEnabled() && !dataBundle.isUploadWriterMode()) {
			String dataAccessTypeDesc = DataAccessType.getDescription(dataAccessType);
			String pageType = page.getType();

			if (page.isRoster()) {
				final ControlData controlData = dataBundle.getControlData();
				if (controlData != null) {
					final Boolean preValidateFlag = controlData.getFlag("preValidatorModeOn", false);
					// In pre-validation mode a roster page is validated regardless of its action
					// or access type.
					if (preValidateFlag) {
						LOGGER.fine("Server side field display PRE-validation will be run for page: '" + page.getId()
								+ "' of page type: '" + pageType + "' for data access type of: " + dataAccessTypeDesc);
						return true;
					}
				}

				
				// For example, a roster page with a non-insert access type and an action that is
				// neither copy nor edit returns false here, while an insert access type always
				// passes this check; non-roster pages never reach it.
				if (dataAccessType.intValue() != IWebsharedConstants.DATA_ACCESS_TYPE_INSERT && !page.isPageActionCopy() && !page.isPageActionEdit()) {
					LOGGER.fine("Server side field validation will NOT be run on roster page: '" + page.getId()
							+ "'since action is neither 'COPY' or 'EDIT'");
					return false;
					
				}
				
			}

			LOGGER.fine("Server side field validation will be run for page: '" + page.getId() + "' of page type: '"
					+ pageType + "' for data access type of: " + dataAccessTypeDesc);
			return true;
		}

		LOGGER.fine("Server side field validation is disabled for page: '" + page.getId() + "'");
		return false;
	}		
	
	
	
	
    /**
     * Skips continueWithExecute and always validates. CONDITIONS_MET means at least one bad value
     * was found. The page comes from the HTML data container and falls back to the bundle's page
     * only when the container has none.
     */
    public final Outcome forceExecute(final ConnectorDataBundle dataBundle) throws APException {

    	final HTMLDataContainer htmlDataContainer = dataBundle.getHTMLDataContainer();
    	Page page = htmlDataContainer.getPage();
    	if(page == null) {
    		page = dataBundle.getPage();
    	}
    	
    	final APCommand apCommand = dataBundle.getAPCommand();
    	final ControlData controlData = dataBundle.getControlData();
    	final APDataCollection apDataCollection = dataBundle.getDataCollection();
    	final DataManager dataMgr = apCommand.getDataManager();
    	
        // Passing this.messageMap is what puts the field messages where getMessageMap and
        // messagesAvailable can see them.
        ValidationResults vrs = runValidation(page, htmlDataContainer, apDataCollection, dataMgr, controlData, dataBundle, this.messageMap);
        
        
        if (vrs.hasErrors()) { // bad data were found
        	return Outcome.CONDITIONS_MET;
        }
        
        // no bad data were found                        	
        return Outcome.CONDITIONS_NOT_MET;
    }
	
	
	
	
	/**
	 * dataBundle and dataMessageMap may be null, as verify passes them; the bad-field marking and
	 * the message recording are then skipped, and only the returned results are filled.
	 */
	private ValidationResults runValidation(final Page page, final HTMLDataContainer htmlDataContainer, 
			final APDataCollection apDataCollection, final DataManager dataMgr, final ControlData controlData,
			final ConnectorDataBundle dataBundle, final MessageMap dataMessageMap){
		
		final List<BaseElement> fieldList = page.getFields();
        List<BaseElement> fieldsToValidate = new LinkedList<>();
        // determine which fields should have validation run on them
        for (Iterator<BaseElement> fieldIt = fieldList.iterator(); fieldIt.hasNext();) {
        	final BaseElement baseElement = fieldIt.next();
        	if(shouldValidateThisField(baseElement, htmlDataContainer, dataBundle)) {
        		fieldsToValidate.add(baseElement);
        	}        
        }
        // The array keeps the page's field order, with the filtered fields left out.
        final BaseElement[] fieldSetToValidate = ArrayHelper.copyToArray(fieldsToValidate, BaseElement.class);
        
        
        final ValidationError[] validationErrors = ValidationManager.validatePageData (fieldSetToValidate, htmlDataContainer, apDataCollection, dataMgr, controlData);

        
        // Stays empty when no errors come back, so hasErrors on it is false.
        final ValidationResults vrs = new ValidationResults(this);
        if (validationErrors.length > 0) {
        	// add the bad field ids to the response so the client could know 
        	// not to advance the page yet.	                	
        	for (int i = 0; i < validationErrors.length; ++i) {
        		if(dataBundle != null) {
        			dataBundle.addBadField(validationErrors[i].getOffendingFieldId());
        		}
        		
                final IValidator rootCause = validationErrors[i].getRootValidator();
                final ValidationElement valElement = validationErrors[i].getValidationElement();
                CompoundKey errantFieldKey = null;
                // The key comes from the validation element's parent field when the error carries
                // one; otherwise the offending id is looked up on the page, first as an element id
                // and then as a field name.
                if (valElement != null){
                	// the validation element knows where in the TDF its field is
                    errantFieldKey = valElement.getParent().getFieldElementKey();
                }
                else{
                	String offendingFieldId = validationErrors[i].getOffendingFieldId();
                	BaseElement fieldElement = page.getBaseElement(offendingFieldId);
                	if (fieldElement == null){
                		fieldElement = page.getFieldByName(offendingFieldId);
                	}
                	if (fieldElement != null){
                		errantFieldKey = fieldElement.getFieldElementKey();
                	}
                	else{
                		// no TDF field found; contrive a key from transaction, page and field id
                		LOGGER.warning("Could not resolve validation error: '" + validationErrors[i].getTextMessage() +
                				"' back to TDF field element. Resolution back to TDF is suspect. Contriving compound key the best we can.");
                		errantFieldKey = new CompoundKey(page.getOwningTransaction().getId() + "/" + page.getId() + "/" + "*/" + offendingFieldId, "/");
                	}
                }
                // An empty offending value, as judged by checkIsEmpty, keeps category 1; any
                // non-empty value gives category 2.
                int validationCategory = 1;
                final String badValue = validationErrors[i].getOffendingDataValue();
                if (!BaseValidator.checkIsEmpty(badValue)) {
                    validationCategory = 2;
                }                	    	                	
                // The root validator's class name is stored as the source, so getRootValidator is
                // expected to be non-null for every error.
                vrs.addResult(errantFieldKey, validationCategory, validationErrors[i].getTextMessage(), rootCause.getClass().getName());
                if (dataMessageMap != null)  {
                    Result result = dataMessageMap.addFieldRelatedMessage("error", validationErrors[i].getOffendingFieldId(),
                    		validationErrors[i].getTextMessage(), CLASSNAME, rootCause.getClass().getName());
                    // Applies only when a message map is present, which in this class is only the
                    // forceExecute path.
                    if( rootCause.hasJavaScriptImplementation())
                    {
                    	// the validator also has a client side implementation, so flag this as a low priority
                    	result.setDisplayPriority(ResultPreValidationDisplayPriority.LOW);
                    }
                }
            }	                
            // The full error array is attached only when there is at least one error.
            vrs.setValidationErrors(validationErrors);
        }
		
        return vrs;

	}
	

	
	protected boolean shouldValidateThisField(final BaseElement field, final HTMLDataContainer htmlDataContainer, final ConnectorDataBundle dataBundle) {
		// Excluded fields and fields with no validation elements are never validated, whatever
		// their value.
		if (field.isExcluded()) {
    		return false;
    	}
    	
    	final ValidationElement[] validationElements = field.getValidationElements();
    	if (validationElements == null) {
    		return false;
    	}
    	
    	// The empty string is passed as the default for a missing value; only a null from the
    	// container leads to the type check below.
    	final String value = htmlDataContainer.getStringValue(field.getId(), "");
    	
    	// without a value, only question, list and file fields are validated
        if (value != null) {
            return true;
        }
        
		return field instanceof QuestionElement || field instanceof BaseListElement || field instanceof FileElement;
	}	
	
	/* (non-Javadoc)
     * @see com.quatator.connector.IConnectorManager#postProcess(com.quatator.connector.ConnectorDataBundle)
     */
    @Override
    public boolean postProcess(final ConnectorDataBundle dataBundle) {
	    // No work is done after execution, and the step always reports success.
	    return true;
    }
    

	/**
	 * Builds a connector element with this step's id, the BUILTIN_FIELD_VALS type name and title,
	 * and aggregate scope, plus a single executeWhen child whose userAction is "All".
	 */
	private static Element fabricate4XConnnectConfigFileElement()
	{
		final Element connectorEl = new Element("connector");
		connectorEl.setAttribute("id", STEPID);
		connectorEl.setAttribute("type", Connector.Type.BUILTIN_FIELD_VALS.name());
		connectorEl.setAttribute("title", Connector.Type.BUILTIN_FIELD_VALS.toString());
		connectorEl.setAttribute("scope", ConnectorScope.AGGREGATE.getName());
		final Element executeWhen = new Element("executeWhen");
		executeWhen.setAttribute("id", STEPID + ".executeWhen");
		executeWhen.setAttribute("userAction", "All");
		connectorEl.addContent(executeWhen);
		return connectorEl;
	}		
    
	/**
	 * Returns a fabricated connector configuration element for the built-in field validation step.
	 * @param connectorProcessor the connector processor (not used)
	 * @return the fabricated connector element
	 */
	public static Element getFabricatedConnectorConfigStepEntry(IConnectorProcessor connectorProcessor) {
		// The processor argument is ignored; each call builds a new element.
		return fabricate4XConnnectConfigFileElement();
	}	
	
	
	/**
	 * Wraps a newly fabricated element in a Connector with the given parent and sequence.
	 */
	public static Connector createConnector(Connectors parent, int sequence)
	{
		final Element fabricatedConnectorEl = fabricate4XConnnectConfigFileElement();
		return new Connector(parent, fabricatedConnectorEl, sequence);
	}
	
	
    @Override
    public void rollback(final com.quatator.data.DataManager dataMgr, final ConnectorDataBundle dataBundle){
		final ControlData controlData = dataBundle.getControlData();
		if(controlData != null) {
			// In pre-validation mode the method returns before touching the data manager; a
			// missing ControlData counts as not pre-validating.
			final Boolean isPrevalidateMode = controlData.getFlag("preValidatorModeOn", false);
			if(isPrevalidateMode) {
				// no rollback in prevalidation mode
				return;
			}
		}
		// The boolean argument is passed through to the data manager unchanged.
		dataMgr.rollback(false);     
    }    
	
    
    /**
     * 
     * @param pageDataContainer - The PageDataContainer.
     * @param apData - The APDataColletion.
     * @param dataManager - The DataManager.
     * @param transactionValidationReport - The TransactionValidationReport to add the results to. 
     */	
    @Override
    public void verify(final PageDataContainer pageDataContainer, final APDataCollection apData, final DataManager dataManager, 
    		final TransactionValidationReport transactionValidationReport) {
    	
        
        final Page page = pageDataContainer.getPage();
        // ControlData is taken from the page here, not from a connector bundle, because verify has
        // none.
        final ControlData controlData = page.getControlData();
        AggregateDataContainer[] aggregateDataContainers = pageDataContainer.getAggregateDataContainers();
        for (int i = 0; i < aggregateDataContainers.length; ++i) {
        	final AggregateDataContainer adc = aggregateDataContainers[i];
        	// The returned restore point is put back after each container, so the next container
        	// and the caller see the index state as it was before.
        	final IndexManager restorePoint = adc.setIndexManagerState(true);
        	
            // Null bundle and message map: the errors become report results only, with no
            // bad-field marking and no messages.
            ValidationResults vr = runValidation(adc.getPage(), adc.getHTMLDataContainer(), apData, dataManager, controlData, null, null);
        
            if (vr.hasErrors()){
                // Results are tied to their container before they are added to the report, and
                // only when errors exist.
                vr.setDataContainer(adc,true);
                transactionValidationReport.addResults(vr);
            }
            
			// put the state back to how we found it	        
			adc.restoreIndexManagerState(restorePoint);
        }
        // check the roster entry count limits
        if(pageDataContainer.isRosterBased()){
        	final RosterPageElement rosterPageElement = pageDataContainer.getRosterPageElement();
            // Count checks gather into their own results object, keyed on the roster page element
            // rather than on a field.
            ValidationResults vrs = new ValidationResults(this, pageDataContainer);
            final CompoundKey pageEntityKey = rosterPageElement.getPageElementKey();
            // For example, with a minimum of 2 and one container, a missing-and-required result is
            // added whose message is rendered with the count 1.
            if (aggregateDataContainers.length < pageDataContainer.getMinimumEntriesRequired()){
                vrs.addResult(pageEntityKey, ValidationResult.VALIDATION_CATEGORY_ENTITY_MISSING_AND_REQUIRED, rosterPageElement.renderMinEntriesMessage(aggregateDataContainers.length), CLASSNAME);
            }
            // For example, with a maximum of 5 and six containers, a present-but-incorrect result
            // is added; a count inside the range adds nothing.
            if (aggregateDataContainers.length > pageDataContainer.getMaximumEntriesRequired()){
                vrs.addResult(pageEntityKey, ValidationResult.VALIDATION_CATEGORY_ENTITY_PRESENT_BUT_INCORRECT, rosterPageElement.renderMaxEntriesMessage(aggregateDataContainers.length), CLASSNAME);
            }
            if(vrs.hasErrors()){
            	transactionValidationReport.addResults(vrs);
            }
        }            
    }     
    
    /* (non-Javadoc)
     * @see com.quatator.connector.IConnectorManager#getMessageMap()
     */
    @Override
    public MessageMap getMessageMap() {
        return this.messageMap;
    }

    /* (non-Javadoc)
     * @see com.quatator.connector.IConnectorManager#messagesAvailable(java.lang.String)
     */
    @Override
    public boolean messagesAvailable(String type) {
        // Delegates to the same message map that forceExecute fills, so this reflects every
        // message recorded so far.
        return this.messageMap.messagesAvailable(type);
    }


	/* (non-Javadoc)
     * @see com.quatator.connector.IConnectorManager#setConnectorProcessor(com.quatator.connector.IConnectorProcessor)
     */
    @Override
    public void setConnectorProcessor(IConnectorProcessor connectorProcessor) {
    	// Kept only so getConnectorProcessor can return it.
    	this.connectorProcessor = connectorProcessor;
    }

	/**
	 * The connector is ignored; this manager keeps no reference to it.
	 */
	@Override
	public void setConnector(IConnector connector) { } 

	@Override
	public boolean interpretPresenceOfErrorMessagesAsErrorCondition()
	{
		// Always true, whatever messages are present.
		return true;
	}
	
    public IConnectorProcessor getConnectorProcessor(){
    	return connectorProcessor;
    }
    	
}
