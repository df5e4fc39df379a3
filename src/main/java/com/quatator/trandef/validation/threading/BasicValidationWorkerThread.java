package com.quatator.trandef.validation.threading;

import com.quatator.domXML.APDataCollection;
import com.quatator.locale.LocaleStore;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingContext;
import com.quatator.logging.LoggingContextStore;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.shared.APException;
import com.quatator.threading.ThreadLocalStorage;
import com.quatator.threading.WorkerThread;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;

import java.util.Locale;

/**
 * A basic worker thread that is used to validate a set of entries on an APDataCollection in a multi-threaded manner
 */
public abstract class BasicValidationWorkerThread <T> extends WorkerThread<T> {    
    
    private final String derivedClassName;
    private final APDataCollection dataCollectionOfRecord;
    private final Ranges ranges;
    
    /**
     * Not final: a subclass may replace it through setPreConditions before threadSetup installs
     * it.
     */
    private PreConditions preConditions;
    
    private final Locale locale;
    
    private final LoggingContext loggingContext;
    
    /**
     * Initializes this instance accordingly
     * @param dataCollectionOfRecord - the data collection that this thread is executing on
     * @param ranges - a set of ordinal ranges representing the entries that should be validated as part of executing this thread.  Note that the
     * range specified must correspond to the 0-based entries associated when the APDataCollection is traversed using it's own index traversal
     * mechanisms.
     */
    protected BasicValidationWorkerThread(APDataCollection dataCollectionOfRecord, Ranges ranges) {
        // Name of the concrete subclass, used to label the performance entry recorded in run.
        this.derivedClassName = this.getClass().getName();
        this.dataCollectionOfRecord = dataCollectionOfRecord;
        this.ranges = ranges;
        
        // These are not passed in but will be localized to this thread for use with fields that need it
        this.locale = LocaleStore.getLocale(); 
        
        // Copy the logging context for accessibility in the thread
        this.loggingContext = new LoggingContext();
        // The constructor runs on the creating thread, so its logging context is captured here. It
        // is copied into a separate instance that the worker installs later.
        this.loggingContext.copy(LoggingContextStore.getLoggingContext());
        
        //setup pre conditions for this thread
        this.preConditions = PreConditionsStore.getPreConditions();
    }

    /**
     * Tests if a collection entry (using a 0-based ordinal numbering) is in range.
     * @param offIndex - the off-roster index that should be checked to determine if it meets criteria
     * @return true if the entry is in the specified Ranges, otherwise false
     */
    protected final boolean isInRange(int offIndex) {
        return ranges.isInRange(offIndex);
    }
    
    /**
     * @return the data collection instance being supplied to the thread, this is the actual data collection instance, not a copy.
     */
    protected final APDataCollection getDataCollectionOfRecord(){
        return this.dataCollectionOfRecord;
    }
    
    /**
     * @return the configured ranges instance for this validation execution.
     */
    protected final Ranges getRanges() {
        return this.ranges;
    }

    /**
     * {@inheritDoc}
     * 
     * <p>This method is overridden to ensure that the preconditions at the time that the data was passed to the thread are set to the thread
     * and that if the scheduling thread has set it's locale, the child thread has the same locale.</p>
     */
    @Override
    protected void threadSetup() throws APException {
        
        // threadSetup runs on the worker thread and installs the values captured at construction
        // time.
        LoggingContextStore.setLoggingContext( this.loggingContext );
        
        LocaleStore.setLocale( this.locale );
        PreConditionsStore.setPreConditions( this.preConditions );
    }
    
    /**
     * Clears all thread local storage on this thread to conserve memory.
     */
    @Override
    protected void threadTeardown() {
        // Clears every thread-local, including those set in threadSetup, so none of them outlive
        // this run on this thread.
        ThreadLocalStorage.clearAll();
    }
    
    //////////////////////////
    // Getters              //
    //////////////////////////
    
    
    /**
     * @return the preconditions that will be set on this thread during setup.
     */
    protected final PreConditions getPreConditions() {
        return this.preConditions;
    }

    /**
     * Subclasses call this before super.threadSetup, which installs whatever preconditions are
     * held at that point.
     */
    protected final void setPreConditions(PreConditions preConditions) {
        this.preConditions = preConditions;
    }
    

    /**
     * {@inheritDoc}
     * 
     * <p>Sets up the thread, runs the validation and tears the thread down again, tracking any failure encountered.</p>
     * 
     * @see com.quatator.threading.WorkerThread#run()
     */
    @Override
    public final void run() {
        
        // A performance transaction is opened per run and always closed in the finally block.
        long performanceTranId = PerfObjectCollector.beginTran();
        PerfObject perfObject = PerfObjectCollector.startNew( this.derivedClassName + ".run" );
        
        // Only APException is caught. It is recorded as a failed completion, and callers must
        // query the thread state to see it. Other exceptions propagate, but the finally block
        // still tears down.
        try {
            // Apply the logging context, locale and preconditions to this thread.
            threadSetup();
                       
            runValidation();
        }
        catch (APException exception) {
            // We just catch this to ensure that the flag indicating failure is set.  Callers must query the thread properties
            // to understand/handle this failure state.
            this.trackFailedCompletion( exception );
            ExceptionLogger.log( exception, this.getClass(), "run" );
        }
        finally {
            // Teardown runs even when setup or validation fails.
            threadTeardown();
            perfObject.stop();
            PerfObjectCollector.endTran( performanceTranId );
        }
    }
    
    /**
     * This method must be overriden to implement implementation specific logic
     * @throws APException
     */
    protected abstract void runValidation() throws APException;

}
