package com.quatator.workitem.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class that defines a work item open mode.
 * 
 * Work Item open mode type safety for the open mode parameter that MAY be passed along with an open work item request. There is implicit support for the standard modes of editMode, summaryOnly and no.
 * 
 */
public class WorkItemOpenMode {
  
    /**
     * The work item open mode will be placed into the constructed instance using this key.
     */
    public static final String OPEN_MODE = "OPEN_MODE"; //$NON-NLS-1$
    
    /**
     * The full edit open mode value.
     */
    public static final String FULL_EDIT = "editMode"; //$NON-NLS-1$
    
    /**
     * The summary only open mode value.
     */
    public static final String SUMMARY_ONLY = "summaryOnly"; //$NON-NLS-1$
    
    /**
     * The "no" open mode value.
     */
    public static final String NONE = "no"; //$NON-NLS-1$
    
    /**
     * This can be used as a standard URL parameter name for the open mode string.
     */
    public static final String URL_OPEN_MODE_LABEL = "openmode"; //$NON-NLS-1$
    
    /**
     * Shared instances; the String constructor makes them immutable, so setProperty on them
     * throws.
     */
    public static final WorkItemOpenMode FULL_EDIT_OPEN_MODE = new WorkItemOpenMode(FULL_EDIT);
    public static final WorkItemOpenMode SUMMARY_ONLY_OPEN_MODE = new WorkItemOpenMode(SUMMARY_ONLY);
    public static final WorkItemOpenMode NO_OPEN_MODE = new WorkItemOpenMode(NONE);
    
    /**
     * Static field that allows dynamic instantiation of known-types of {@link WorkItemOpenMode}.
     */
    public static final Map<String, WorkItemOpenMode> KNOWN_WORK_ITEM_OPEN_MODE_MAP;
    
    /**
     * Keyed by open-mode string so valueOf can hand back the shared instances for the three
     * standard values.
     */
    private static Map<String, WorkItemOpenMode> loadKnownOpenModes() {
        final Map<String, WorkItemOpenMode> openModes = new HashMap<String, WorkItemOpenMode>();
        openModes.put(FULL_EDIT_OPEN_MODE.getOpenMode(), FULL_EDIT_OPEN_MODE);
        openModes.put(SUMMARY_ONLY_OPEN_MODE.getOpenMode(), SUMMARY_ONLY_OPEN_MODE);
        openModes.put(NO_OPEN_MODE.getOpenMode(), NO_OPEN_MODE);
        return openModes;
    }
    
    /**
     * Holds OPEN_MODE plus any extra properties. getProperty casts to String, so a non-String
     * value stored under a name makes reading that name throw ClassCastException.
     */
    private Map<String,Object> mode = new HashMap<String,Object>();
    
    /**
     * Indicates if this object is immutable or not.
     */
    private final boolean isMutable;

    static {
        KNOWN_WORK_ITEM_OPEN_MODE_MAP = loadKnownOpenModes();
    }
    
    /**
     * Constructs an unspecified and mutable instance of a WorkItemOpenMode object.  Make sure that you call setOpenMode on
     * this object prior to performing any calls to get properties of this object.
     */
    public WorkItemOpenMode(){
        // Open mode starts unset: getOpenMode returns null, and equals and hashCode throw
        // NullPointerException until setOpenMode is called.
        isMutable = true;
    }

    /**
     * Constructs an immutable WorkItemOpenMode object with the passed openMode.
     * 
     * @param openMode The open mode for this WorkItem.
     */
    public WorkItemOpenMode(String openMode){
        isMutable = false;
        mode.put(OPEN_MODE,openMode);
    }    
    
    /**
     * 
     * Retrieves a property from this WorkItemOpenMode with the passed name. 
     * 
     * @param name The name of the property to retrieve.
     * @return The property value corresponding to the passed propertyName, or null if it does not exist.
     */
    public String getProperty(String name){
        return (String)mode.get(name);
    }
    
    /**
     * Sets a property for this WorkItemOpenMode.
     * 
     * @param name The name of the property.
     * @param value The value of the property.
     * @throws IllegalStateException if this Work Item Open Mode was constructed with an open mode
     */
    public void setProperty( String name, Object value){
        if ( !isMutable ) {
            throw new IllegalStateException("Trying to update an immutable open mode instance is illegal.");  //$NON-NLS-1$
        }
        
        mode.put( name, value );
    }

    /**
     * 
     * @return The mode associated with this WorkItem.
     */
    public String getOpenMode(){
        return getProperty(OPEN_MODE);
    }

    /**
     * Sets the mode to the passed argument.  This can only be called for mutable open modes.
     */
    public final void setOpenMode(String openMode) {
        setProperty(OPEN_MODE, openMode);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        
        if(this == obj) {
            return true;
        }
        
        if(obj instanceof WorkItemOpenMode) {
            final WorkItemOpenMode otherOpenMode = (WorkItemOpenMode) obj;
            // Only the open mode is compared; other properties are ignored.
            return this.getOpenMode().equals(otherOpenMode.getOpenMode());
        }
        
        return false;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return this.getOpenMode().hashCode();
    }    
	
	@Override
	public String toString() {
	
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("WorkItemOpenMode [mode="). //$NON-NLS-1$
			append(mode).
			append(", isMutable="). //$NON-NLS-1$
			append(isMutable).
			append("]"); //$NON-NLS-1$
		
		return strBuilder.toString();
	}
    
    /**
     * Unknown values, null included, get a fresh immutable instance on every call, so compare
     * results with equals rather than ==.
     */
    public static WorkItemOpenMode valueOf(String openModeValue) {
        
        /* Ensure that if one of the well known WI open modes is being requested by the caller that we use a well known object. */
        WorkItemOpenMode workItemOpenMode = KNOWN_WORK_ITEM_OPEN_MODE_MAP.get(openModeValue);
        
        /* If we could get a well known WI open mode for the passed openModeValue argument, return this value. */
        if(workItemOpenMode == null) {
            /* Otherwise, we do not have an open mode value that is well known.  We will set the open mode value via a custom constructor. */
            workItemOpenMode = new WorkItemOpenMode(openModeValue);
        }

        return workItemOpenMode;
    }
}
