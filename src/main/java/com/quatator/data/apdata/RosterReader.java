package com.quatator.data.apdata;

import com.quatator.data.Bucket;
import com.quatator.data.DataManager;
import com.quatator.data.FieldElementName;
import com.quatator.data.IRosterReader;
import com.quatator.data.IndexManager;
import com.quatator.data.Row;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.IdIterator;
import com.quatator.domXML.changemanagement.IdPredicate;
import com.quatator.domXML.changemanagement.MergeManager;
import com.quatator.domXML.changemanagement.ModInfo;
import com.quatator.domXML.changemanagement.ModInfoGroup;
import com.quatator.domXML.view.IView;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.ColumnElement;
import com.quatator.html.elements.TextElement;
import com.quatator.html.optionutils.OptionsMap;
import com.quatator.logging.LoggingManager;
import com.quatator.pagebuilder.RosterDataFilter;
import com.quatator.pagebuilder.RosterJoinInfo;
import com.quatator.pagebuilder.RosterPageElement;
import com.quatator.policysummary.changemanagement.AggregateLevelChangeDetail;
import com.quatator.policysummary.changemanagement.PolicyChangeSummarizer;
import com.quatator.policysummary.changemanagement.PolicyChangeSummarizerFactory;
import com.quatator.policysummary.changemanagement.PolicyChangeSummarizerInitData;
import com.quatator.shared.APException;
import com.quatator.shared.LoggableStackTrace;
import com.quatator.trandef.Transaction;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.widgets.SpecialFieldHelper;
import com.quatator.widgets.SpecialFieldHelperFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Element;

/**
 * This class loads data from APData into Row objects given
 * a row template and a xpath for an aggregate collection of elements.
 * It also services roster filtering through 2 different code paths:
 * <ul>
 *  <li>Data item filtering is managed by the RosterDataFilter associated with the roster
 *   page element. The method meetsFilterCriterion is called to determine whether
 *   the current occurrence of an aggregate item should be displayed.
 *  </li>
 *  <li>Document view filtering is applied if data contains an original document.
 *  Rows of the original document view whose ids still exist in the current document are skipped,
 *  and changes are reported by the PolicyChangeSummarizer through the mod info groups.
 *  </li>
 * </ul>
 */
public class RosterReader implements IRosterReader {

    /**
     * @static instance of the logger.
     */
    private static final Logger LOGGER = LoggingManager.getLogger(RosterReader.class
            .getPackage().getName());

    /**
     * Name of the data collection that is the source of this roster
     */
    protected String dataCollectionName;

    /**
     * Data collection the roster rows are read from.
     */
    protected APDataCollection data;

    /**
     * The index manager maintaining the current id arrays.
     */
    protected IndexManager indexMgr;

    /**
     * The roster page element. It is used here if it defines a data
     * joining scenario.
     */
    protected RosterPageElement rosterPageElement;
    
    /**
     * ADVANCE_TO_NEXT_LEVEL - navigation hint for advancing next level.
     */
    public final static int ADVANCE_TO_NEXT_LEVEL = 1;
    /**
     * ADVANCE_THIS_LEVEL - navigation hint for advancing this current level
     */
    public final static int ADVANCE_THIS_LEVEL = 2;
    
    /**
     * DATA_EXISTS - navigation hint for data exists
     */
    public final static int DATA_EXISTS = 3;
    
    /**
     * RosterDataFilter - bound filter criterion
     */
    protected RosterDataFilter dataFilter;

    /**
     * ModInfoGroup[] - mod info groups selected for the roster source.
     */
    protected ModInfoGroup[] modInfoGroups;
    
    /**
     * Summarizer that contains a list of the changes related to the original document
     */
    protected PolicyChangeSummarizer policyChangeSummarizer;

    /**
     * Roster source path with the parent repeating levels resolved
     */
    protected String normalizedRosterSource;

    /**
     * Transaction owning the roster page
     */
    protected Transaction transaction;

    private DataManager dataManager;
    
    /**
     * Identifiers of the current document 
     */
    private Map<String, Element> currentIdMap;

    /**
     * Load required data elements
     * @param rosterPageElementIn 
     * @param dataCollectionNameIn name of the data collection containing the source aggregate
     * @param dataIn generic data source
     * @param indexMgrIn index manager
     */
    @Override
    public void init(RosterPageElement rosterPageElementIn, String dataCollectionNameIn, Object dataIn, IndexManager indexMgrIn) {
        // dataIn must be an APDataCollection, or the cast below throws ClassCastException.
        // dataManager is set only when an index manager is given.
        rosterPageElement = rosterPageElementIn;
        transaction = rosterPageElement.getOwningPage().getOwningTransaction();
        dataCollectionName = dataCollectionNameIn;
        data = (APDataCollection)dataIn;
        indexMgr = indexMgrIn;
        dataFilter = rosterPageElementIn.getDataFilter();
        if (indexMgr != null) {
            dataManager = indexMgr.getDataManager();
        }
    }

    /**
     * Create summarizer for the changes related to the original document. Used to set 
     * the action code of the rows.
     */
    protected PolicyChangeSummarizer createPolicyChangeSummaryizer(MergeManager mergeManager, DataManager dataManager ) throws APException {
        // Display list values are not resolved, and the summarizer is limited to the data
        // manager's current page.
        PolicyChangeSummarizerInitData initData = new PolicyChangeSummarizerInitData(dataManager, transaction, null, mergeManager);
        initData.setResolveDisplayListValues(false);
        initData.setSpecificPage(dataManager.getPage());

        // Defer initialization; the data will be fetched and computed on a need to know basis.
        initData.setLazyInitFlag(true);
        
        return PolicyChangeSummarizerFactory.createPCS( initData );
    }
    
    /**
     * Read all data into the roster.
     * 
     * @param rosterSourceName element path of the repeating aggregate that is the source of the roster.
     * @param row template row copied for each roster row.
     * @return the list of rows read.
     */
    @Override
    public List<Row> read(String rosterSourceName, final Row row) {
            // The timer is stopped in the finally block whether reading succeeds or throws.
            PerfObject perfObject = PerfObjectCollector.startNew(RosterReader.class.getName()+".read");
		try { 
            List<Row> returnRows = new ArrayList<>();

            //if the data collection has an original document, then
            // the rows of the original document view are read first.
            if( data.hasOriginalDocument() ) {
                MergeManager mergeManager = data.getMergeManager();
                PerfObject perfObjectSelect = PerfObjectCollector.startNew(ModInfoGroup.class.getName()+".selectModInfoGroups");                
                // The id map is built before the view type changes. passesDocumentViewFilter later
                // checks ids from view 2 against it.
                currentIdMap = mergeManager.buildIdMap(0, null);
                modInfoGroups = ModInfoGroup.selectModInfoGroups(mergeManager, rosterSourceName);
                perfObjectSelect.stop();
                
                // The previous view type is kept so the finally block restores it, even when
                // building fails. View 2 rows are added first and flagged as related to a deleted
                // row, then view 0 rows are appended to the same list.
                int previousViewType = data.changeViewType(APDataCollection.VIEW_ORIGINAL);
                try {            
                    perfObjectSelect = PerfObjectCollector.startNew(RosterReader.class.getName()+".createPolicyChangeSummaryizer");
                    policyChangeSummarizer = this.createPolicyChangeSummaryizer(mergeManager, dataManager );
                    perfObjectSelect.stop();

                    buildRoster(rosterSourceName,row,returnRows,true);
                    data.changeViewType(APDataCollection.VIEW_CURRENT);
                    buildRoster(rosterSourceName,row,returnRows,false);
                } catch ( APException apEx ) {
                    LOGGER.severe(apEx.getMessage());
                    LOGGER.severe(LoggableStackTrace.getStackTrace(apEx));
                } finally {
                    data.changeViewType(previousViewType);
                }
            } else {
                buildRoster(rosterSourceName,row,returnRows,false);
            }
            return returnRows;
		} finally { 
			perfObject.stop();
		}            
    }

    private void buildRoster(final String rosterSourceName, final Row rowTemplate, List<Row> returnRows, boolean isRelatedToADeletedRow) {
        PerfObject perfObject = PerfObjectCollector.startNew(RosterReader.class.getName()+".buildRoster");
	    try { 
            int[] indices = null;
            IdIterator it = null;
    
            // set up a looping structure around the specific repeating level
            // based  on indicies working from outside in.
            try {                
    
                // get the indicies
                indices = indexMgr.getCurrentIdArray(rosterSourceName);
                // This is reset on every build, so getValue's special-field path always uses the
                // path of the latest build.
                normalizedRosterSource = rosterSourceName;
                if( indices != null ) {
                    // Only the innermost level is iterated. The parent occurrences are fixed by
                    // the leading entries of the current id array, e.g. 3 repeating levels with
                    // indices {2,5,1} give the parent path {2,5}.
                    int numberOfParentRepeatingLevels = indexMgr.getNumberOfRepeatingLevels(rosterSourceName) - 1;
                    if( numberOfParentRepeatingLevels > 0 ) {
                        int[] parentalListPath = null;
                        for( int ix = 0; ix < numberOfParentRepeatingLevels; ++ix ) {
                            parentalListPath = IndexManager.appendToIdArray(parentalListPath, indices[ix]);
                        } // end of for loop
                        // build the normalized repeating level.                    
                        normalizedRosterSource = indexMgr.buildXPathExpression(rosterSourceName, parentalListPath);
                    }                
                } 
                ElementPathExpression aliasElementExpression = new ElementPathExpression(normalizedRosterSource);
                it = new IdIterator(aliasElementExpression, dataCollectionName);
    
                // A roster source specified using a non-repeating path is not supported.
                int repeatingLevels = it.numberOfRepeatingLevels();
                // With zero repeating levels, nothing is iterated and no rows are added.
                if (0 == repeatingLevels) {
                    LOGGER.severe(rosterSourceName + " is a non-repeating source.");
                    return;
                }
            } catch (RuntimeException ex) {
                LOGGER.log(Level.SEVERE,ex.getMessage(),ex);
                return;
            }    
    
            int[] iterationIndices;
            boolean advanceToNextLevel = false;
            int rowSequence = 0;
            for (;;) {
                // The advance flag applies only to this call. It is cleared right after, so the
                // level changes just once per hint.
                iterationIndices = it.next(advanceToNextLevel);
                if (null == iterationIndices || iterationIndices.length == 0) {
                    break;
                }
                advanceToNextLevel = false;
                int navigationHint = getNavigationHint(rosterSourceName, iterationIndices, it);
                switch (navigationHint) {
                case ADVANCE_TO_NEXT_LEVEL:
                    advanceToNextLevel = true;
                    continue;
                case ADVANCE_THIS_LEVEL:
                    continue;
                default:
                    // Each row gets its own copy of the template.
                    Row rowOut = rowTemplate.copy();
                    // The sequence counts only emitted rows, starting at 1. It restarts in each
                    // build, so view 2 and view 0 rows are numbered separately.
                    ++rowSequence;
                    load(rowOut, iterationIndices);
                    updateRow(rowOut, iterationIndices, rosterSourceName, rowSequence, isRelatedToADeletedRow);
                    returnRows.add(rowOut);
                    continue;
                } // end of switch
            } // end of loop
        } finally { 
            perfObject.stop();
    }		
}

    /**
     * Loads a single row with data.
     * @param row
     * @param rosterIndex
     */
    @Override
    public void load(final Row row, final int[] rosterIndex) {
        List<Bucket> buckets = row.getColumns();
        // A single name object is reused and re-initialized for each bucket.
        FieldElementName elementName = new FieldElementName();

        for (Bucket bucket : buckets) {
            elementName.initialize(bucket.getName(), data.getName() );
            try {
                bucket.setSValue( getValue(elementName.getUnqualifiedFieldElementName(), rosterIndex, bucket.getView()) );
                // Every column's object value must be a ColumnElement. A ClassCastException here
                // is not caught below.
                ColumnElement columnElement = (ColumnElement)bucket.getOValue();
                String lookupSource = columnElement.getLookupSource();
                if( lookupSource != null ) {
    
                    /*
                     * The row name (when populated) is an xpath to the aggregate being processed.  It is being
                     * temporarily assigned to the index manager in-order to translate the lookupSource to 
                     * the target data that can be a relative sibling element (or even from a child).
                     */
                    if( row.rowName != null ) {
                        // The row's id array is set only while the lookup source is translated.
                        // Restoring the saved state afterwards means the index manager does not keep it.
                        IndexManager savedIndexMgr = (IndexManager)indexMgr.clone();
                        try {
                            indexMgr.setCurrentIdArray(row.rowName, rosterIndex);
                            bucket.setSValue( translateCodeToValue(bucket.getSValue(),columnElement,lookupSource) );
                        } finally {
                            indexMgr.reset(savedIndexMgr);
                        }
                    } else {
                        bucket.setSValue( translateCodeToValue(bucket.getSValue(),columnElement,lookupSource) );
                    }
                }

                // if we don't have a value for this column, then take the default from the element
                // if it provides one, otherwise, defer to blank.
                if( bucket.getSValue() == null || bucket.getSValue().length() == 0) {
                    final String columnDefaultValue = columnElement.getDefaultValue();
                    if( columnDefaultValue != null ) {
                        bucket.setSValue(columnDefaultValue);
                    }
                }
                
            } catch (IllegalArgumentException iae) {
                // A failing column is logged and keeps whatever value was already set. The other
                // columns are still loaded.
                LOGGER.log(Level.SEVERE, iae.getMessage(), iae);
            } 
        } // end of bucket (column) loop
    }
    
    /*
     * Sets the sequence, path, indexes, visiting flag and action code of a row. 
     * @param row
     * @param rosterIndex
     * @param rosterSourceName
     * @param rowSequence
     */
    private void updateRow(Row row, final int[] rosterIndex, String rosterSourceName, int rowSequence, boolean isRelatedToADeletedRow ) {
        row.setRelatedToADeletedRow(isRelatedToADeletedRow);
        // The sequence-based sort value is overwritten by the mod info group's sequence id when a
        // matching group is found.
        row.setDefaultSortValue(ModInfoGroup.convertNumberAsSequenceId(rowSequence));
        row.path = indexMgr.buildXPathExpression(rosterSourceName, rosterIndex);
        // Save off the current indices array for easy reference back to a particular row.
        row.indexes = rosterIndex;
        
        boolean saved = dataManager.getSavedAttribute( data, rosterSourceName, rosterIndex );
        int actionCode = dataManager.getActionCodeAttribute(data, rosterSourceName, rosterIndex, -1  );
        // A row not marked as saved is flagged as needing a visit.
        if( !saved ) {
            row.setNeedsVisitingFlag( true );
        }
        if( data.hasOriginalDocument() ) {
            Aggregate aggregate = new Aggregate();
            if( aggregate.acquireFrom(data, rosterSourceName,rosterIndex) ) {
                ElementPathExpression xPath = IdPredicate.buildIdPredicateBasedExpression(aggregate);
                ModInfoGroup associatedModInfoGroup = ModInfoGroup.find( modInfoGroups, xPath );                
                if( associatedModInfoGroup != null) {
                    // -1 is the default passed above, so it marks a row with no stored action
                    // code. In view 0 the code comes from the summarizer and is written back to
                    // the data, so later reads find it stored. Other views use 4.
                    if( actionCode == -1 ) {
                        if( data.getViewType() == APDataCollection.VIEW_CURRENT ) {
                        AggregateLevelChangeDetail aggregateLevelChangeDetail = policyChangeSummarizer.getAggregateLevelChangeDetail(associatedModInfoGroup, rosterPageElement.getOwningPage());
                        actionCode = aggregateLevelChangeDetail.getActionCode();
                        dataManager.setActionCodeAttribute(data, rosterSourceName, rosterIndex, actionCode);
                        } else {
                            actionCode = ModInfo.DELETED;
                        }
                    }
                    row.setActionCode(actionCode);
                    row.setDefaultSortValue(associatedModInfoGroup.getSequenceId());                    
                }                
            }
        } 
    }
     

    /**
     * Get the value for a particular element path.  If a view is provided the value will be read using the view, otherwise the data APDataCollection
     * found at the root of the current instance of this class.
     * @param elementPath Element path to the data value that we intend on getting.
     * @param rosterIndex roster index used to create the context for the search of the value.
     * @param view pass null when no view is intended to be used, otherwise the specific IView instance.
     * @return String representing the value of the properly situated element given the arguments.
     */
    protected String getValue(String elementPath, int[] rosterIndex, IView view) {
        // Every path that cannot produce a value returns this empty string.
        String defaultIfNotThere="";
        try {            
            // See if the element has an elementPath configured for a
            // join condition.
            RosterJoinInfo joinInfo = rosterPageElement.getJoinInfoForElementPath(elementPath);
            if ( joinInfo == null  ) {
                // plain getValue or special-field..                
                if (view == null) { // no view :: get the field value using the default mechanisms
                    
                    if( SpecialFieldHelperFactory.isRegisteredSpecialFieldHelper( elementPath )) {

                        // we need to swap out the index.
                        // the helper assumes that the current path (when applicable) is always specified by the "index manager"                    
                        IndexManager savedIndexMgr = (IndexManager)indexMgr.clone();
                        try {
                            // When no roster has been built yet, the helper sees the index manager
                            // as it was.
                            if( normalizedRosterSource != null ) {
                                indexMgr.setCurrentIdArray(normalizedRosterSource,rosterIndex);
                            }                        
                            SpecialFieldHelper sfh = SpecialFieldHelperFactory.create(elementPath, indexMgr.getDataManager(), null);
                            TextElement textElement = new TextElement();
                            textElement.setId(elementPath);
                            textElement.setElementName(elementPath);
                            return sfh.readSpecialFieldValue(textElement, defaultIfNotThere);                            
                        } finally {
                            indexMgr.reset(savedIndexMgr);
                        }
                    }
                    
                    // the default here is the empty string.
                    return data.getFieldValue( elementPath, rosterIndex, defaultIfNotThere );
                } else {
                    return view.read(data, rosterIndex, defaultIfNotThere, elementPath);
                }
            }
              
            // Use the information contained in the join info to acquire the data from the current data item.
            // An assumption is being made that the from path is the current index path.
            String fromPath = joinInfo.getFromPath();
            String fromId = joinInfo.getFromId();
            // The join key is read from the current row. This only works when fromPath is the path
            // being iterated.
            String fromIdValue = data.getAttributeText(fromPath, rosterIndex, fromId );

            // Build an xpath like statement
            // such as STMT_ALIAS/RATEINFO/RATELINE[@RateID="1234"]
            String toPath = joinInfo.getToPath();
            String toId = joinInfo.getToId();
            if (LOGGER.isLoggable(Level.FINE) ) {                
                LOGGER.fine("Applying a join operation to: '"+elementPath+"'. Relating '"+fromPath+"' to '"+toPath+"' by associating '"+fromId+"' with '"+toId+"'");
            }
            // The key value is inserted between double quotes as read, with no escaping.
            String toFilterExpression = new StringBuilder().append("[@").append(toId).append("=").append("\"").append(fromIdValue).append("\"").append("]").toString();
            String toValueXPath = toPath+toFilterExpression;

            // create an id iterator that simply acquires the id array required for specific xpath. one-time use.
            ElementPathExpression xpathExpression = new ElementPathExpression(toValueXPath);
            IdIterator it = new IdIterator(xpathExpression, data.getName());

            // attempt to acquire an id array.
            int idArrayForXPath[] = it.findNext( data );

            // get the data from the processed xpath and appended elementPath path.
            if( null == view) {
                // compute the remaining element path to use on the join xpath statement..
                int startDetail = toPath.length();
                toValueXPath= toValueXPath+elementPath.substring(startDetail);
                LOGGER.fine("Resultant roster join XPath like expression used to get value: '"+toValueXPath+"'");
                return data.getFieldValue(toValueXPath, idArrayForXPath, defaultIfNotThere);
            } else {
                // If the expression cannot be resolved to an id array, the empty default is
                // returned.
                idArrayForXPath = data.normalizeXPathExpressionToIdArray(xpathExpression, idArrayForXPath);
                if (idArrayForXPath == null) {
                    return defaultIfNotThere;
                }
                return view.read(data, idArrayForXPath, defaultIfNotThere, xpathExpression.getExpressionWithOnlyElementHierarchy());
            }
        } catch( Exception ex ) {
            // Do not throw an exception, the joined data may not exist.
            LOGGER.log(Level.SEVERE,ex.getMessage(),ex);
            return defaultIfNotThere;
        }       
    }

    /**
     * If data does not exist on the particular index then 
     * a directive is sent to either advance this level or advance to the next level..
     * @param rosterSourceName
     * @param rosterIndex
     * @param it
     */
    protected int getNavigationHint(String rosterSourceName, int[] rosterIndex, IdIterator it) {
        // With no node at this index, an exhausted level moves to the next level, otherwise the
        // next index of this level is tried. When a node exists, the document view filter runs
        // before the data filter.
        int nodeCount = data.getCount(rosterSourceName, rosterIndex);        
        if (0 == nodeCount) {
            if (it.hasExhaustedCurrentLevel(data)) {
                return ADVANCE_TO_NEXT_LEVEL;
            } else {
                return ADVANCE_THIS_LEVEL;
            }
        }
        if( !passesDocumentViewFilter(rosterSourceName,rosterIndex) ) {
            return ADVANCE_THIS_LEVEL;
        }        
        if( passesFilterCriterion(rosterIndex) ) {
            return DATA_EXISTS;
        }
        return ADVANCE_THIS_LEVEL;
    }
    
    protected boolean passesDocumentViewFilter(String rosterSourceName, int[] rosterIndex) {
        // View 0 passes every row. In other views, a row whose id is still in the current
        // document's id map is skipped.
        if( data.getViewType() == APDataCollection.VIEW_CURRENT ) {
            return true;
        }
        // skip rows of the other view whose id still exists in the current document
        String idValue = data.getAttributeText(rosterSourceName, rosterIndex,"id");
        return !currentIdMap.containsKey(idValue);
    }


    
    /**
     * With no filter, every row passes. A filtered field that is absent fails; an empty value
     * still goes to the filter.
     */
    protected boolean passesFilterCriterion(int[] rosterIndex) {
        if (dataFilter == null) {
            return true;
        }
        String elementPath = dataFilter.getElementPath();
        String elementValue = data.getFieldValue(elementPath, rosterIndex, null);
        if (elementValue == null) {
            return false;
        }
        return dataFilter.passes(elementValue);
    }   

    /**
     * This method is called for a test of the data filter implemented.
     * @param aggregateOccurrenceId Contextual information related to the occurrence of an aggregate item for which a filter may be applied,
     * The actual parameter type will be defined by the specific roster reader implementation used for a particular aggregate.
     * @return true if the item under case shall be included in the roster.
     */
    @Override
    public boolean meetsFilterCriterion(Object aggregateOccurrenceId) {
        // The argument must be an int[] id array.
        return passesFilterCriterion((int[])aggregateOccurrenceId);
    }
    
    /**
     * A generalized means to sort a list of rows.
     * @param rows List containing the Row objects found in the report.
     */
    @Override
    public void sort(List<Row> rows) {
        // Rows are sorted by their natural ordering.
        Collections.sort(rows);
    }

	/**
	 * The code is returned unchanged when it has no mapping or the lookup throws.
	 */
	private String translateCodeToValue(String code, BaseElement baseElement, String lookupSource) {
		try {
			Map<String, String> map = OptionsMap.getLookupMap(lookupSource, baseElement);
			String text = map.get(code);
			return text == null ? code : text;
		}
		catch (Exception  e) {
			return code;
		}
	}
    

}
