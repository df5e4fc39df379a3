package com.quatator.api.pojo;

/**
 * This enumeration expresses the data type of the transactional component. 
 */
public enum DataType {

    /**
     * This type defines the element the user enters text. 
     */
    STRING,
    
    /** 
     * This type represents a date in the format of the transaction. 
     */
    DATE,
    
    /**
     * This type represents an integer number. Typically this will be an integer-only element, or a select with integer-only values.
     */
    INTEGER,
    
    /**
     * Decimal values will be transmitted in the surface format for the locale.
     */
    DECIMAL,
    
    /**
     * This type represents a {@link com.quatator.workitem.model.WorkItemStatus WorkItems' Status}. Values will be transmitted as integers, but several additional metadata elements will be
     * provided to allow the consumer to understand how the status should be rendered to a user. 
     */
    STATUS,
    
    /**
     * This type represents a {@link com.quatator.rule.km.LineOfBusinessDataManager LineOfBusiness} reference. Values will be transmitted as integers, but several components of the data will be
     * fixed. 
     */
    LOB,
    
    /**
     * This type represents a a time without a date. 
     */
    TIME;
}
