package com.quatator.upload;

import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.domXML.APDataCollection;

/**
 * Implementations of this interface allow the processing agent to alter the incoming
 * DataCollection document around it being data managed.
 * <p>
 * Related in terms of utility to {@link com.quatator.upload.AggregateRemover}, this interface is more
 * flexible for handling related elements.
 */
public interface IUploadDataConverter {


    /**
     * Alters the import data.
     * Example use cases includes, but not limited to:
     * - updating dates
     * - manipulating values used for data processing.
     *  
     * @param apData The AgencyPortal data that is about to be persisted
     * @param stepData data bag shared between upload steps.
     */
    public void alterImportData(APDataCollection apData, AgencyConnectConversionStepData stepData);
}
