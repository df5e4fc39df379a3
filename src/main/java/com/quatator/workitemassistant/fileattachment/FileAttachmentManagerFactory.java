/*
 * Creates IFileAttachmentManager instances by reflection, so the implementation class can be
 * changed through an application property that defaults to FileAttachmentManager. Each create call
 * looks the class up again, finds its public constructor for the given argument type, and invokes
 * it. Lookup failures surface as IllegalStateException and construction failures as APException.
 */
package com.quatator.workitemassistant.fileattachment;

import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;

/**
 * Factory class for selecting instantiation of
 * {@link FileAttachmentManager}.
 *
 */
public final class FileAttachmentManagerFactory {

	private static final String FILE_ATTACHMENT_MANAGER_CLASS_NAME="workitem_assistant.file_attachment_manager_classname";

    private FileAttachmentManagerFactory() {
    }

	/**
	 * The configured class needs a public constructor whose parameter types exactly match
	 * ctorArgTypes, since getConstructor finds only public constructors.
	 */
	private static Constructor<?> loadClassCtor(Class<?>... ctorArgTypes) {
		String fileAttachmentManagerClassName = AppProperties.getAppProperties().getStringProperty(FILE_ATTACHMENT_MANAGER_CLASS_NAME,
				FileAttachmentManager.class.getName());
		try {
			Class<?> classToCreate = Class.forName(fileAttachmentManagerClassName);
			return  classToCreate.getConstructor(ctorArgTypes);

		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException e) {
			ExceptionLogger.log(e, FileAttachmentManagerFactory.class, "loadClassCtor");
			throw new IllegalStateException(e);
		}
	}

    public static IFileAttachmentManager create(Connection connection) throws APException {
		return internalCreate(loadClassCtor(Connection.class), connection);
    }

    public static IFileAttachmentManager create(DatabaseResourceAgent dra) throws APException {
		return internalCreate(loadClassCtor(DatabaseResourceAgent.class), dra);

    }

	/**
	 * An exception thrown inside the constructor arrives wrapped in InvocationTargetException and
	 * is rethrown as APException. The new object must implement IFileAttachmentManager, or the
	 * cast fails.
	 */
	private static IFileAttachmentManager internalCreate(Constructor<?> ctor, Object... ctorArgs) throws APException {
		try {
			return (IFileAttachmentManager) ctor.newInstance(ctorArgs);
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {

			ExceptionLogger.log(e, FileAttachmentManagerFactory.class, "internalCreate");
			throw new APException(e);
		}
	}

}
