package com.quatator.trandef.validation.threading;

import com.quatator.connector.ResultPreValidationDisplayPriority;
import com.quatator.data.DataManager;
import com.quatator.data.IRosterReader;
import com.quatator.domXML.APDataCollection;
import com.quatator.pagebuilder.Page;
import com.quatator.preconditions.PreConditions;
import com.quatator.servlets.base.APCommand;
import com.quatator.shared.APException;

import java.util.ArrayList;
import java.util.List;

/**
 * A worker thread that is used to execute the listener-based pre-validation against entries at the time that they are added to a collection
 * in a multi-threaded manner.
 */
public class PrevalidatorWorkerThread extends BasicValidationWorkerThread<APCommandTask>{    
    
    /**
     * A simple class that track the result of a prevalidation execution for a specific set of off-roster indices.
     */
    public static final class Result {
        
        /**
         * The traversal index path of the entry, kept exactly as it was given.
         */
        private final int[] index;
        private final boolean isValid;
        
        /**
         * Initializes this instance accordingly.
         * @param index - the off-roster index of the entry that was prevalidated
         * @param isValid - the result status (true if valid, otherwise false)
         */
        private Result(int[] index, boolean isValid) {
            super();
            this.index = index;
            this.isValid = isValid;
        }
        
        /**
         * @return the index of the entry that was pre-validated
         */
        public int[] getIndex() {
            return this.index;
        }
        
        /**
         * @return true if the original validation listener(s) reported success, otherwise false.
         */
        public boolean isValid() {
            return isValid;
        }
    }
    
    private final APCommand apCommand;
    private final DataManager dataManager;
    private final Page page; 
    /**
     * Filled by this worker only; read through getResults once the work is finished.
     */
    private final List<Result> results = new ArrayList<Result>();
    
    /**
     * Starts as the collection of record and is swapped for a clone in threadSetup.
     */
    private APDataCollection dataCollection; // We purposely don't make this final as we use this field to store a potentially concrete reference to the closest-to-record data collection, per thread
    
    /**
     * Initializes this instance accordingly
     * @param dataCollectionOfRecord - the data collection that this thread is executing on
     * @param apCommand - the command object to use to trigger prevalidation, must not be null
     * @throws APException wrapping a <code>CloneNotSupportedException</code> if the command cannot be cloned
     */
    public PrevalidatorWorkerThread(APDataCollection dataCollectionOfRecord, APCommand apCommand) throws APException {
        
        this(dataCollectionOfRecord, apCommand, Ranges.ALL_INCLUSIVE_RANGES);
    }
    
    /**
     * Initializes this instance accordingly
     * @param dataCollectionOfRecord - the data collection that this thread is executing on
     * @param apCommand - the command object to use to trigger prevalidation, must not be null
     * @param ranges - a set of ordinal ranges representing the entries that should be prevalidated as part of executing this thread.  Note that the
     * range specified must correspond to the 0-based entries associated when the APDataCollection is traversed using it's own index traversal
     * mechanisms.
     */
    public PrevalidatorWorkerThread(APDataCollection dataCollectionOfRecord, APCommand apCommand, Ranges ranges) throws APException {
        super(dataCollectionOfRecord, ranges);
        try {
            // Each worker uses its own clone of the command, and the data manager taken from that
            // clone.
            this.apCommand = (APCommand)apCommand.clone();
            this.dataManager = this.apCommand.getDataManager();
            this.dataCollection = dataCollectionOfRecord;
            // Initially points the data manager at the collection of record. threadSetup re-points
            // it at the clone when this runs as a thread.
            this.dataManager.getDataCollectionProcessor().setAPDataCollection(this.dataCollection);
            this.page = this.dataManager.getPage();
        }
        catch (CloneNotSupportedException exception) {
            throw new APException(exception);
        }
    }

    /**
     * Works on whatever collection is current. That is the collection of record when called
     * directly, and the clone after threadSetup.
     */
    public void runPrevalidationAtAggregateScope() throws APException {
        String dataSource = this.page.getDataSource();
        
        // Prevalidate each in-range entry that meets the roster filter and has no saved attribute yet.
        IRosterReader rosterReader = this.dataManager.createRosterReader(this.page);
        // The ordinal counts every traversed entry, not just filtered ones, so ranges match the
        // physical count used to build the tasks.
        int count = 0;
        for (int[] indices : this.dataCollection.createIndexTraversalBasis(dataSource)) {
            if (this.isInRange(count) && rosterReader.meetsFilterCriterion(indices)) {
                boolean savedAttributePresent = this.dataManager.isSavedAttributePresent(this.dataCollection, dataSource, indices);
                if (!savedAttributePresent) {
                    //Run pre-validations as needed
                    boolean prevalidationSucceeded = this.apCommand.runPrevalidationOrDisplaySideConnectors(false, true, this.dataCollection, dataSource, indices, ResultPreValidationDisplayPriority.HIGH, null, false);
                    // Only indices and outcome are recorded. The caller writes saved attributes to
                    // the collection of record, since this thread may be working on a clone.
                    Result result= new Result(indices, prevalidationSucceeded);
                    this.results.add(result);
                }
            }
            // Incremented for every entry, including those out of range, filtered out or already
            // saved.
            count++;
        }
        
        // Success is marked only after every entry has been handled. An exception thrown earlier
        // leaves it unmarked.
        this.trackSuccessfulCompletion();
    }
    
    /**
     *  Overridden to clone the data collection held so that each run() is independent. Calls super.threadSetup() after cloning collection.
     *  This will delegate to the super method which should be the last level in the inheritance hierarchy.
     *  
     *  This method has the potential to be very costly in both CPU & memory, use with care.
     * @throws APException if there are any issues with this processing
     */  
    @Override
    protected void threadSetup() throws APException {
        try {   
            // Each worker clones the collection so concurrent workers do not share it. This is
            // costly in CPU and memory.
            this.dataCollection = (APDataCollection)this.dataCollection.clone(); 
            this.dataManager.getDataCollectionProcessor().setAPDataCollection(this.dataCollection);
            // Preconditions are cloned and bound to the cloned collection, with this data
            // manager's control data and index manager.
            PreConditions preConditions = (PreConditions) this.getPreConditions().clone();
            preConditions.attach(dataCollection, false);
            preConditions.setControlData(this.dataManager.getControlData());
            preConditions.setIndexManager(this.dataManager.getIndexManager());
            this.setPreConditions(preConditions);
            // Called last so the base class installs the preconditions replaced above.
            super.threadSetup();
        }
        catch(CloneNotSupportedException exception) {
            throw new APException(exception);
        }
    }
    
    /**
     * Returns the live list that this worker fills.
     */
    public List<Result>getResults(){
        return this.results;
    } 
    
    
    /**
     * {@inheritDoc}
     * 
     * @see com.quatator.trandef.validation.threading.BasicValidationWorkerThread#runValidation()
     */
    @Override
    protected void runValidation() throws APException {
        runPrevalidationAtAggregateScope();
    }
}
