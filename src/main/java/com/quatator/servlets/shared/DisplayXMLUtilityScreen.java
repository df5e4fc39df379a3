/*
 * Answers a POST by forwarding the request to the site shell page, with the XML utility screen JSP
 * stored under the NEXT_PAGE request attribute.
 */
package com.quatator.servlets.shared;

import com.quatator.constants.PageConstantsProvider;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DisplayXMLUtilityScreen extends HttpServlet {
    private static final long serialVersionUID = 6352812535993819310L;

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	request.setAttribute("NEXT_PAGE", "../shared/xmlUtilityScreen.jsp");
	// ServletContext.getRequestDispatcher accepts only paths that start with '/' and resolves them
	// against the context root.
	RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(PageConstantsProvider.getSiteShell());
	dispatcher.forward(request, response);
    }
}
