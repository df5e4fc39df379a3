/*
 * Contract for command handlers, which CommandProcessor instantiates by action name and then
 * executes.
 */
package com.quatator.workitem.command;

import com.quatator.shared.APException;

public interface ICommandHandler {
	public Command execute( Command cmd ) throws APException;
}
