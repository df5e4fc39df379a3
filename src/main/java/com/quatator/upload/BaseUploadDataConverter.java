package com.quatator.upload;

import com.quatator.agencyconnect.ImportBaseProcessor;
import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.domXML.APDataCollection;
import com.quatator.logging.LoggingManager;

import java.util.logging.Logger;

/**
 * This is simply a base class to use when implementing a {@link IUploadDataConverter}
 * <p>
 * The {@link #alterImportData(APDataCollection, AgencyConnectConversionStepData) alterImportData} in this implementation
 * will check the invocation mode of the import data bundle in the import flow and delegate to the {@link #alterImportPreUploadData(APDataCollection, AgencyConnectConversionStepData) alterImportPreUploadData}
 * or {@link #alterImportPostUploadData(APDataCollection, AgencyConnectConversionStepData) alterImportPostUploadData} as needed.
 * 
 * @see IUploadDataConverter
 *
 */
public class BaseUploadDataConverter implements IUploadDataConverter {

    private static final Logger LOGGER = LoggingManager.getLogger(BaseUploadDataConverter.class.getPackage().getName());

    /**
     * Final, so subclasses override the pre and post hooks instead. The annotation asks for a call
     * both before and after data management, and the mode of the current import bundle picks which
     * hook runs.
     */
    @Override
    @UploadDataConverterInvoke(when = UploadDataConverterInvocationMode.BEFORE_AND_AFTER_DATA_MANAGEMENT)
    public final void alterImportData(APDataCollection apData, AgencyConnectConversionStepData stepData) {
        UploadDataConverterInvocationMode uploadDataConverterInvocationMode = ImportBaseProcessor.getImportDataBundle().getInvocationMode();
        LOGGER.info(String.format("Running alterImportData with an invocation mode of %s", uploadDataConverterInvocationMode));
        // Calling equals on the constant keeps a null mode from throwing. Any mode other than
        // BEFORE or AFTER, including BEFORE_AND_AFTER and null, runs neither hook.
        if (UploadDataConverterInvocationMode.BEFORE_DATA_MANAGEMENT.equals(uploadDataConverterInvocationMode)) {
            alterImportPreUploadData(apData, stepData);
        } else if (UploadDataConverterInvocationMode.AFTER_DATA_MANAGEMENT.equals(uploadDataConverterInvocationMode)) {
            alterImportPostUploadData(apData, stepData);
        }
    }

    /**
     * Steps to be executed on the import data collection before the upload.
     * @param apData data that to be sent to Data Management
     * @param stepData data bag shared between upload steps.
     */
    protected void alterImportPreUploadData(APDataCollection apData, AgencyConnectConversionStepData stepData) {

    }

    /**
     * Steps to be executed on the import data collection after the upload.
     * @param apData data that to be sent to Data Management
     * @param stepData data bag shared between upload steps.
     */
    protected void alterImportPostUploadData(APDataCollection apData, AgencyConnectConversionStepData stepData) {

    }
}
