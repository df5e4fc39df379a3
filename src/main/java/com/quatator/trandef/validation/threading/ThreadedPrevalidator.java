package com.quatator.trandef.validation.threading;

import com.quatator.data.DataManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.logging.LoggingManager;
import com.quatator.pagebuilder.Page;
import com.quatator.runtime.APRuntime;
import com.quatator.servlets.base.APCommand;
import com.quatator.shared.APException;
import com.quatator.threading.IThreadPoolSizeCalculator;
import com.quatator.threading.IWorkerThreadFactory;
import com.quatator.threading.WorkerThread;
import com.quatator.threading.WorkerThreadCoordinator;
import com.quatator.trandef.Transaction;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * A helper class to execute listener-based prevalidation on a collection in a threaded manner.
 */
public final class ThreadedPrevalidator {

    private static final Logger LOGGER = LoggingManager.getLogger(ThreadedPrevalidator.class
            .getPackage().getName());

    /**
     * Prevent instantiation with a private constructor.
     */
    private ThreadedPrevalidator() {
    }

    /**
     * A factory implementation for <code>PrevalidatorWorkerThread</code> instances
     */
    private static final class PreValidatorWorkerThreadFactory implements
            IWorkerThreadFactory<APCommandTask> {

        /**
         * {@inheritDoc}
         */
        @Override
        public WorkerThread<APCommandTask> create(List<APCommandTask> taskList)
                throws APException {
            // All tasks built by calculateTasks share one collection and command, so the first
            // task supplies them. Only the ranges differ, and they are merged into one Ranges for
            // this worker.
            APCommandTask firstTask = null;
            Ranges ranges = new Ranges();
            for (APCommandTask task : taskList) {
                if (firstTask == null) {
                    firstTask = task;
                }
                ranges.add(task.getRange());
            }

            return new PrevalidatorWorkerThread(firstTask.getDataCollection(),
                    firstTask.getCommand(), ranges);
        }
    }

    /**
     * An implementation of <code>IThreadPoolSizeCalculator</code> that uses the argument passed into the constructor to compute the approipriate
     * thread pool size.
     */
    private static final class ThreadPoolSizeCalculator implements
            IThreadPoolSizeCalculator {

        private final int entriesToProcess;

        /**
         * Initializes this instance accordingly.
         * @param entriesToProcess - the number of entries that are being processed.  This number caps the size of the thread pool 
         * returned, so no more threads are used than there are entries to process.
         */
        private ThreadPoolSizeCalculator(int entriesToProcess) {
            this.entriesToProcess = entriesToProcess;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int calculateThreadPoolSize() {

            APRuntime runtime = new APRuntime();
            // at least two threads, at most one per processor, never more than the entries to process
            int availableProcessors = runtime.getAvailableProcessors();
            // At least two threads even on one processor, and at most one per processor beyond
            // that. Entries cap the result: 8 processors and 50 entries give 8, while 1 processor
            // and 150 entries give 2.
            int threadPoolMaxSize = Math.max(2, availableProcessors);
            return Math.min(this.entriesToProcess, threadPoolMaxSize);
        }
    }

    /**
     * A helper method that will calculate/construct the list of tasks based on a number of entries to process, a pre-computed thread pool size
     * a command for which prevalidation should execute and a data collection instance to execute against.
     * @param numberOfEntries the number of entries to process.
     * @param threadPoolSize the thread pool size
     * @param apCommand the command instance to execute
     * @param dataCollection the data collection instance to validate
     * @return a list of tasks that will evenly distribute the entries over the threads
     */
    private static List<APCommandTask> calculateTasks(int numberOfEntries,
            int threadPoolSize, APCommand apCommand,
            APDataCollection dataCollection) {
        // The evenly divided ranges use one slot fewer than the pool, and leftover entries form
        // one extra range. For 103 entries and a pool of 4: 3 ranges of 34 (0-33, 34-67, 68-101),
        // then 102 onward.
        int majorPoolThreadSize = Math.max(1, threadPoolSize - 1);

        // These determine how the tasks will be split up.
        int eachMajorPoolThreadCount = numberOfEntries / majorPoolThreadSize;
        int trailerCount = numberOfEntries % majorPoolThreadSize;
        int majorPoolCount = numberOfEntries - trailerCount;

        Ranges ranges = new Ranges();
        // Step through the evenly divisible part one range at a time.
        int mCount = 0;
        // majorPoolCount is a multiple of the step, so the loop ends exactly there. When entries
        // are fewer than the slots, the step is 0, majorPoolCount is 0 and the loop does not run.
        for (; mCount < majorPoolCount; mCount += eachMajorPoolThreadCount) {
            // construct range
            Range range = new Range(mCount, mCount + eachMajorPoolThreadCount
                    - 1);
            ranges.add(range);
        }
        // add fringe stuff if we have any
        if (trailerCount > 0) {
            // construct range
            Range range = new Range(mCount, Integer.MAX_VALUE);
            ranges.add(range);
        }

        // create tasks out of the ranges and AP object for each range
        List<APCommandTask> tasks = new ArrayList<APCommandTask>();
        // One task per range, all sharing the same collection and command.
        for (Range range : ranges) {
            APCommandTask task = new APCommandTask(dataCollection, range,
                    apCommand);
            tasks.add(task);
        }

        return tasks;
    }

    /**
     * Helper method that will evaluate whether the given number of entries will should be be threaded from the perspective of the transaction.
     * 
     * @param transaction the transaction whose configuration will determine when threading should be used, not null.
     * @param numberOfEntries the number of collection entries to processes.
     * @param threadPoolSize the thread pool size
     * @return true if the entries should be prevalidated in a threaded manner, otherwise false
     */
    private static boolean shouldThread(Transaction transaction,
            int numberOfEntries, int threadPoolSize) {
        // Per-transaction threshold; 100 entries when the property is not set.
        int minimumEntriesBeforeThreading = transaction
                .getTranLOBAppIntBasedPropertyValue(
                        "threaded_prevalidation_minimum_entries", 100);

        // Both conditions are required. The pool size drops to 1 or less only when there is at
        // most one entry.
        return (numberOfEntries >= minimumEntriesBeforeThreading)
                && (threadPoolSize > 1);
    }

    /**
     * This method will run prevalidation at the root level of an APDataCollection instance in a threaded manner.
     * 
     * @param apCommand - the command object to use to trigger prevalidation, must not be null.  Also note that the page held by 
     * this command must be a roster page or the method will immediately throw an <code>IllegalArgumentException</code> 
     * @param dataCollection - the data collection instance that the prevalidation will execute against.
     * @return the prevalidation error count - the result will also be persisted as saved attributes on the data collection.
     */
    public static int runPrevalidation(APCommand apCommand,
            APDataCollection dataCollection) throws APException {

        Page page = apCommand.getPage();

        // Rejected before any counting or timing starts.
        if (!page.isRoster()) {
            throw new IllegalArgumentException(
                    "Threaded prevalidation only supports roster pages. Page type passed was "
                            + page.getType());
        }

        PerfObject perfObject = PerfObjectCollector.startNew(ThreadedPrevalidator.class
                .getName() + ".runPrevalidationAtAggregateScope");
        DataManager dataManager = apCommand.getDataManager();
        try {
            String dataSource = page.getDataSource();

            // Count entries on the data collection, we exclude saved attribute
            // entries from this since these entries have already been
            // prevalidated in a lazy fashion.
            int physicalCount = 0;
            // physicalCount counts every entry; this counts only entries without a saved
            // attribute. The pool size uses this count, but task ranges use physicalCount because
            // workers number every traversed entry.
            int entriesWithUnknownValidity = 0;
            for (int[] indices : dataCollection
                    .createIndexTraversalBasis(dataSource)) {
                boolean savedAttributePresent = dataManager
                        .isSavedAttributePresent(dataCollection, dataSource,
                                indices);
                if (!savedAttributePresent) {
                    entriesWithUnknownValidity++;
                }

                physicalCount++;
            }

            // Nothing is left to prevalidate, so no worker is created. The finally block still
            // clears the index manager.
            if (entriesWithUnknownValidity == 0) {
                // early bail-out, nothing left to prevalidate
                return 0;
            }

            ThreadPoolSizeCalculator threadPoolSizeCalculator = new ThreadPoolSizeCalculator(
                    entriesWithUnknownValidity);
            int threadPoolSize = threadPoolSizeCalculator
                    .calculateThreadPoolSize();

            // Check if we need to prevalidate in a threaded manner
            boolean shouldThread = shouldThread(
                    page.getOwningTransaction(), entriesWithUnknownValidity,
                    threadPoolSize);

            PrevalidatorWorkerThread[] preValidators = null;
            if (!shouldThread) {
                // Runs on the calling thread without threadSetup, so it works directly on the
                // given collection and no clone is made.
                PrevalidatorWorkerThread preValidator = new PrevalidatorWorkerThread(
                        dataCollection, apCommand);
                preValidators = new PrevalidatorWorkerThread[] { preValidator };
                preValidator.runPrevalidationAtAggregateScope();
                LOGGER.info("Prevalidation was not run in a threaded manner due to the number of entries needing to be processed or thread pool size calculation.");
            } else {
                PreValidatorWorkerThreadFactory factory = new PreValidatorWorkerThreadFactory();
                List<APCommandTask> tasks = calculateTasks(physicalCount,
                        threadPoolSize, apCommand, dataCollection);
                WorkerThreadCoordinator<APCommandTask> workThreadCoordinator = new WorkerThreadCoordinator<APCommandTask>(
                        tasks, threadPoolSizeCalculator, factory);
                LOGGER.info("Threaded prevalidation schedule " + tasks.size()
                        + " tasks across a thread pool of size " + threadPoolSize);
                // Completion is polled every 500 ms, with progress logged on each poll.
                workThreadCoordinator.dispatchWork(null, false);
                while (!workThreadCoordinator.allThreadsCompleted()) {
                    Thread.sleep(500);
                    LOGGER.info("Threaded prevalidation is "
                            + (workThreadCoordinator.getPercentComplete() * 100.0) + "% complete.");
                }
                if (!workThreadCoordinator.allTasksCompletedSuccessfully()) {
                    Exception[] exceptions = workThreadCoordinator
                            .getExceptionsEncountered();
                    // Only the first exception encountered is rethrown.
                    throw APException.create(exceptions[0]);
                }
                preValidators = workThreadCoordinator
                        .getThreadPool(PrevalidatorWorkerThread.class);
                LOGGER.info("Threaded prevalidation is done.");
            }

            // Update the saved attributes in our collection. Keep track of
            // failures.
            int failures = 0;
            // Saved attributes are written here, on the calling thread and to the original
            // collection, only after every worker has finished.
            for (PrevalidatorWorkerThread preValidator : preValidators) {
                List<PrevalidatorWorkerThread.Result> results = preValidator
                        .getResults();
                for (PrevalidatorWorkerThread.Result result : results) {
                    dataManager.setSavedAttribute(dataCollection, dataSource,
                            result.getIndex(), result.isValid());
                    if (!result.isValid()) {
                        ++failures;
                    }
                }
            }

            LOGGER.info("Threaded prevalidation is done.");

            return failures;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw APException.create(e);
        } finally {
            // The index manager is cleared on every exit, including the early return and
            // exceptions.
            dataManager.getIndexManager().clear();
            perfObject.stop();
        }
    }
}
