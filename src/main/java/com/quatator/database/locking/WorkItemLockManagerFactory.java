package com.quatator.database.locking;

import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;
import com.quatator.webshared.APSession;
import com.quatator.webshared.ControlData;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * "Constructor" factory for building WorkItemLockManager instances
 *
 */
public final class WorkItemLockManagerFactory {
    private static final String WORKITEM_LOCK_MANAGER_CLASS_NAME = "workitem.lock_manager_classname";

    /**
     * Both constructors are resolved once, when the class initializes. A bad configured class name
     * or missing constructor surfaces as ExceptionInInitializerError on first use of the factory.
     */
    private static final Constructor<?> FIRST_CTOR = loadClassCtor(ControlData.class, APSession.class);
    private static final Constructor<?> SECOND_CTOR = loadClassCtor(ControlData.class, APSession.class, DatabaseResourceAgent.class);

    private static Constructor<?> loadClassCtor(final Class<?>... ctorArgTypes) {
        // The default is WorkItemLockManager. A configured class must declare public constructors
        // for both argument lists, because getConstructor finds public ones only.
        String workItemLockManagerClassName = AppProperties.getAppProperties().getStringProperty(WORKITEM_LOCK_MANAGER_CLASS_NAME,
            WorkItemLockManager.class.getName());
        Class<?> classToCreate;
        try {
            classToCreate = Class.forName(workItemLockManagerClassName);
            return classToCreate.getConstructor(ctorArgTypes);
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException e) {
            ExceptionLogger.log(e, WorkItemLockManagerFactory.class, "loadClassCtor");
            throw new IllegalStateException(e);
        }
    }

    private WorkItemLockManagerFactory() {

    }

    /**
     * Creates a work item lock manager.
     *
     * @param controlData the control data
     * @param session the session
     * @return the work item lock manager
     * @throws APException if the instance cannot be created
     */
    public static WorkItemLockManager create(final ControlData controlData, final APSession session) throws APException {
        return internalCreate(FIRST_CTOR, controlData, session);
    }

    private static WorkItemLockManager internalCreate(final Constructor<?> ctor, final Object... ctorArgs) throws APException {
        try {
             // The configured class must be WorkItemLockManager or a subclass. Otherwise this cast
             // throws ClassCastException, which is not converted to APException.
             return (WorkItemLockManager) ctor.newInstance(ctorArgs);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // Exceptions thrown inside the constructor arrive wrapped in InvocationTargetException
            // and are rethrown inside APException.
            ExceptionLogger.log(e, WorkItemLockManagerFactory.class, "internalCreate");
            throw new APException(e);
        }
    }

    /**
     * Creates a work item lock manager.
     *
     * @param controlData the control data
     * @param session the session
     * @param dra the database resource agent to use
     * @return the work item lock manager
     * @throws APException if the instance cannot be created
     */
    public static WorkItemLockManager create(final ControlData controlData, final APSession session,
            final DatabaseResourceAgent dra) throws APException {
        return internalCreate(SECOND_CTOR, controlData, session, dra);
    }

}
