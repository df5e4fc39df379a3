package com.quatator.upload;

/**
* This is an enum that relates to the invocation of {@link IUploadDataConverter}
* implementations, telling when the data is to be altered.
*/
public enum UploadDataConverterInvocationMode {
    /**
     * Indicates that the data will be consumed before the data management process.
     */
    BEFORE_DATA_MANAGEMENT,
    
    /**
     * Indicates that the data will be consumed after the data management.
     */
    AFTER_DATA_MANAGEMENT,
    
    /**
     * Indicates that the data will be consumed before and after the data management.
     */
    BEFORE_AND_AFTER_DATA_MANAGEMENT;
}
