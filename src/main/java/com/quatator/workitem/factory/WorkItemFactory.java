package com.quatator.workitem.factory;

import com.quatator.account.impl.Account;
import com.quatator.account.impl.AccountActionResolver;
import com.quatator.account.impl.AccountManager;
import com.quatator.factory.GenericFactory;
import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;
import com.quatator.workitem.impl.ComprehensiveWorkItemCreator;
import com.quatator.workitem.impl.WorkItem;
import com.quatator.workitem.impl.WorkItemActionResolver;
import com.quatator.workitem.impl.WorkItemCreateInfo;
import com.quatator.workitem.impl.WorkItemManager;
import com.quatator.workitem.impl.WorkItemStatus;
import com.quatator.workitem.impl.WorkItemStatusManager;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemActionResolver;
import com.quatator.workitem.model.IWorkItemCreator;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.IWorkItemStatus;
import com.quatator.workitem.model.IWorkItemStatusManager;
import com.quatator.workitem.model.WorkItemType;
import com.quatator.worklist.view.IWorkListViewProvider;
import com.quatator.worklist.view.WorkListViewProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Static factory. Each product class name is read from an application property, with a built-in
 * default class when the property is absent.
 */
public final class WorkItemFactory {

	private static final String WORKITEM_MANAGER_CLASS_NAME = "workitem.manager_classname";
    private static final String ACCOUNT_MANAGER_CLASS_NAME = "account.manager_classname";

    private static final String WORKITEMSTATUS_CLASS_NAME = "workitemstatus.classname";
    private static final String WORKITEM_CLASS_NAME = "workitem.classname";
    private static final String ACCOUNT_CLASS_NAME = "account.classname";

    private static final String WORKITEMSTATUS_MANAGER_CLASS_NAME = "workitemstatus.manager_classname";
    
    private static final String WORKITEM_ACTION_RESOLVER = "workitemaction.resolver_classname";
    private static final String ACCOUNT_ACTION_RESOLVER = "accountaction.resolver_classname";
    
    private static final String COMPREHENSIVE_WORKITEM_CREATOR_CLASSNAME = "workitem.creator_classname";
    
    /**
     * Pairs a class-name property with the default class used when that property is not set.
     */
    private static final class CreateProperty {
    	private final String propertyName;
    	private final String defaultClassName;
    	
    	private CreateProperty(final String propertyName, final String defaultClassName) {
    		this.propertyName = propertyName;
    		this.defaultClassName = defaultClassName;
    	}
    	
    	private String getPropertyName() {
    		return this.propertyName;
    	}
    	
    	private String getDefaultClassName() {
    		return this.defaultClassName;
    	}
    }
    
    /**
     * Only REGULAR_LOB_WORK_ITEM_TYPE and ACCOUNT_WORK_ITEM_TYPE are mapped. Any other type yields
     * a null CreateProperty, and create then throws NullPointerException.
     */
    private static final Map<WorkItemType, CreateProperty> WORKITEM_MANAGER_PROPERTIES = loadWorkItemManagerProperties();
    private static Map<WorkItemType, CreateProperty> loadWorkItemManagerProperties() {
    	final Map<WorkItemType, CreateProperty> map = new HashMap<WorkItemType, CreateProperty>();
    	
    	map.put(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE, new CreateProperty(WORKITEM_MANAGER_CLASS_NAME, WorkItemManager.class.getName()));
    	map.put(WorkItemType.ACCOUNT_WORK_ITEM_TYPE, new CreateProperty(ACCOUNT_MANAGER_CLASS_NAME, AccountManager.class.getName()));
    	
    	return map;
    }
    
    private static final Map<WorkItemType, CreateProperty> WORKITEM_CLASS_PROPERTIES = loadWorkItemClassProperties();
    private static Map<WorkItemType, CreateProperty> loadWorkItemClassProperties() {
    	final Map<WorkItemType, CreateProperty> map = new HashMap<WorkItemType, CreateProperty>();
    	
    	map.put(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE, new CreateProperty(WORKITEM_CLASS_NAME, WorkItem.class.getName()));
    	map.put(WorkItemType.ACCOUNT_WORK_ITEM_TYPE, new CreateProperty(ACCOUNT_CLASS_NAME, Account.class.getName()));
    	
    	return map;
    }    
    
    private static final Map<WorkItemType, CreateProperty> WORKITEM_ACTION_RESOLVER_PROPERTIES = loadWorkItemActionResolverProperties();
    private static Map<WorkItemType, CreateProperty> loadWorkItemActionResolverProperties() {
    	final Map<WorkItemType, CreateProperty> map = new HashMap<WorkItemType, CreateProperty>();
    	
    	map.put(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE, new CreateProperty(WORKITEM_ACTION_RESOLVER, WorkItemActionResolver.class.getName()));
    	map.put(WorkItemType.ACCOUNT_WORK_ITEM_TYPE, new CreateProperty(ACCOUNT_ACTION_RESOLVER, AccountActionResolver.class.getName()));
    	
    	return map;
    }        
    
    /**
     * Must stay below WORKITEM_ACTION_RESOLVER_PROPERTIES. Static fields initialize in textual
     * order, so that map would otherwise still be null here. A creation failure throws from class
     * initialization, and WorkItemFactory then cannot be used at all.
     */
    private static final Map<WorkItemType, IWorkItemActionResolver> WORK_ITEM_ACTION_RESOLVER_MAP = loadWorkItemActionResolvers();
    private static Map<WorkItemType, IWorkItemActionResolver> loadWorkItemActionResolvers() {
    	
    	Map<WorkItemType, IWorkItemActionResolver> resolverMap = new HashMap<WorkItemType, IWorkItemActionResolver>();
    	
        // The work item resolver map will be treated as a static resource and
        // will be built on class load.  It will not be looked up every time it
        // is run.
        // 
        // If the work item resolver property is set to change every time it is
    	// run the cache will need to be synchronized. 
        //
    	IWorkItemActionResolver resolver = (IWorkItemActionResolver) create(
    			WORKITEM_ACTION_RESOLVER_PROPERTIES.get(WorkItemType.ACCOUNT_WORK_ITEM_TYPE));
    	resolverMap.put(WorkItemType.ACCOUNT_WORK_ITEM_TYPE, resolver);
    	resolver = (IWorkItemActionResolver) create(
    			WORKITEM_ACTION_RESOLVER_PROPERTIES.get(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE));
    	resolverMap.put(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE, resolver);
    	
    	return resolverMap;
    }
    
	/**
	 * Hide the constructor as all work is done in a static manner.
	 */
	private WorkItemFactory() {
	}
	
	/**
	 * Creates an instance of the class. If the class is not found an
	 * instance of the default class is returned.
	 * 
	 * @param <T> the return object type
	 * @param propertyOverride the class name property to retrieve the instance of
	 * @param defaultClassName the default classname
	 * @param ctorArgs constructor arguments
	 * @return the created instance
	 */
	@SuppressWarnings("unchecked")
	private static <T> T create(final String propertyOverride, final String defaultClassName, 
							Object... ctorArgs) {
		try {
			// Unchecked cast. A configured class of the wrong type only fails with
			// ClassCastException where the caller assigns the result.
			return (T) GenericFactory.create(propertyOverride, defaultClassName, ctorArgs);
		} catch (APException ex) {
			ExceptionLogger.log(ex, WorkItemFactory.class, "create");
			// Logged, then rethrown unchecked, so the public factory methods declare no checked
			// exception.
			throw new IllegalArgumentException(ex);
		}
	}

	private static <T> T create(final CreateProperty createProperty) {
		// Creates through the no-argument path, with no constructor arguments.
		return create(createProperty.getPropertyName(), createProperty.getDefaultClassName());
	}
	
	/**
	 * Static factory method that creates an instance of IWorkItemManager object using the corresponding class
	 * name entry in the application property file. If the corresponding entry is not found, the
	 * WorkItemManager is used as default.
	 * 
	 * @return fully instantiated work item manager implementation.
	 * 
	 */
	public static IWorkItemManager createWorkItemManager() {
		// Defaults to the regular LOB type.
		return createWorkItemManager(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE);
	}
	
	/**
	 * Static factory method that creates an instance of IWorkItemManager object using the corresponding class
	 * name entry in the application property file. If the corresponding entry is not found, the
	 * WorkItemManager is used as default.
	 * 
	 * @param workItemType the work item type to create
	 * @return fully instantiated work item manager implementation.
	 */
	public static IWorkItemManager createWorkItemManager(WorkItemType workItemType) {
		// Creates a new manager on every call. Nothing is cached, unlike the action resolvers.
		return create(WORKITEM_MANAGER_PROPERTIES.get(workItemType));
	}
	
	/**
	 * Static factory method that creates an instance of IWorkItemStatus object using the corresponding class
	 * name entry in the application property file. If the corresponding entry is not found, the
	 * WorkItemStatus is used as default.
	 * 
	 * @return fully instantiated work list status implementation.
	 */
	public static IWorkItemStatus createWorkItemStatus() {
		return create(WORKITEMSTATUS_CLASS_NAME, WorkItemStatus.class.getName());
	}
	
	/**
	 * Static factory method that creates an instance of IWorkItem object using the corresponding class
	 * name entry in the application property file. If the corresponding entry is not found, the
	 * WorkItem is used as default.
	 * 
	 * @return fully instantiated work item implementation.
	 */
	public static IWorkItem createWorkItem() {
		return createWorkItem(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE);
	}
	
	/**
	 * Static factory method that creates an instance of IWorkItem object using the corresponding class
	 * name entry in the application property file. If the corresponding entry is not found, the
	 * WorkItem is used as default.
	 * 
	 * @param workItemType the type of work item to create
	 * 
	 * @return fully instantiated work item implementation.
	 */
	public static IWorkItem createWorkItem(WorkItemType workItemType) {
		// Each call returns a new instance. Unmapped types fail as described for the property
		// maps.
		return create(WORKITEM_CLASS_PROPERTIES.get(workItemType));

	}
	
	/**
	 * Static factory method that creates an instance of IWorkItemStatusManager object using the corresponding class
	 * name entry in the application property file. If the corresponding entry is not found, the
	 * WorkItemStatusManager is used as default.
	 * 
	 * @return fully instantiated work list status manager implementation.
	 */
	public static IWorkItemStatusManager createWorkItemStatusManager() {
		return create(WORKITEMSTATUS_MANAGER_CLASS_NAME, WorkItemStatusManager.class.getName());
	}

	public static IWorkItemActionResolver getWorkItemActionResolver() {
		// Defaults to the regular LOB type.
		return getWorkItemActionResolver(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE);		
	}
	
	public static IWorkItemActionResolver getWorkItemActionResolver(WorkItemType workItemType) {
		// Returns the shared instance built at class load, not a new one, and null for an unmapped
		// type.
		return WORK_ITEM_ACTION_RESOLVER_MAP.get(workItemType);
	}
    
    public static IWorkItemCreator createWorkItemCreator( WorkItemCreateInfo workItemCreateInfo ) {
        // workItemCreateInfo is passed as a constructor argument to the configured or default
        // creator class.
        return create(
            COMPREHENSIVE_WORKITEM_CREATOR_CLASSNAME,
            ComprehensiveWorkItemCreator.class.getName(),
            workItemCreateInfo );
    }    
    
	/**
	 * Static factory method that creates an instance of IWorkListViewProvider object using the corresponding class name 
	 * entry in the application property file. If the corresponding entry is not found, the
	 * WorkListViewProvider is used as default.
	 * 
	 * @return fully instantiated work list view provider implementation.
	 */
	public static IWorkListViewProvider createWorkListViewProvider() {
        // The property name is given inline rather than as a constant.
        return create(
                "application.work_list_view_provider_classname",
                WorkListViewProvider.class.getName());
	}
}
