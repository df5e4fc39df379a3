package com.quatator.data.corrections;

import com.quatator.data.DataManager;
import com.quatator.data.IndexManager;
import com.quatator.data.TransactionDataReader;
import com.quatator.data.containers.AggregateDataContainer;
import com.quatator.data.containers.PageDataContainer;
import com.quatator.data.containers.TransactionDataContainer;
import com.quatator.defaults.DefaultsItem;
import com.quatator.domXML.APDataCollection;
import com.quatator.factory.GenericFactory;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.CorrectionElement;
import com.quatator.pagebuilder.Page;
import com.quatator.preconditions.PreConditions;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.validation.ITransactionValidationOptimizer;
import com.quatator.trandef.validation.TransactionValidationManager;
import com.quatator.trandef.validation.TransactionValidationReport;
import com.quatator.trandef.validation.ValidationResult;
import com.quatator.trandef.validation.ValidationResults;
import com.quatator.webshared.ControlData;
import com.quatator.webshared.HTMLDataContainer;
import com.quatator.webshared.IWebsharedConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Document;

/**
 * A <code>CorrectionOfficer</code> runs the validations on a data source and attempts
 * to clean-up (fix) all the problems detected by the validations.
 *
 */
public class CorrectionOfficer {
    
    protected TransactionDataContainer sourceDataContainer;
    protected final APDataCollection protoTypeDataSource;
    protected final TransactionCorrectionReport transactionCorrectionReport = new TransactionCorrectionReport();
    protected final IDynamicCorrectionElementProvider dynamicCorrectionElementProvider;
    
    /**
     * Test-time optimizer used when none is supplied: the report is always run and never
     * persisted.
     */
    private final static class CorrectionOfficeTVO implements ITransactionValidationOptimizer {
    	public Page[] getPagesToValidate() { return null; }
    	public boolean shouldPersistTVR() { return false; }
    	public boolean shouldRunTVR() { return true; }
    }
    private static final ITransactionValidationOptimizer DEFAULT_CORRECTION_OFFICER_TVO = new CorrectionOfficeTVO();
    
    protected final ITransactionValidationOptimizer correctionOfficerTVO;
    
    /**
     * Creates a CorrectionOfficer for the given <code>TransactionDataContainer</code> and some
     * prototype data.  
     * @param sourceDataContainer
     * @param prototypeItem the Defaults Item supplying the prototype data
     */
    public CorrectionOfficer(TransactionDataContainer sourceDataContainer, DefaultsItem prototypeItem) {
    	// Without a provider only the static correction elements of each field are tried.
    	this(sourceDataContainer, prototypeItem, null, DEFAULT_CORRECTION_OFFICER_TVO);
    }
    
    /**
     * Creates a CorrectionOfficer for the given <code>TransactionDataContainer</code> and some
     * prototype data.  
     * @param sourceDataContainer
     * @param prototypeItem the Defaults Item supplying the prototype data 
     * @param tvo an ITransactionValidationOptimizer
     */
    public CorrectionOfficer(TransactionDataContainer sourceDataContainer, DefaultsItem prototypeItem, ITransactionValidationOptimizer tvo) {
    	this(sourceDataContainer, prototypeItem, null, tvo);
    }

    /**
     * Creates a CorrectionOfficer for the given <code>TransactionDataContainer</code> and some
     * prototype data.  
     * @param sourceDataContainer
     * @param prototypeItem the Defaults Item supplying the prototype data.
     * @param dynamicCorrectionElementProvider provider for additional correctionElements (may be null)
     */
    public CorrectionOfficer(TransactionDataContainer sourceDataContainer, DefaultsItem prototypeItem, IDynamicCorrectionElementProvider dynamicCorrectionElementProvider) {
    	this(sourceDataContainer, prototypeItem, dynamicCorrectionElementProvider, DEFAULT_CORRECTION_OFFICER_TVO);
    }
    
    /**
     * Creates a CorrectionOfficer for the given <code>TransactionDataContainer</code> and some
     * prototype data.  
     * @param sourceDataContainer
     * @param prototypeItem the Defaults Item supplying the prototype data.
     * @param dynamicCorrectionElementProvider provider for additional correctionElements (may be null)
     * @param tvo an ITransactionValidationOptimizer
     */
    public CorrectionOfficer(TransactionDataContainer sourceDataContainer, DefaultsItem prototypeItem, IDynamicCorrectionElementProvider dynamicCorrectionElementProvider, ITransactionValidationOptimizer tvo) {
        this.sourceDataContainer = sourceDataContainer;
        this.dynamicCorrectionElementProvider = dynamicCorrectionElementProvider;
		// With no prototype item the correctors receive a null prototype container and no defaults
		// name is recorded.
		if (prototypeItem != null) {
            this.protoTypeDataSource = prototypeItem.getDefaultsXMLStream();
            this.transactionCorrectionReport.setDefaultsTemplateNameUsed(prototypeItem.getDefaultsName());
        } else {
            this.protoTypeDataSource = null;
        }
		this.correctionOfficerTVO = tvo;
    }

    /**
     * Returns a <code>List</code> of the CorectionElements for the supplied
     * BaseElement that match on the type of validation that had an issue
     * @param baseElement the BaseElement to report against
     * @param result the ValidationResult triggering the need for a CorrectionElement
     * @return a list of CorrectionElements (may be empty)
     */
    protected List<CorrectionElement> getCorrectionElements(BaseElement baseElement, ValidationResult result) {
    	CorrectionElement[]	correctionElements = baseElement.getCorrectionElements();
    	// validation category 1 selects mask 1, everything else mask 2
    	int searchMask = (result.getValidationCategory() == ValidationResult.VALIDATION_CATEGORY_ENTITY_MISSING_AND_REQUIRED) ? CorrectionElement.CONDITION_WHEN_MISSING : CorrectionElement.CONDITION_WHEN_INCORRECT;
    	// The result list holds static matches first and dynamic ones after, so static correction
    	// elements are tried first.
    	List<CorrectionElement> matchingCorrectionElements = new ArrayList<CorrectionElement>(1);
    	for (int i = 0; i < correctionElements.length; i++) {
    		// A bitwise test, so an element whose mask has both bits set (3) matches every
    		// validation category.
    		if ((correctionElements[i].getConditionMask() & searchMask) > 0)
    			matchingCorrectionElements.add(correctionElements[i]);
    	}
    	if (dynamicCorrectionElementProvider != null) {
    		// The provider's result replaces the local array, so it must not return null when a
    		// provider is set.
    		correctionElements = dynamicCorrectionElementProvider.getCorrectionMethods(baseElement, result);
	    	for (int i = 0; i < correctionElements.length; i++) {
	    		if ((correctionElements[i].getConditionMask() & searchMask) > 0)
	    			matchingCorrectionElements.add(correctionElements[i]);
	    	}
    	}
    	return matchingCorrectionElements;
    }

    /**
     * Gets the <code>IDataValueCorrector</code> that is identified by this CorrectionElement
     * type.
     * @param correctionElement the CorrectionElement whose type identifies the IDataValueCorrector
     * @return the IDataValueCorrector that implements this type.
     */
    protected static IDataValueCorrector getDataValueCorrectorByType (CorrectionElement correctionElement) {
    	String type = correctionElement.getType();
    	IDataValueCorrector	returnCorrector = null;
    	// An unknown or null type yields null, and the caller skips that correction element.
    	if ("useSubstitute".equals(type))
			returnCorrector = UseSubstituteCorrector.getInstance();
		else if ("findClosest".equals(type))
			returnCorrector = FindClosestCorrector.getInstance();
		else if ("bestMatch".equals(type))
			returnCorrector = BestMatchCorrector.getInstance();
		else if ("delete".equals(type))
			returnCorrector = DeleteFieldCorrector.getInstance();
		else if ("phone".equals(type))
			returnCorrector = PhoneNumberCorrector.getInstance();
		else if ("maxLength".equals(type))
			returnCorrector = MaxLengthCorrector.getInstance();
    	return returnCorrector;
    }
    
    /**
     * Gets a <code>IDataValueCorrector</code> for this CorrectionElement type
     * @param correctionElement the CorrectionMethod describing the DataValueAdjustor
     * @return a DataValueAdjustor instance
     */
    protected static IDataValueCorrector getDataValueCorrector(CorrectionElement correctionElement) throws APException {
    	String className = correctionElement.getDataValueAdjustorClassName();
    	
    	// An explicit adjustor class name takes precedence over the type name.
    	if (className != null)
    		return (IDataValueCorrector) GenericFactory.create(className);

    	return getDataValueCorrectorByType (correctionElement);
    }
 
    /**
     * Runs an initial <code>TransactionValidationReport</code> against the
     * <code>TransactionDataContainer</code> and then applies the legal
     * corrections to any categorized issues:
     * <ul>
     * <li> data type errors
     * <li> range violations
     * <li> pattern violations
     * </ul>
     * The report may be run again at the author's discression and this method called.
     * Iterate until satisfied or there is a normal periodic termination with the same number of 
     * errors as the prior iteration.
     * @param userId userId of the agent requesting this validation
     * @return a TransactionValidationReport post corrections run
     */
    @SuppressWarnings("deprecation")
	public TransactionValidationReport runInitialReportAndMakeCorrections(String userId) throws APException {
		TransactionValidationManager	tvm = new TransactionValidationManager(this.sourceDataContainer.getDataManager(), this.sourceDataContainer.getDataSource());
		TransactionValidationReport	tvr = tvm.create(this.sourceDataContainer.getTransaction(), correctionOfficerTVO, null);
		return makeCorrections(tvr, userId);
    }
    
    /**
     * Runs an already established prior <code>TransactionValidationReport</code> against the
     * <code>TransactionDataContainer</code> and then applies the legal
     * corrections to any categorized issues.
     * @param initialReport a prior TransactionValidationReport against which to correct the source data
     * @param userId user id
     * @return a TransactionValidationReport post corrections run
     */
    public TransactionValidationReport makeCorrections(TransactionValidationReport initialReport, String userId) throws APException {

		transactionCorrectionReport.setUserId(userId);
		// The report's container replaces the one given at construction, so corrections always
		// work on the data that was validated.
		sourceDataContainer = initialReport.getSourceDataContainer();
        transactionCorrectionReport.setTransactionValidationReport(initialReport);
        
        // A clean report returns before any flag or ID setting is touched, and no source snapshot
        // is recorded.
        if (initialReport.isClean()) {
            return initialReport;
        }
        
        // We shouldn't be pre-empted only let the corrections have their way
        ControlData controlData = sourceDataContainer.getDataManager().getControlData();
        // setFlag returns the prior value, which is put back just before returning.
        Boolean restorePrevalidateModeFlag = controlData.setFlag("preValidatorModeOn", true);
        try {
        
        TransactionDataContainer prototypeDataContainer = null;
        
        final Transaction transaction = sourceDataContainer.getTransaction();
        
        if (protoTypeDataSource != null) {
        	// The prototype data is read as a second container, which correctors can use as a
        	// source of substitute values.
        	final TransactionDataReader defaultsReader = TransactionDataReader.create(transaction.getId(), sourceDataContainer.getDataManager(), protoTypeDataSource, 3);
        	prototypeDataContainer = defaultsReader.read(transaction);
        	// Reading the prototype may repoint the data collection processor, so it is set back
        	// to the source data before any update is applied.
        	sourceDataContainer.getDataManager().getDataCollectionProcessor().setAPDataCollection(sourceDataContainer.getDataSource());
        }
        
        TransactionValidationManager tvm = initialReport.getTransactionValidationManager();
		TransactionValidationReport lastReport = null;
		TransactionValidationReport newReport = initialReport;
		final APDataCollection dataSource = sourceDataContainer.getDataSource();
		// The application's own setting is kept so it can be put back once the corrections are
		// done.
		final boolean applicationConfiguredAutoMaintainIdAttrs = dataSource.shouldAutoMaintainIDAttributes();
		// If auto maintain has NOT been set auto it up for the corrective action since we don't want any !=-1 ids to get in the way
		// or suggested ids from getting in the way on additions
		if (!applicationConfiguredAutoMaintainIdAttrs) {
			dataSource.setAutoMaintainIDAttributes(true);     // auto maintain ids uniquely in this range
			dataSource.updateIdAttributes(null, null);        // make sure the doc has assigned ids for nodes on all rosters that may throw errors at me
		}
		// Now everything changed above should have already been committed to set last valid state
		dataSource.commit();
		
		do {
	        ValidationResults[] tranResults = newReport.getResults();

		    int correctionsMade = 0;
		    for (int i = 0; i < tranResults.length; i++) {
		    	ValidationResult[] vResults = tranResults[i].getResults();
		    	
		    	for (int j = 0; j < vResults.length; j++) {
		    		ValidationResult validationResult = vResults[j];
		    		// Only results tied to a field element can be corrected; all others are left
		    		// in the report.
		    		if (validationResult.appliesToFieldElement()) {
		    			
	    				BaseElement errorElement = validationResult.getRelatedFieldElement();
	    				if (errorElement == null)
	    					continue;
	
	    				List<CorrectionElement> ce = getCorrectionElements(errorElement, validationResult);
	    				Iterator<CorrectionElement> i2  = ce.iterator();
	    				boolean successfulUpdate = false;
	    				while (i2.hasNext()) {
	    					CorrectionElement correctionElement = i2.next();
	    					IDataValueCorrector iDataValueCorrector = getDataValueCorrector(correctionElement);
	    					if (iDataValueCorrector != null) {
		    					// The data container with the issue must be an
		    					// AggregateDataContainer, or this cast fails.
		    					successfulUpdate = iDataValueCorrector.correctDataValue(errorElement.getUniqueId(), errorElement.getId(), errorElement.getValue(),
		    						(AggregateDataContainer) validationResult.getDataContainerWithIssue(),
		    						correctionElement, validationResult,
		    						sourceDataContainer, prototypeDataContainer, transactionCorrectionReport);
		    					if (successfulUpdate) {
		    						correctionsMade++;
		    						// The remaining correction elements for this result are
		    						// skipped; one successful correction is enough.
		    						break;	// leave current validationResult and move on to the next; one successful correction is enough
		    					}
	    					}
	    				}
		    		}
		    	}
		    }
		    boolean transactionIsDirty = false;
		    if (correctionsMade > 0) {
		    	// Updates are applied only if some correction succeeded, and the report is rebuilt
		    	// only if applyUpdates found dirty aggregates.
		    	transactionIsDirty = applyUpdates(sourceDataContainer, false);
		    }
		    // When no updates were applied, newReport is still the same object as lastReport, so
		    // the loop ends; otherwise it repeats against the fresh report.
		    lastReport = newReport;
		    if (transactionIsDirty) {
		    	newReport = tvm.create(transaction, correctionOfficerTVO, null);
		    	transactionCorrectionReport.setTransactionValidationReport(newReport);
		    	// The rebuilt report may carry a new container, which the next pass must correct.
		    	sourceDataContainer = newReport.getSourceDataContainer();
		    }
		} while (!lastReport.equals(newReport));
		
		// The snapshot is taken if the data changed or any corrective action was audited.
		if (dataSource.isDirty() || this.transactionCorrectionReport.getCorrectiveActionAudits().length > 0 ) {
			final APDataCollection snapShot = (APDataCollection)dataSource.clone();
			// The document under view type 1 becomes the snapshot's original document, and the
			// previous view type is put back afterward.
			final int save = snapShot.changeViewType(APDataCollection.VIEW_PREVIOUS);
			final Document beforeCorrectionsXML = snapShot.getDocument();
			snapShot.changeViewType(save);
			snapShot.setOriginalDocument(beforeCorrectionsXML, true);
			snapShot.setIsPersisted(false);
			// An ID of -1 with isPersisted false marks the snapshot as a new, unsaved copy, apart
			// from the live data.
			snapShot.setId(-1);
			transactionCorrectionReport.setSourceData(snapShot);
		}
		// We're done with the base capability of auto maintain ids uniquely
		// Definitely don't want that to stay if the application didn't want it initially.
		if (!applicationConfiguredAutoMaintainIdAttrs)
			dataSource.setAutoMaintainIDAttributes(applicationConfiguredAutoMaintainIdAttrs);
		
		// lastReport is the last report built, and when the loop ends it matches newReport.
		return lastReport;
		} finally {
			controlData.restoreFlag("preValidatorModeOn", restorePrevalidateModeFlag);
		}
    }

    /**
     * Returns the TransactionCorrectionReport from the last run of makeCorrections()
     * @return the TransactionCorrectionReport from the last run of makeCorrections()
     */
    public TransactionCorrectionReport getTransactionCorrectionReport() {
        return this.transactionCorrectionReport;
    }
    
    /**
     * Iterate over all the data pages of the TransactionDataContainer parameter
     * applying any updates that have accumulated
     * @param dataContainer source of update data
     * @param forceUpdates force updates on all aggregates of the dirty pages
     * @return if any rows were updated
     */
    public static boolean applyUpdates(final TransactionDataContainer dataContainer, boolean forceUpdates) throws APException {
    	boolean transactionIsDirty = false;
    	final DataManager dataManager = dataContainer.getDataManager();
    	final ControlData controlData = dataManager.getControlData();
    	// Index derivation is deferred while screen input is replayed; the caller's setting is put
    	// back at the end.
    	final boolean saveDeferIndexManagementDerivation = controlData.getFlag("DEFER_INDEX_MANAGEMENT_DERIVATION", false);
    	controlData.setFlag("DEFER_INDEX_MANAGEMENT_DERIVATION", true);
    	// Each aggregate swaps in its own HTML container, so the caller's container is saved and
    	// put back afterward.
    	final HTMLDataContainer savedHTMLDC = dataManager.getHTMLDataContainer();
    	PageDataContainer[] pageDataContainers = dataContainer.getPageDataContainers();
    	IndexManager indexManager = dataContainer.getIndexManager();
    	for (int i = 0; i < pageDataContainers.length; i++) {
    		// Pages that are not dirty are skipped even when forceUpdates is true; forceUpdates
    		// widens the work only to every aggregate of a dirty page.
    		if (pageDataContainers[i].isDirty()) {
    			final Page page = pageDataContainers[i].getPage();
    			// Index state from an earlier page must not leak into this page's roster IDs.
    			indexManager.clear();
    			final AggregateDataContainer[] aggregateDataContainers = pageDataContainers[i].getAggregateDataContainers();
    			for (int j = 0; j < aggregateDataContainers.length; j++) {
    				if (forceUpdates || aggregateDataContainers[j].isDirty()) {
    					final HTMLDataContainer htmlDC = aggregateDataContainers[j].getHTMLDataContainer();
    	            	Page htmlDCPage = htmlDC.getPage();
    	            	// An HTML container with no page of its own falls back to the page that
    	            	// holds the aggregate.
    	            	if (htmlDCPage == null)
    	            		htmlDCPage = page;
	    	            dataManager.setPage(htmlDCPage);
	    	            dataManager.setHTMLDataContainer(htmlDC);
		    	    	dataManager.getDataCollectionProcessor().loadScreenInput(htmlDC, true);
		    	    	// The aggregate's source ID array lets the staged update reach the same
		    	    	// roster entry it was read from.
		    	    	indexManager.setCurrentIdArray(pageDataContainers[i].getRosterDataSource(), aggregateDataContainers[j].getSourceIdArray());
	                    // Any aggregate that is replayed counts as an update, whether or not the
	                    // staging changes a value.
	                    transactionIsDirty = true;
	                    dataManager.executeDataStagingForModification(IWebsharedConstants.DATA_ACCESS_TYPE_UPDATE);
    				}
    			}
    		}
    	}
        if (transactionIsDirty) {
        	final PreConditions pc = dataManager.getPreConditions();
            // The persistable state is refreshed only after at least one update, and only when
            // preconditions exist.
            if (pc != null) {
                pc.updatePersistableState(2, dataManager);
            }
        }
        dataManager.setHTMLDataContainer(savedHTMLDC);
    	controlData.setFlag("DEFER_INDEX_MANAGEMENT_DERIVATION", saveDeferIndexManagementDerivation);
    	return transactionIsDirty;
    }
}
