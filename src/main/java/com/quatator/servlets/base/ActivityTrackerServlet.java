/*
 * Serves an activity tracker request for the security profile on the session. An optional
 * LATEST_CREATION_TIME millisecond value sets the lower bound, and ActivityTrackerManager returns
 * the activities up to a new end point. The list goes on the request for the helper JSP. Counts, a
 * creation time and any error go back as response headers, so a polling caller can echo
 * LATEST_CREATION_TIME on its next call.
 */
package com.quatator.servlets.base;

import com.quatator.activitytracker.ActivityData;
import com.quatator.activitytracker.ActivityTrackerManager;
import com.quatator.logging.LoggingManager;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;

import java.io.IOException;
import java.sql.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet loads the activity tracker data and forwards the request to a
 * jsp that renders it.
 * 
 */
public class ActivityTrackerServlet extends APBaseServlet {
	/**
	 * This is used both as the request parameter name and as the response header name.
	 */
	private static final String LATEST_CREATION_TIME = "LATEST_CREATION_TIME";

    private static final Logger LOGGER = LoggingManager.getLogger(ActivityTrackerServlet.class
            .getPackage().getName());

	private static final long serialVersionUID = -7044488925447457493L;
	private static final String NEXT_PAGE = "/shared/activitytracker/activityTrackerHelper.jsp";

	@Override
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {

		if (!verifySystem(request, response)) {
			// verifySystem returned false, flag the session timeout and
			// just return
			response.setHeader("SESSION_TIMEOUT", "true");
			return;
		}
	
		final ISecurityProfile securityProfile = SecurityProfileManager.get().acquire(
				request.getSession());
		final ActivityTrackerManager manager = ActivityTrackerManager.getActivityTrackerManager();
		try {
			String lastAccess = request.getParameter(LATEST_CREATION_TIME);
			APDate apDate = null;
			// A missing or empty parameter leaves apDate null, and that null is passed as the
			// lower bound. A non-numeric value makes Long.parseLong throw NumberFormatException
			// rather than APException.
			if(null != lastAccess && !"".equals(lastAccess)){
				long lastUpdateTime = Long.parseLong(lastAccess);
				apDate = new APDate(new Date(lastUpdateTime));
			}
			APDate endPoint = new APDate();
			List<ActivityData> activityData = manager.getActivities(securityProfile, apDate, endPoint);
			request.setAttribute("work_item_activity_contents", activityData);	
			response.setHeader("ACTIVITY_COUNT", Integer.toString(activityData.size()));
			// The header carries the first entry's creation time in milliseconds, or the end
			// point's timestamp when the list is empty.
			if(!activityData.isEmpty()){
				ActivityData data = activityData.get(0);
				response.setHeader(LATEST_CREATION_TIME, Long.toString(data.getCreationTime().getTime()));
			}else{
				response.setHeader(LATEST_CREATION_TIME, Long.toString(endPoint.getTimestamp().getTime()));
			}
		} catch (APException e) {
			LOGGER.log(Level.SEVERE, "ActivityTrackerServlet throws errors", e);
			request.setAttribute("ACTIVITY_ERROR", e.getMessage());		
			response.setHeader("ERROR", e.getMessage());
			response.setHeader("ACTIVITY_COUNT", "0");
		}	
		setHTTPResponseFields(response);

		RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(NEXT_PAGE);

		dispatcher.forward(request, response);
	}
}
