package com.quatator.workitem.command;

import com.quatator.factory.GenericFactory;
import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

/**
 * Simple class to process commands in a command pattern.
 */
public class CommandProcessor {
	/**
	 * Fallback package for handler classes, used when no package is configured or the configured
	 * one lacks the handler.
	 */
	private static final String DEFAULTCOMMANDHANDLERPACKAGE = "com.quatator.workitem.command";
	private static final String ACTIONIMPLPKG = "work_item.command_impl_package" ;
	/**
	 * Create the handler for a Command object and
	 * execute it.
	 * 
	 * @param cmd to execute
	 * @return the command object.
	 */
	public Command execute( Command cmd ) throws APException {
		ICommandHandler cmdHandler = create(cmd);
		return cmdHandler.execute(cmd);
	}

	private static String normalizeCommandHandlerName(String pkgName, Command cmd ) {
		// For example, package "com.quatator.workitem.command" and action "Save" give
		// "com.quatator.workitem.command.CommandSaveImpl".
		return pkgName + ".Command" + cmd.getAction() + "Impl";
	}
	
	/**
	 * Create the ICommandHandler object
	 * corresponding to the specified command
	 * 
	 * @param cmd command to create the stub for
	 * @return the handler class
	 */
	public ICommandHandler create( Command cmd )   {
		try {
			// The package can be configured per work list type.
			String pkgName = AppProperties.getAppProperties().
				getStringProperty(ACTIONIMPLPKG, DEFAULTCOMMANDHANDLERPACKAGE, cmd.getWorkListType());

			String actionImplName = normalizeCommandHandlerName(pkgName, cmd);
			try {
				// Only checks that the class loads. The default-package name used on failure is
				// not checked here.
				Class.forName(actionImplName);
			}catch (ClassNotFoundException cnfe ){
				// fall back to the handler in the default package
				actionImplName = normalizeCommandHandlerName(DEFAULTCOMMANDHANDLERPACKAGE, cmd);
			}
			return (ICommandHandler) GenericFactory.create(actionImplName);
		} catch (APException ex) {
			ExceptionLogger.log(ex, CommandProcessor.class, "create");
			// Factory failures are logged, then rethrown unchecked, so callers of create see no
			// checked exception.
			throw new IllegalArgumentException(ex);
		}
	}

}
