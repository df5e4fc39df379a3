/*
 * Creates IFileAttachmentManager instances from a class named by the
 * "workitem.file_attachment_manager_classname" application property, defaulting to
 * FileAttachmentManager. create looks up that class's public constructor taking a Connection and
 * invokes it reflectively, repeating the lookup on every call.
 */
package com.quatator.fileAttachments;

import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;

public final class FileAttachmentManagerFactory {
	
	  private static final String FILE_ATTACHMENT_MANAGER_CLASS_NAME = "workitem.file_attachment_manager_classname";

    private FileAttachmentManagerFactory() {
    }
    
    
    private static Constructor<?> loadClassCtor(Class<?>...ctorArgTypes) {
    	// The configured class must be on the classpath and have a public constructor matching
    	// ctorArgTypes; otherwise the failure is logged and rethrown as an unchecked
    	// IllegalStateException rather than APException.
    	String fileAttachmentManagerClassName = AppProperties.getAppProperties().getStringProperty("workitem.file_attachment_manager_classname", FileAttachmentManager.class.getName());
    	@SuppressWarnings("rawtypes")
    	Class	classToCreate;
    	try {
    		classToCreate = Class.forName(fileAttachmentManagerClassName);
    		return classToCreate.getConstructor(ctorArgTypes);
    	}
    	catch (ClassNotFoundException | NoSuchMethodException | SecurityException e) {
    		ExceptionLogger.log(e, FileAttachmentManagerFactory.class, "loadClassCtor");
    		throw new IllegalStateException(e);
		}
    }

    public static IFileAttachmentManager create(Connection connection)
        throws APException {
    	return internalCreate(loadClassCtor(Connection.class), connection);
        }

	/**
	 * @param ctor the constructor to invoke
	 * @param ctorArgs the constructor arguments
	 * @return the created file attachment manager
	 * @throws APException
	 */
	private static IFileAttachmentManager internalCreate(Constructor<?> ctor, Object...ctorArgs) throws APException {
        try {
            // Errors thrown inside the constructor arrive as InvocationTargetException and, like a
            // wrong argument or abstract class, become APException; a class not implementing
            // IFileAttachmentManager fails the cast with ClassCastException instead.
            return (IFileAttachmentManager)ctor.newInstance(ctorArgs);
        } catch (InstantiationException | IllegalAccessException
            | IllegalArgumentException | InvocationTargetException e) {
        	ExceptionLogger.log(e, FileAttachmentManagerFactory.class, "internalCreate");
            throw new APException(e);
        }
	}

}
