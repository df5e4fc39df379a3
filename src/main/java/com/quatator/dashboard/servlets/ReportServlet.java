package com.quatator.dashboard.servlets;

import com.quatator.dashboard.reporting.Results;
import com.quatator.dashboard.reporting.model.Report;
import com.quatator.http.HttpRequestHelper;
import com.quatator.logging.ExceptionLogger;
import com.quatator.rest.StandardOutputter;
import com.quatator.rest.StandardResponseEntity;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.ISecurityProfileManager;
import com.quatator.servlets.base.APBaseServlet;
import com.quatator.shared.APException;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.utils.text.CharacterEncoding;
import com.quatator.utils.text.StringUtilities;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;

/**
 * Servlet implementation class ReportServlet
 * <B>Description:</B><BR>
 * This http servlet manages the report transaction requests.  
 */
public class ReportServlet extends APBaseServlet {

    /** The serial version uid for serialization. */
    private static final long serialVersionUID = 5287744357528049949L;
    
    /**
     * Normalizes the media type of the incoming request. An Accept header
     * that cannot be parsed falls back to JSON.
     * @param request The servlet request
     * @return The media type.
     */
    private static MediaType normalizeMediaType(final HttpServletRequest request) {
    	String accept = request.getHeader("Accept");
    	if (!StringUtilities.isEmpty(accept)) {
    		try {
    			return MediaType.valueOf(accept);
    		} catch (IllegalArgumentException iaException) {
    			return MediaType.APPLICATION_JSON_TYPE;
    		}
    	}
    	return MediaType.APPLICATION_JSON_TYPE;
    }

    /**
     * doPost
     * <B>Description:</B><BR>
     * Forwards requests for "DisplayReports" to the dashboard page; any other request
     * runs the requested report and renders its results.
     * <p>
     */
    @Override
    public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {     	
   		long performanceTranId = PerfObjectCollector.beginTran(); 	     		
   		PerfObject perfObject = PerfObjectCollector.startNew(getClass().getName()+".doPost");

    	try { 
        	// Hitting the Report Designer, not the Reporting API
            // We are just rendering up the initialization list of reports
            if (HttpRequestHelper.getNormalizedServletPath(request).indexOf("DisplayReports") > -1) { 
                request.setAttribute("NEXT_PAGE", "../apdashboard/amcharts/apdashboard.jsp");
                forwardNextPage(request, response, "/site/site_shell.jsp");
            } else {

            	// Any other uri other than '.../DisplayReports' hits the Reporting API 
            	// We are running a report
            	
            	ISecurityProfileManager securityProfileManager = getSecurityProfileManager();
            	ISecurityProfile securityProfile = securityProfileManager.acquire(request, response);
 
            	Report report = Report.get(request, securityProfile); 
            	PerfObject rptPerfObject = PerfObjectCollector.startNew(getClass().getName() + ".runReport" +  "report_id" + "=" + report.getId());
            	Results results = report.run(request, securityProfile); 
            	rptPerfObject.stop();
            	//results should be returned in some format -- the accept header will specify the format
            	
            	//Expire the response immediately
            	response.setDateHeader("Expires", 0);
            	
            	//Set the content type of the response to the most specific acceptable type or to default JSON
            	MediaType targetMediaType = normalizeMediaType(request);
            	// Use the configured character encoding
            	String contentType = String.format("%s;charset=%s", targetMediaType.toString(), CharacterEncoding.get().getCharacterEncoding());
            	response.setContentType(contentType);
    			StandardResponseEntity standardResponse = StandardResponseEntity.create(results.getStatus(), results.getResults(), results.getMessage());
    			StandardOutputter standardOutputter = new StandardOutputter(targetMediaType, response.getWriter(), standardResponse);
    			standardOutputter.render();            	
            }
            	
		} catch (APException exception) {
			ExceptionLogger.log(exception, getClass(), "doPost");
			throw new ServletException(exception);
			
		} finally {
            perfObject.stop();
            PerfObjectCollector.endTran(performanceTranId);
		}
    }
}
