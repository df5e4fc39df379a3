package com.quatator.paging.worklist.xml.domXML;

import com.quatator.factory.GenericFactory;
import com.quatator.shared.APException;

import org.jdom2.Element;

/**
 * A factory for creating WorkListDefinition objects.
 */
public class WorkListDefinitionFactory {
    
    
 // Class name keys used to look up customizable implementations
    public static final String WORKLISTDEFINITION_CLASS_NAME =  "worklist.worklistdefinition_classname";
    public static final String WORKLIST_CLASS_NAME =  "worklist.worklist_classname";
    public static final String WORKLISTCOLUMN_CLASS_NAME =  "worklist.worklistcolumn_classname";

// private constructor as all methods are static on this factory class. 
    private WorkListDefinitionFactory() {
    }

    /** The work list definition manager. singleton. */
    private static final WorkListDefinitionManager WORKLIST_DEFINITION_MANAGER = createWorkListDefinitionManager();
  
    /**
     * Runs during class initialization, so a failure here surfaces as ExceptionInInitializerError
     * and later uses of the class throw NoClassDefFoundError.
     */
    private static WorkListDefinitionManager createWorkListDefinitionManager() {
        
        try {
           // The key names a configurable implementation, and WorkListDefinitionManager's own
           // class name is given alongside it.
           return (WorkListDefinitionManager) GenericFactory.create(WORKLISTDEFINITION_CLASS_NAME, WorkListDefinitionManager.class.getName());
        } catch (final APException e) {
           throw new IllegalStateException("Application failed to instantiate worklistDefinitionManager single at "+WorkListDefinitionFactory.class.getName().toString()+".createWorkListDefinitionManager()",e);
        }   
    }

    /**
     * Creates a new WorkList object.
     *
     * @param elem the elem
     * @return the work list
     * @throws APException the application exception
     */
    public static WorkList createWorkList(final Element elem) throws APException {

    	// The element goes in as the only argument, so an implementation configured under
    	// WORKLIST_CLASS_NAME needs a constructor taking an Element.
    	return (WorkList) GenericFactory.create(WORKLIST_CLASS_NAME, WorkList.class.getName(),  new Object[] {elem});
    	
    }

    /**
     * Creates a new WorkListColumn object.
     *
     * @param elem the elem
     * @return the work list column
     * @throws APException the application exception
     */
    public static WorkListColumn createWorkListColumn(final Element elem) throws APException {
    	// As with createWorkList, an implementation configured under WORKLISTCOLUMN_CLASS_NAME
    	// needs a constructor taking an Element.
    	return (WorkListColumn) GenericFactory.create(WORKLISTCOLUMN_CLASS_NAME, WorkListColumn.class.getName(),  new Object[] {elem});
    }

    /**
     * Gets the work list definition manager.
     *
     * @return the work list definition manager
     */
    public static WorkListDefinitionManager getWorkListDefinitionManager() {
        return WORKLIST_DEFINITION_MANAGER;
    }
    
    /**
     * Gets the work list column view meta data.
     *
     * @param type the type
     * @param params the params
     * @return the work list column view meta data
     * @throws APException the application exception
     */
    public static WorkListColumnViewMetaData getWorkListColumnViewMetaData(String type, Object... params) throws APException {

        // The type string comes from configuration; a null or unrecognised value throws from the
        // enum lookup before any case is tried.
        switch (WorkListColumnViewType.getWorkListColumnViewType(type)) {
        case SQLWORKLISTCOLUMNLOOKUP:
            // The params are passed on unchanged as constructor arguments, which for
            // WorkListColumn is the single view element.
            return (WorkListColumnViewMetaData) GenericFactory.create(SQLWorkListColumnViewMetaData.class.getName(), params);

        case STATUSCDLOOKUP:
            return (WorkListColumnViewMetaData) GenericFactory.create(StatusCdColumnViewMetaData.class.getName(), params);
            
        case CUSTOM:
            return (WorkListColumnViewMetaData) GenericFactory.create(CustomViewMetaData.class.getName(), params);

        default:
            throw new APException("Cannot create this type of class: " + type);
        }
    }
}
