/*
 * Translates work item status codes into their after-change status titles. The constructor loads
 * every status from the status manager once, into a read-only map that both lookup methods read.
 * The instance registers itself for shutdown, so release() later drops the map and the manager,
 * after which getPossibleValuesMap returns null.
 */
package com.quatator.worklist.worklistcolumnview;

import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.model.IWorkItemStatus;
import com.quatator.workitem.model.IWorkItemStatusManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of IWorkListColumnView, using the IWorkItemStatusManager to derive the display value of the status code number
 * 
 *
 */

public class StatusCdColumnView implements IWorkListColumnView, IResourceDestroyer {
	
	private static final Logger LOGGER = LoggingManager.getLogger(StatusCdColumnView.class.getPackage().getName());
	private static final String NOT_FOUND_MESSAGE = "No Status Code display value found for Status code: ";
	
	private IWorkItemStatusManager workItemStatusManager = WorkItemFactory.createWorkItemStatusManager();
	private Map<String, String> possibleValuesMap; 

	public StatusCdColumnView() {
		ApplicationShutdownOfficer.getApplicationShutdownOfficer().register(this);
		Collection<IWorkItemStatus> workItemStatusCol = workItemStatusManager.get();
		Map<String, String> statusCodeMap = new HashMap<String, String>(); 
		for(IWorkItemStatus workItemStatus : workItemStatusCol) {
			// Keys are the code's toString text, so a code of 5 is found only by "5"; when two
			// statuses share a code, the later one's title wins.
			statusCodeMap.put(workItemStatus.getStatusCodeValue().toString(), workItemStatus.getAfterChangeStatusTitle());
		}
		// Wrapped read-only so that callers of getPossibleValuesMap cannot alter the shared lookup
		// table.
		possibleValuesMap = Collections.unmodifiableMap(statusCodeMap);
	}

	@Override
	public Map<String, String> getPossibleValuesMap() {
		return possibleValuesMap;
	}

	@Override
	public String getDisplayValue(String value) throws APException {
		// Unlike the SQL-backed view, an unknown or null value is not echoed back: it is logged as
		// severe and rejected with APException.
		String displayValue = possibleValuesMap.get(value);
		if( displayValue!= null){
			return displayValue;
		}
		LOGGER.log(Level.SEVERE, NOT_FOUND_MESSAGE + value);
		throw new APException(NOT_FOUND_MESSAGE+value);
	}

	@Override
	public void release( ) throws APException {
		possibleValuesMap = null;
		workItemStatusManager = null;
		
	}

}
