package com.quatator.preconditions;

import com.quatator.data.DataManager;
import com.quatator.data.IRosterReader;
import com.quatator.data.IndexManager;
import com.quatator.data.RosterReaderFactory;
import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.IdIterator;
import com.quatator.domXML.view.IView;
import com.quatator.domXML.view.ViewKey;
import com.quatator.domXML.view.ViewRepository;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.html.elements.BaseElement;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.pagebuilder.Page;
import com.quatator.pagebuilder.PageMerger;
import com.quatator.pagebuilder.RosterPageElement;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.text.StringUtilities;
import com.quatator.webshared.ControlData;
import com.quatator.webshared.IWebsharedConstants;
import com.quatator.widgets.SpecialFieldHelper;
import com.quatator.widgets.SpecialFieldHelperFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Process preconditions dropped field data.
 * 
 */
public class DataCleanupProcessor
{
    /** The prefixe used for all log messages following a delete operation */
	private static final String INVOKED = "Invoked ";
	
	/**
	 * Common log
	 */
	protected static final Logger LOGGER = LoggingManager.getLogger( DataCleanupProcessor.class.getName() );
	
	protected DataManager dataManager;
    protected IndexManager indexManager;
	
	protected APDataCollection dataCollection;
    protected ControlData controlData;
    protected PageMerger pageMerger;
    
    /**
     * Helpers already run on the current owning page; cleared on page change.
     */
    protected final Set<SpecialFieldHelper> specialFieldHelpersUsed = new HashSet<SpecialFieldHelper>();
    /**
     * Matching roster indices cached per edit page id.
     */
    protected final Map<String, List<int[]>> rosterIndexRepository = new HashMap<String, List<int[]>>();
    /**
     * Dropped fields keyed by unique id, used to ignore them in group-emptiness checks.
     */
    protected final Map<String, BaseElement> droppedFieldMap = new HashMap<String, BaseElement>();
    /**
     * Cached group-emptiness result per group id and roster instance.
     */
    protected final Map<String, Boolean> groupIdEmptyState = new HashMap<String,Boolean>();
    
    /*
     * Set when a dropped field belongs to the current page, in which case the
     * precondition data needs to be resynchronized.
     */
    protected boolean needToResynchronizePreConditionData = false;
    
    /**
     * Used to determine, when a roster page is dropped, will we delete
     * the roster aggregate that got dropped.  This is not a 'default' DataCleanupProcessor behavior.
     */
    
    protected boolean cleanRosterAggregateOnRosterPageExclusion = false;
    
    /**
     * Map of roster pages being excluded.  Use pageId as key.
     */
    protected final Map<String,RosterPageElement> rosterPagesBeingExcluded = new HashMap<String, RosterPageElement>();

    /**
     * Passed to dataManager.maintainReferentialIntegrity; changed through setDataAccessType.
     */
    protected int dataAccessType = IWebsharedConstants.DATA_ACCESS_TYPE_UPDATE;
    
    /**
     * Accumulates across runs on this instance; reInitialize does not reset it.
     */
    private int numberOfDeleteOperationsApplied = 0;
    
    /**
     * Constructor
     */
	public DataCleanupProcessor() {
        // Roster aggregates are not deleted on roster page exclusion by default.
        this(false);
	}
	
	public DataCleanupProcessor(boolean cleanRosterAggregateOnRosterPageExclusion){
	    this.cleanRosterAggregateOnRosterPageExclusion=cleanRosterAggregateOnRosterPageExclusion;
	}

	
	/**
	 * Initalize
     * <p>
     * Stores the <code>DataManager, APDataCollection</code>
     * and <code>PageMerger</code> object references and collects the dropped fields.
     * </p>
	 * @param dataManager - data manager
	 * @param dataCollection
	 *            - data collection
	 * @param pageMerger - page merger 
	 * @throws APException 
	 */
	public void initialize( DataManager dataManager, APDataCollection dataCollection, PageMerger pageMerger ) throws APException{
	    
	    this.dataManager=dataManager;
        this.indexManager = dataManager.getIndexManager();
	    
		this.dataCollection = dataCollection;
		this.controlData = dataManager.getControlData();
		reInitialize( pageMerger );
	}
	
	/** 
	 * the normal initalize we want to reinitalize will call this.
	 */
	protected void reInitialize( PageMerger pageMerger ){
		
		// Per-run state is cleared, but rosterIndexRepository and the delete count carry over.
		specialFieldHelpersUsed.clear();
        droppedFieldMap.clear();
        groupIdEmptyState.clear();
        
        this.pageMerger = pageMerger;
		String currentPageId = dataManager.getPage().getId();
		
		BaseElement[] droppedFields = this.pageMerger.getFieldsInBeforeViewNotInAfterView();
        needToResynchronizePreConditionData = false; 

		for ( int ix = 0; ix < droppedFields.length; ix++ ){
            BaseElement droppedField = droppedFields[ix];
            
            droppedFieldMap.put( droppedField.getUniqueId(), droppedField );
            
            CompoundKey droppedFieldCompoundKey = droppedField.getFieldElementKey();
            if ( droppedFieldCompoundKey != null ){
                String pageId = droppedFieldCompoundKey.getPageId();
                // Only a dropped field on the current page requires resynchronizing precondition
                // data.
                if ( pageId.equals( currentPageId ) ){
                    needToResynchronizePreConditionData = true;
                }
            }
		}
	}
    /**
     * Cleanup
	 *
	 */
	public void cleanup(){
        // Snapshot the index state because the loop below moves roster positions with
        // setCurrentIdArray and switches pages; the finally block restores both even if a delete
        // throws.
        IndexManager savedIndexManager = (IndexManager)indexManager.clone();
		Page savePage = dataManager.getPage();
		
		try {
            
	        BaseElement[] droppedFields = pageMerger.getFieldsInBeforeViewNotInAfterView();
	        // Returning here still runs the finally block, so referential integrity is maintained
	        // if an earlier run on this instance counted deletes.
	        if ( droppedFields.length < 1) {
	            return;
	        }
            
            // Special field helpers are deduplicated per owning page, so the set is cleared each
            // time the owning page changes between consecutive dropped fields.
            String prevPageId = droppedFields[0].getParentPageElement().getOwningPage().getId();
            
			for ( int ix = 0; ix < droppedFields.length; ix++ ){
				BaseElement droppedField = droppedFields[ix];
                
                String currentPageId = droppedFields[ix].getParentPageElement().getOwningPage().getId();
                if ( !currentPageId.equals( prevPageId ) ){
                    prevPageId = currentPageId;
                    specialFieldHelpersUsed.clear();
                }

				// A special field whose helper already ran on this page is skipped, because one
				// helper call covers every field that helper serves.
				if ( shouldCleanupDataForField( droppedField ) && (!hasProcessedThisSpecialField( droppedField )) ){
					// Set the page associated
					Page parentPage = droppedField.getParentPageElement().getOwningPage();
					dataManager.setPage( parentPage );

					// When index-based DTR is in play, roster pages also take the data-entry path
					// and use only the current roster position instead of every matching instance.
					if ( parentPage.isDataEntry() || (pageMerger.isIndexBasedDTRInPlay()) ){
						handleCleanupForDataEntryPageField(parentPage,droppedField);
					} else if ( parentPage.isRoster() ){
						handleCleanupForRosterPageField(parentPage, droppedField);
					}
					rememberThisSpecialField( droppedField );
				} else {
					LOGGER.fine( "Skipping update for dropped field: " + droppedField.getFieldElementKey() );
				}
			}
			
			/*
			 * if we are cleaning up out roster aggregates on roster page exclusions then now is
			 * the time we do it.
			 */
			if ( cleanRosterAggregateOnRosterPageExclusion ){
			    // Runs after all field cleanup, so the roster indices gathered above are
			    // available.
			    cleanupRosterAggregatesDueToExcludedRosterPages();
			}
			
		} finally {
            indexManager.reset( savedIndexManager );
            dataManager.setPage(savePage);
            // Referential integrity runs last, after indices and page are restored, and is left
            // out when this is a ComprehensiveDataCleanupProcessor.
            if ( !isComprehensive() ){
                /*
                 * Don't do this if called from ComprehensiveDataCleanupProcessor.
                 */
                maintainReferentialIntegrity();
            }
		}
	
		
	}
	
    protected void maintainReferentialIntegrity(){
        // Nothing was deleted, so there is nothing to reconcile.
        if ( numberOfDeleteOperationsApplied == 0 ) {
            return;
        }
        IndexManager saveIndexManager = (IndexManager)indexManager.clone();
        try {
            // The integrity pass runs with a cleared index manager; the prior state is restored
            // afterwards, and an APException is logged rather than rethrown.
            indexManager.clear();
            dataManager.maintainReferentialIntegrity(dataAccessType);
        }catch ( APException apException ){
            ExceptionLogger.log(apException, this.getClass(), "maintainReferentialIntegrity");
        } finally{
            indexManager.reset(saveIndexManager);
        }
    }
    
	/**
	 * Return <code>true</code> if this is the ComprehensiveDataCleanupProcessor.
	 * 
	 * @return <code>true</code> if this is the ComprehensiveDataCleanupProcessor
	 */
	private boolean isComprehensive(){
	    return (this instanceof ComprehensiveDataCleanupProcessor);
	}
	
	/*
	 * This is called from within cleanup when this.cleanRosterAggregateOnRosterPageExclusion is true.
	 */
	public void cleanupRosterAggregatesDueToExcludedRosterPages(){
	    /*
	     * Go through each roster page being excluded
	     * Get the rosterDataSource that it represents
	     * Look up all instances of that roster page in the rosterIndexRepository
	     * Remove the roster aggregate/instance array assuming this.dataCollection.exists(rosterDataSource,indices);
	     */
	    for (Map.Entry<String, RosterPageElement> entry : rosterPagesBeingExcluded.entrySet()) {
	        String pageId = entry.getKey();
	        RosterPageElement rpe = entry.getValue();
	        
            String rosterDataSource = rpe.getOwningPage().getDataSource();
            
            // Null when no field of this page went through the roster path, so nothing was
            // recorded to delete.
            List<int[]> indicesList = rosterIndexRepository.get(pageId);
            
            if ( indicesList != null ){
                for ( int idx[] : indicesList ){
                    
                    // The existence check keeps a delete from running on an instance that is no
                    // longer present.
                    if ( dataCollection.exists( rosterDataSource, idx ) ){
                        
                        dataCollection.deleteElement( rosterDataSource, idx );
                        LOGGER.fine( INVOKED +"deleteElement method on roster source: '" + rosterDataSource + "' " + getIndicesAsString( idx ) );
                        ++numberOfDeleteOperationsApplied;
                    }
                }
            }

                
            /*
             * done with this entry.  we should remove it from
             * the rosterIndexRepository so we don't get false positives.
             */
            rosterIndexRepository.remove(pageId);
	    }
	    
	    
	    // Cleared so each cleanup run starts with no pending page exclusions.
	    rosterPagesBeingExcluded.clear();
	}
	
	/**
	 * Override this for site specific determinations on cleanup.
	 * 
	 * @param evalField
	 * @return true if there is the need to process
	 */
	protected boolean shouldCleanupDataForField( BaseElement evalField ){
		// Default: every dropped field is cleaned; subclasses narrow this.
		return true;
	}

	protected void handleCleanupForDataEntryPageField( Page parentPage, BaseElement droppedField ){
        int indices[] = null;
		// On a plain data-entry page indices stay null, so the field is addressed without roster
		// positions.
		if( pageMerger.isIndexBasedDTRInPlay() && parentPage.isRoster() ){
			String rosterDataSource = parentPage.getDataSource();
			indices = dataManager.getIndexManager().getCurrentIdArray( rosterDataSource );
		}
        cleanupField( droppedField, indices ); 
	}
	
	/**
	 * method to get the indices for this roster page
	 * 
	 * @param rosterPage
	 * @return the indices of the roster instances meeting the roster filter
	 */
	protected List<int[]> getIndicesForThisRosterPage( Page rosterPage ){
		RosterPageElement rosterPageElement = rosterPage.getRosterPageElement();
		String rosterDataSource = rosterPage.getDataSource();
		IRosterReader rosterReader = RosterReaderFactory.create( rosterPageElement, dataCollection.getName(), dataCollection, null );
		ElementPathExpression rosterDataSourceXPath = new ElementPathExpression( rosterDataSource );
		IdIterator idIterator = new IdIterator( rosterDataSourceXPath, dataCollection.getName() );
		Transaction tran = rosterPage.getOwningTransaction();
        Page rosterEditPage = tran.getPageForEditDisplay( rosterPage.getId() );
        rosterEditPage.setControlData(controlData);
        
        // Indices are computed once per edit page id and cached; later dropped fields on the same
        // roster page reuse the same list without re-evaluating the filter.
        List<int[]> indicesList = rosterIndexRepository.get( rosterEditPage.getId() );
        if ( indicesList == null ) {
            indicesList = new ArrayList<int[]>();
            rosterIndexRepository.put( rosterEditPage.getId(), indicesList );
        	
			int indices[];
			while ( ( indices = idIterator.findNext( dataCollection ) ) != null ){
				if ( rosterReader.meetsFilterCriterion( indices ) ){
					// store a copy of the indices
					int[] newArray = ArrayHelper.clone( indices );
					// Inserting at the front reverses the find order, so if instances [0], [1],
					// [2] match, the list is [[2], [1], [0]] and deletes run from the last-found
					// instance back.
					indicesList.add( 0, newArray );
				}
			}
        }
		
		return indicesList;
	}
	
	/**
	 * handle cleanup for roster field
	 */
	protected void handleCleanupForRosterPageField( Page rosterPage, BaseElement droppedField ){
		
		/*
		 * first determine which roster instances should get operated on 
		 */
		List<int[]> indicesList = getIndicesForThisRosterPage( rosterPage );
		
		/*
		 * Now iterate through the index array and perform the delete operation
		 */

		String rosterDataSource = rosterPage.getDataSource();
		RosterPageElement rosterPageElement = rosterPage.getRosterPageElement();

		// The page is queued for whole-aggregate removal only when the field vanished because its
		// page was dropped and the roster supports ACTION_DELETE.
		if ( pageMerger.fieldDroppedDueToDroppedPage(droppedField) &&
                rosterPageElement.containsActionClassification( "ACTION_DELETE" ) ){
            /*
             * Holding on the map of pages we do not want anymore.
             */
            rosterPagesBeingExcluded.put(rosterPage.getId(), rosterPageElement);
        }
        
		
		for ( int indices[] : indicesList ){
				// Setting the current position lets group-emptiness checks, which read indices
				// from the index manager, see this instance.
				indexManager.setCurrentIdArray( rosterDataSource, indices );
                cleanupField(droppedField, indices);
		}
		
	}
	
	/**
	 * collect the special field for the dropped field in parameter
	 * 
	 * @param evalField
	 */
	protected void rememberThisSpecialField( BaseElement evalField ){
		if ( isSpecialField( evalField ) ){
			SpecialFieldHelper sfh = SpecialFieldHelperFactory.create(
					evalField.getId(), dataManager, null);
			// The set already ignores duplicates; equality depends on SpecialFieldHelper's equals
			// and hashCode.
			if ( !specialFieldHelpersUsed.contains(sfh) ) {
				specialFieldHelpersUsed.add(sfh);
			}
		}
	}
	
	/**
	 * See if we have already processed this special field
	 * 
	 * @param evalField
	 * @return true if we have a special field helper for this dropped field and
	 *         we have already used it.
	 */
	protected boolean hasProcessedThisSpecialField( BaseElement evalField ){
		if ( isSpecialField(evalField) ){
			SpecialFieldHelper sfh = SpecialFieldHelperFactory.create(
					evalField.getId(), dataManager, null);
			return specialFieldHelpersUsed.contains(sfh);
		} else {
			return false;
		}
	}

	/**
	 * determine if this field is a special field by seeing if we can get a special
	 * field helper for it
	 * 
	 * @param field
	 * @return true if the field is a special field with a registered special field helper
	 */
	protected boolean isSpecialField(BaseElement field) {

	    // A view based field is never treated as a special field.
		if ( field.getViewId() != null ){
			return false;
		}
		
		// A field counts as special only if it is both named as special for this data collection
		// and has a registered helper.
		if ( SpecialFieldHelper.isSpecialField(field.getId(), dataCollection
				.getName()) ) {
			return SpecialFieldHelperFactory.isRegisteredSpecialFieldHelper(field.getId());
		}
		return false;
	}
	
    /**
     * cleanup the field data
     * 
     * @param droppedField
     * @param indices
     */
    protected void cleanupField(BaseElement droppedField, int indices[]) {
        if (isSpecialField( droppedField ) ) {
            cleanupSpecialField( droppedField, indices );    
        } else {
        	ViewKey viewKey = droppedField.getViewKey();
			String groupId = droppedField.getGroupId();

        	// A field in a group goes through the normal path even with a view key, so group-level
        	// delete logic applies to it.
        	if ( viewKey != null && groupId == null ){
                IView view = ViewRepository.get().getView(viewKey);
                cleanupViewBasedField( droppedField, indices, view );
        	} else {
                // treat it like a normal field.
                cleanupNormalField( droppedField, indices );
        	}
        	
        }
    }

	/**
	 * cleanup assuming a special field helper exists for the dropped field
	 * 
	 * @param droppedSpecialField
	 */
	protected void cleanupSpecialField( BaseElement droppedSpecialField, int indices[]){
		SpecialFieldHelper sfh = SpecialFieldHelperFactory.create( droppedSpecialField.getId(),
				dataManager, null);
		// Same guard as hasProcessedThisSpecialField, for callers that reach this method directly.
		if ( specialFieldHelpersUsed.contains(sfh) ){
			return;
		}
		
		int deleteMethod = sfh.getDataCleanupMethod( droppedSpecialField, pageMerger );
        String indicesAsString = getIndicesAsString(indices);
        // The delete method is a bit set: 1 deletes the foreign aggregate and takes precedence
        // over 2 (per-field deletes); 4 is independent. For example, 5 runs deleteForeignAggregate
        // then postDeleteAggregate, 6 runs deleteField per field then postDeleteAggregate, and 3
        // runs only deleteForeignAggregate.
        if ((deleteMethod & 1) > 0) {
            sfh.deleteForeignAggregate();
            ++numberOfDeleteOperationsApplied;
            LOGGER.fine( INVOKED + sfh.getClass().getName() + " deleteForeignAggregate method " + indicesAsString );
        } else if ((deleteMethod & 2) > 0) {
            // All dropped fields are scanned, across every page, and kept only if their id is
            // among those the helper serves.
            BaseElement[] sfhDroppedFieldList = getDroppedFieldListForSpecialFieldHelper(sfh);
            for (int ix=0; ix<sfhDroppedFieldList.length; ix++) {
                sfh.deleteField( sfhDroppedFieldList[ix] );
                ++numberOfDeleteOperationsApplied;
                LOGGER.fine( INVOKED + sfh.getClass().getName() + " deleteField method for field id:" + sfhDroppedFieldList[ix].getId() + " " + indicesAsString);
            }
        }
        
        if ((deleteMethod & 4) > 0) {
            sfh.postDeleteAggregate();
            ++numberOfDeleteOperationsApplied;
            LOGGER.fine( INVOKED + sfh.getClass().getName() + " postDeleteAggregate method " + indicesAsString );
        }
	}
    
    /**
     * Obtain dropped field list for the associated special field helper
     * @param sfh
     * @return an array of affected dropped fields
     */
	private BaseElement[] getDroppedFieldListForSpecialFieldHelper(SpecialFieldHelper sfh) {
        Set<String> allFieldsServicedBySFH = sfh.getSpecialFieldIds();
        List<BaseElement> droppedFieldsTargetedForThisSFH = new ArrayList<BaseElement>();
        BaseElement[] allDroppedFields = pageMerger.getFieldsInBeforeViewNotInAfterView();

        for (int ix=0; ix<allDroppedFields.length; ix++) {
            // Matching is by field id only, so the same id on several pages yields several
            // entries.
            if (allFieldsServicedBySFH.contains(allDroppedFields[ix].getId())) {
                droppedFieldsTargetedForThisSFH.add(allDroppedFields[ix]);
            }
        }
        return ArrayHelper.copyToArray(droppedFieldsTargetedForThisSFH, BaseElement.class);
    }
    
    /**
     * A Convenience method for converting an indices array to a string representation of the same array.
     * @param indices Indices from a particular data roster 
     * @return A string representation of the indices.
     */
	private static String getIndicesAsString(int[] indices) {
        if (indices == null) return "No indices";
        
        return ArrayHelper.prettyPrint(indices);
    }

    /**
     * cleanup view based field(s)
     * 
     * @param droppedField
     * @param indices
     * @param view
     */
	protected void cleanupViewBasedField(BaseElement droppedField, int indices[],
					IView view) {
		view.delete( dataCollection,indices, droppedField.getId() );
        LOGGER.fine( INVOKED + view.getClass().getName() + "delete method against: " + droppedField.getFieldElementKey() + " " + getIndicesAsString(indices) );
        ++numberOfDeleteOperationsApplied;
	}
	
	/**
	 * Get all the fields on the page that have the same group id as the dropped
	 * field.
	 * 
	 * @param droppedField
	 * @param searchGroupId
	 * @return the list of fields.  If there are no fields an empty list is returned.
	 */
	protected static List<BaseElement> getFieldsFromPageSharingGroupId( BaseElement droppedField, String searchGroupId ){
		/*
		 * Get all the fields on this page
		 */
		List<BaseElement> fieldsSharingGroupId = droppedField.getParentPageElement()
				.getOwningPage().getFields();
        
        // Fields without a group id or with a different one are removed in place from the list
        // getFields returned.
        Iterator<BaseElement> it = fieldsSharingGroupId.iterator();
        while ( it.hasNext() ){
            BaseElement candidate = it.next();
            String groupId = candidate.getGroupId();
            if ( groupId == null || !groupId.equals( searchGroupId ) ){
                it.remove();
            }
        }

		return fieldsSharingGroupId;
	}
	
	/**
	 * Return true if every field in the list is either being dropped or has no value
	 * at the current roster indices.
	 * 
	 * @param fieldsSharingGroupId
	 * @return true if no field in the list that is kept has data.
	 */
	protected boolean allFieldsSharingGroupIdAreBeingDropped( List<BaseElement> fieldsSharingGroupId ){
		
        Page page=dataManager.getPage();
        String rosterSource = page.getDataSource();
        int indices[]=null;
        // Without a roster data source the values are read with null indices.
        if (!StringUtilities.isEmpty(rosterSource)){
            indices = indexManager.getCurrentIdArray(rosterSource);
        }
        
		Iterator<BaseElement> it = fieldsSharingGroupId.iterator();
		while ( it.hasNext() ){
            BaseElement droppedField = it.next();
            
            // Fields that are themselves being dropped do not keep the group alive.
            if ( droppedFieldMap.containsKey(droppedField.getUniqueId())){
                continue;
            }

            // Any kept field with a non-empty value means the group still holds data.
            String value = this.dataCollection.getFieldValue(droppedField.getId(),indices,null);
			// if the value isn't blank,

			if (!BaseValidator.checkIsEmpty(value)) {
				return false;
			}
		}		
		return true;
	}
	
/**
     * Determine the point to delete for the dropped field: its group id when
     * the whole group is empty, otherwise its field id.
     * 
     * @param droppedField
     * @return the delete point
     */
	protected String determineDeletePoint( BaseElement droppedField ){
        String deletePoint = droppedField.getId();
        String groupId = droppedField.getGroupId();
        if ( groupId != null && groupId.length() > 0 ){
            // should clean up based on the group
            String groupStateKey = groupId;
            String groupRosterSource = dataManager.getPage().getDataSource();
            if ( !StringUtilities.isEmpty( groupRosterSource ) ){
                groupStateKey = groupId + " " + getIndicesAsString( indexManager.getCurrentIdArray( groupRosterSource ) );
            }
            Boolean groupIdIsEmpty = groupIdEmptyState.get(groupStateKey);
            
            // Group emptiness is computed on the first dropped field of that group and reused for
            // every later field of the same roster instance until reInitialize.
            if ( groupIdIsEmpty == null ){
            	List<BaseElement> fieldsSharingGroupId = getFieldsFromPageSharingGroupId(
    						droppedField, groupId );
            
            	if ( allFieldsSharingGroupIdAreBeingDropped( fieldsSharingGroupId ) ){
    						groupIdIsEmpty = IWebsharedConstants.TRUE;
    					} else {
    						groupIdIsEmpty = IWebsharedConstants.FALSE;
    					}
    					
				groupIdEmptyState.put( groupStateKey, groupIdIsEmpty );
            }
            
            if ( groupIdIsEmpty.booleanValue( ) ){
                // The whole group element is deleted instead of the single field.
                deletePoint = groupId;
            }
        }
        
        return deletePoint;
	}
	
    /**
     * cleanup normal field
     * 
     * @param droppedField
     * @param indices
     */
    protected void cleanupNormalField( BaseElement droppedField, int indices[] ){

		String deletePoint = determineDeletePoint( droppedField );

        // verify the deletePoint is valid before calling exist( deletePoint )
        // if it is not, there is nothing to do.
        try {
            // A delete point that is not a valid element path for this collection is treated as
            // nothing to delete.
            APDOMFactory.validateElementPath( dataCollection.getName(), deletePoint );
        }catch ( RuntimeException rte ){
            return;
        }
		
        // Deleting only what exists keeps the delete count to real removals.
        if ( dataCollection.exists( deletePoint, indices ))
        {
            dataCollection.deleteElement( deletePoint, indices );
            LOGGER.fine("Deleted data for normal field: " + droppedField.getFieldElementKey() + " at '" + deletePoint + "' " + getIndicesAsString(indices));
            ++numberOfDeleteOperationsApplied;
        }
	}

	/**
     * Updates the persistable state of the preconditions when a dropped field
     * belongs to the current page.
	 * 
     * @param preConditions
     */
	public void resynchPreConditionData( PreConditions preConditions )
        throws com.quatator.shared.APException
	{
        if ( !needToResynchronizePreConditionData ) {
            return;
        }
		preConditions.updatePersistableState( 2, dataManager );
	}
    
    /**
     * @return true if this action handles Precondition data.  By default this implementation
     * returns true for data access types 1, 2 and 6, returns true for type 3 only when
     * index based DTR is not in play, and returns false otherwise.
     */
    public boolean handlesCleanupOnActionForPage( PageMerger initialPageMerger, int dataAccessType ) {
        // Types 1, 2 and 6 always clean up; type 3 does only when index-based DTR is not in play.
        switch( dataAccessType ) {
            case IWebsharedConstants.DATA_ACCESS_TYPE_INSERT:
            case IWebsharedConstants.DATA_ACCESS_TYPE_UPDATE:
            case IWebsharedConstants.DATA_ACCESS_TYPE_RECOVER: 
                return true;
            case IWebsharedConstants.DATA_ACCESS_TYPE_DELETE:
                return !initialPageMerger.isIndexBasedDTRInPlay();
            default:
                return false;
        }
    }
    
    /**
     * Returns dataAccessType.
     * @return int
     */
    public int getDataAccessType() {
        return dataAccessType;
    }


    /**
     * @param dataAccessType
     */
    public void setDataAccessType(int dataAccessType) {
        this.dataAccessType = dataAccessType;
    }

    public int getNumberOfDeleteOperationsApplied() {
        return numberOfDeleteOperationsApplied;
    }
    
    @Override
    public String toString() {
    	// Reports the accumulated delete count.
    	return "Performed " + getNumberOfDeleteOperationsApplied() + " delete operations";
    }
}
