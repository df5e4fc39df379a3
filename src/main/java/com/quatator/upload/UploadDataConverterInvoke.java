package com.quatator.upload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation to indicate that a method of your class
 * implementing the {@link IUploadDataConverter#alterImportData(com.quatator.domXML.APDataCollection, com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData)}
 * interface method should be invoked before or after data management has taken place.
 *
 * @see IUploadDataConverter
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
@Inherited
public @interface UploadDataConverterInvoke {

    /**
     * Invoke the labeled method either before or after the data management of the import document
     */
    UploadDataConverterInvocationMode when() default UploadDataConverterInvocationMode.BEFORE_DATA_MANAGEMENT;


}
