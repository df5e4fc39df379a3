package com.quatator.turnstile;

import com.quatator.agencyconnect.TurnstileFileManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.servlets.base.APBaseServlet;
import com.quatator.utils.text.HtmlTransliterator;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet used to send image to client
 *
 */
public class SnippetImageRenderer extends APBaseServlet {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 8772982238925166143L;

    /**
     * main entry point for processing servlet request
     *
     * @param request
     *            the servlet request
     * @param response
     *            the servlet response
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        if (!verifySystem(request, response)) {
            response.setHeader("SESSION_TIMEOUT", "true");
            return;
        }

        // Set the response MIME type of the response message
        response.setContentType("application/json");

        String workItemId = request.getParameter("WORKITEMID");
        String fileName = request.getParameter("fileName");
        fileName = HtmlTransliterator.decode(fileName);

        String pageNumber = request.getParameter("pageNumber");

        response.setHeader("Expires", "0");

        // increase size of response buffer
        response.setBufferSize(1024 * 1024);

        try {

            OutputStream outputStream = response.getOutputStream();
            response.addHeader("Content-Disposition", "attachment");

            TurnstileFileManager snippetImageReader = new TurnstileFileManager();
            response.setContentType("image/png");

            snippetImageReader.readSnippetImage(outputStream, Integer.parseInt(workItemId), fileName, Integer.parseInt(pageNumber));

        } catch (Exception e) {
            ExceptionLogger.log(e, SnippetImageRenderer.class, "doGet");
            if (!response.isCommitted()) {
                response.sendError(e instanceof NumberFormatException ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }

    }

}
