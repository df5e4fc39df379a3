package com.quatator.connector;

/**
 * A connector rule result provides access to any and all information that is relevant to the outcome of the business
 * rule invocation. Regardless of whether the connector implementor provides all or none of the data; the outcome of the
 * connector rule invocation will provide the end-point caller or page all the information necessary to report the status
 * back to the user.
 *
 */
public abstract class Result {

    /** The rule name that triggered this message. */
    public abstract String getRuleName();

    /** The display-ready text encoded message to be placed in front of the end-user. */
    public abstract String getMessage();

    /** The type of message: error, warning, etc. */
    public abstract String getType();

    /** The class of the message */
    public abstract String getMessageClass();
    
    /**
     * For Message this may be null when the type has no default style and none was given.
     */
    public abstract String getCSSStyleClass();
    
    /**
     * For Message, an empty heading is replaced with one looked up from the type.
     */
    public abstract String getHeading();
    
    /**
     * True means the message text is fully prepared for JavaScript when rendered. False means only
     * its JavaScript characters are escaped, so permitted HTML stays intact.
     */
    public abstract boolean shouldEncode();

    /** The field name related to this message */
    public abstract String getFieldId();

    /**
     * Whether the message should continue to be stored within the message map or be removed as noise.
     *
     * @param messageClassFilter the filter to test against.
     * @return true if the message should be retained; false that it should be discarded.
     */
    public abstract boolean shouldRetain(String messageClassFilter);
    
    /** 
     * Returns the display priority that can be used as a basis for determining 
     * whether or not the message should be displayed on a pre-validation attempt. 
     * 
     */
    public abstract ResultPreValidationDisplayPriority getDisplayPriority();
    
    /** 
     * Sets the display priority in a manner that can be used to decide when this message should be displayed in the
     * various scenarios when requested.
     */
    public abstract void setDisplayPriority(ResultPreValidationDisplayPriority displayPriority);

}
