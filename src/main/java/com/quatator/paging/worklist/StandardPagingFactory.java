package com.quatator.paging.worklist;

import com.quatator.factory.GenericFactory;
import com.quatator.logging.ExceptionLogger;
import com.quatator.paging.ICell;
import com.quatator.paging.IHeader;
import com.quatator.paging.IListProvider;
import com.quatator.paging.IParameters;
import com.quatator.paging.IRow;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;
import com.quatator.workitem.model.WorkItemType;
import com.quatator.worklist.WorkListManager;
import com.quatator.worklist.XMLWorkListManager;

/**
 * 
 * An abstract factory implementation for the Paging system. This is the default
 * factory that will be used by the paging system but it is designed in such a 
 * way that the classes it creates can be overridden through properties.
 */
public class StandardPagingFactory implements IWorkListPagingFactory {
    
    /**
     * Property stem passed to every class-name lookup, so one family of lists can override these
     * classes without affecting another. The value "AccountItemsView" also changes which list
     * provider is the default.
     */
    private final String pagingFamilyPrefix;
    
    /**
     * The type of work item being dealt with by this factory. May be null.
     */
    private WorkItemType workItemType = null;
    
    
    
    /**
     * Properties for the worklist
     */
    private static final String LISTPROVIDERIMPL_CLASS_NAME = "list.provider_classname";
    private static final String LISTPARAMETERIMPL_CLASS_NAME = "list.parameter_classname";
    private static final String LISTVIEWIMPL_CLASS_NAME = "list.view_classname";
    private static final String LISTCOLUMNMETADATAIMPL_CLASS_NAME = "list.columnmetadata_classname";
    private static final String LISTROWIMPL_CLASS_NAME = "list.row_classname";
    private static final String LISTCELLIMPL_CLASS_NAME = "list.cell_classname";
    private static final String LISTHEADERIMPL_CLASS_NAME = "list.header_classname";
    private static final String LISTWORKLISTMANAGERIMPL_CLASS_NAME = "list.worklistmanager_classname";
    
    /** 
     * Default constructor.
     */
    public StandardPagingFactory() {
        this( "" );
    }
    
    /**
     * Constructor to allow differential overriding of the classes instantiated
     * by this factory
     * 
     * @param pagingFamilyPrefix property stem for configuring an override of this factory's classes.
     */
    public StandardPagingFactory( String pagingFamilyPrefix ) {
        this.pagingFamilyPrefix = pagingFamilyPrefix;
    }
    
    /**
     * Constructor to allow differential overriding of the classes instantiated
     * by this factory
     * 
     * @param pagingFamilyPrefix        property stem for configuring an override of this factory's classes.
     * @param workItemType              the type of work item being dealt with.
     */
    public StandardPagingFactory( String pagingFamilyPrefix, WorkItemType workItemType ) {
        this.pagingFamilyPrefix = pagingFamilyPrefix;
        this.workItemType = workItemType;
    }
    
    /**
     * Looks up the class name under the given property with this factory's prefix, falling back to
     * the default, then instantiates it. The cast to T is unchecked, so a configured class of the
     * wrong type fails with ClassCastException at the calling create method rather than here.
     */
    @SuppressWarnings("unchecked")
    private<T> T create ( String propertyOverride, String defaultClassName ) {
        
        String className = AppProperties.getAppProperties().getStringProperty(propertyOverride, defaultClassName, pagingFamilyPrefix);  
        
        try {
            T instance =  (T) GenericFactory.create(className);
            return instance;
        }
        catch ( APException ex ) {
            // The exception is logged and rethrown unchecked, so none of the create methods needs
            // a throws clause.
            ExceptionLogger.log(ex, StandardPagingFactory.class, "create");
            throw new RuntimeException(ex);
        }        
    }
    
    /**
     * Get the work list manager object.
     * 
     * @return the {@link WorkListManager} object.
     */
    @Override
    public WorkListManager createWorkListManager () {        
        return create(LISTWORKLISTMANAGERIMPL_CLASS_NAME, XMLWorkListManager.class.getName() );
    }
    

    /**
     * Get the Column meta data object
     * 
     * @return {@link IColumnMetaData} object.
     */
    @Override
    public IColumnMetaData createColumnMetaData () {
        return    create(LISTCOLUMNMETADATAIMPL_CLASS_NAME, WorkListColumnMetaDataImpl.class.getName());
    }

    
    /**
     * Get the work list view object
     * 
     * @return {@link WorkListViewImpl} object.
     */
    @Override
    public IWorkListView createWorkListView () {
        return create(LISTVIEWIMPL_CLASS_NAME, WorkListViewImpl.class.getName());
    }

    /**
     * Get the Cell object
     * 
     * @return {@link Cell} object.
     */
    @Override
    public ICell createCell () {
        return create(LISTCELLIMPL_CLASS_NAME, Cell.class.getName());
    }

    /**
     * Get the header object
     * 
     * @return {@link Header} object.
     */
    @Override
    public IHeader createHeader () {
    	return create(LISTHEADERIMPL_CLASS_NAME, Header.class.getName());
    }
    
    /**
     * Get the list provider object
     * 
     * @return {@link IListProvider} object.
     */

    @Override
    public IListProvider createListProvider () {
        
        String defaultClassName = WorkItemWorkListProviderImpl.class.getName();
        
        // Calling equals on the constant keeps a null workItemType safe; null keeps the work item
        // provider as the default.
        if ( WorkItemType.ACCOUNT_WORK_ITEM_TYPE.equals(workItemType) ) {
            defaultClassName = AccountWorkListProviderImpl.class.getName();
        }
        IListProvider provider = null;
        // The prefix test comes after the type test and wins over it. A configured provider class
        // still overrides both defaults.
        if ( "AccountItemsView".equals(pagingFamilyPrefix)) {
            provider =  create(LISTPROVIDERIMPL_CLASS_NAME, AccountWorkItemsProviderImpl.class.getName());
        } else {
            provider =  create(LISTPROVIDERIMPL_CLASS_NAME, defaultClassName);
        }
        // Every provider built here gets a reference to this factory, including its prefix and
        // work item type.
        provider.setFactory(this);
        return provider;           
            
    }
    
    /**
     * Get the  worklist parameters object
     * 
     * @return {@link WorkListParametersImpl} object.
     */
    @Override
    public IParameters createParameters () {
        return create(LISTPARAMETERIMPL_CLASS_NAME, WorkListParametersImpl.class.getName());
    }
    
    /**
     * Get the  Row object
     * 
     * @return {@link RowImpl} object.
     */
    @Override
    public IRow createRow () {
        return create(LISTROWIMPL_CLASS_NAME, RowImpl.class.getName());
       
    }
}
