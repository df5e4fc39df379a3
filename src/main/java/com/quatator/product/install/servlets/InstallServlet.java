/*
 * Entry point for the installer wizard. It handles only POST and refuses every request unless the
 * web_installer_enabled property is true. It then creates the command through GenericFactory,
 * using the installProduct.command_classname key and InstallProductCommand's class name,
 * initialises it and runs it. Any exception, including the disabled case, is logged and shown on
 * the application error page.
 */
package com.quatator.product.install.servlets;

import com.quatator.factory.GenericFactory;
import com.quatator.logging.ExceptionLogger;
import com.quatator.servlets.base.APBaseServlet;
import com.quatator.servlets.base.APCommand;
import com.quatator.utils.AppProperties;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet responsible for dispatching the wizard installation process.
 * 
 */
public class InstallServlet extends APBaseServlet {

    private static final long serialVersionUID = 568885669900389550L;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            // Throw exception if Java Web Installer is not enabled
            if (!AppProperties.getAppProperties().getTrueFalseBooleanProperty("web_installer_enabled", false)) {
                throw new ServletException("Unsupported Servlet - Installer is not enabled.");
            }

            String installerCommandClassName = "installProduct.command_classname";
            APCommand apCommand = (APCommand) GenericFactory.create(installerCommandClassName,
                    "com.quatator.product.install.servlets.InstallProductCommand");
            // init must come before process, because process works on the context, request and
            // response held by the command.
            apCommand.init(getServletContext(), request, response);
            apCommand.process();
        } catch (Exception exception) {
            ExceptionLogger.log(exception, this.getClass(), "processRequest");
            // This catch also handles the disabled-installer ServletException, so the user sees
            // the error page rather than a raw container error.
            displayApplicationErrorPage(getServletContext(), request, response, exception, null);
        }
    }

}
