package com.quatator.data;

import com.quatator.data.apdata.RosterReader;
import com.quatator.factory.GenericFactory;
import com.quatator.logging.LoggingManager;
import com.quatator.pagebuilder.RosterPageElement;
import com.quatator.shared.APException;

import java.util.logging.Logger;

/**
 * The {@code RosterReaderFactory} is responsible for instantiating an instance of the IRosterReader class.
 * 
 * 
 */
public final class RosterReaderFactory {
    
    /** The standard logger for this class. */
    private static final Logger LOGGER = LoggingManager.getLogger(RosterReaderFactory.class.getPackage().getName());
    
    /**
     * Default constructor.
     */
    private RosterReaderFactory() {
    }

    /**
     * Creates an instance of {@code IRosterReader}. This instance will be a default instance of
     * RosterReader or a custom implementation that was specified in the
     * {@code rosterPageElement}.
     * 
     * @param rosterPageElement - The RosterPageElement.
     * @param dataCollectionName - The data collection name of the transaction that contains the records
     * that we want to read.
     * @param dataCollection - The APDataCollection or Transaction that we want to read records from.
     * @param indexMgr - IndexManager Instance
     * 
     * @return an instance of the {@code IRosterReader} implementation.
     */
    public static IRosterReader create(RosterPageElement rosterPageElement, String dataCollectionName, Object dataCollection, IndexManager indexMgr) {

        // rosterPageElement must not be null.
        String customRosterReaderClassName = rosterPageElement.getCustomRosterReaderClassName();
        IRosterReader rosterReader = null;
        // Only null selects the default reader; any other value, even an empty string, goes to
        // GenericFactory.
        if (customRosterReaderClassName != null) {
            try {
                LOGGER.fine("Attempting to instantiate a custom roster reader of class name: '" + customRosterReaderClassName + "'");
                // The cast throws ClassCastException if the configured class does not implement
                // IRosterReader.
                rosterReader = (IRosterReader) GenericFactory.create(customRosterReaderClassName, true);
            }
            catch (APException ex) {
                // The checked APException is rethrown unchecked, so callers of create need not
                // declare it.
                throw new IllegalArgumentException(ex);
            }
        } else {
            rosterReader = new RosterReader();
        }
        // Both default and custom readers are set up only through init, never through constructor
        // arguments.
        rosterReader.init(rosterPageElement, dataCollectionName, dataCollection, indexMgr);

        return rosterReader;
    }

}
