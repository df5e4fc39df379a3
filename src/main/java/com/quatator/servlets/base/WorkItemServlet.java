package com.quatator.servlets.base;

import com.quatator.factory.GenericFactory;
import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The dispatcher servlet of the work item commands: it serves the paths that
 * {@link AbstractWorkItemCommand} tells apart (LaunchWorkItem, WorkItemAction,
 * DisplayWorkInProgressAsJSON) by running a new command of the class named by the init parameter
 * {@value #COMMAND_CLASS_PARAMETER} (default {@link WorkItemCommand}), as FrontServlet runs its
 * commands.
 */
public class WorkItemServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** Init parameter naming the command class. */
	public static final String COMMAND_CLASS_PARAMETER = "command_class";

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String className = getInitParameter(COMMAND_CLASS_PARAMETER);
		APCommand command = null;
		try {
			command = (APCommand) GenericFactory.create(className != null ? className : WorkItemCommand.class.getName(), false);
			command.init(getServletContext(), request, response);
			command.process();
		} catch (APException | RuntimeException exception) {
			ExceptionLogger.log(exception, getClass(), "doPost");
			APBaseServlet.displayApplicationErrorPage(getServletContext(), request, response, exception, null);
		} finally {
			if (command != null) {
				command.tearDown();
			}
		}
	}
}
