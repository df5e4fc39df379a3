/*
 * Lists the locations stored on a work item's linked account, leaving out those the work item
 * already has, and writes a chosen location back into a parameter map.
 * setupAccountLocationForRequest checks the feature flag, the page id and the work item type, then
 * calls fillAccountLocationListForDisplay, which loads the account's data and builds two parallel
 * lists: readable strings for display and delimited strings holding every address field.
 * extractDownfillValues gathers delimited strings from the checkbox-prefixed entries, and
 * updateLocationParams splits one back into the address paths. Every step relies on the order of
 * LOCATION_PATHS.
 */
package com.quatator.account;

import com.quatator.database.TranManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.id.Id;
import com.quatator.shared.APException;
import com.quatator.workitem.model.ILOBWorkItem;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.WorkItemType;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public final class AccountLocationUtil {

	private AccountLocationUtil(){
		
	}
	
	/**
	 * The order here fixes both the display format and each field's position in a delimited value.
	 */
	private static final String LOCATION_PATHS [] = {"Location.Addr.Addr1", "Location.Addr.Addr2", "Location.Addr.City",	 "Location.Addr.StateProvCd", "Location.Addr.PostalCode",};
	private static final String VALUE_DELIMITER = "==";
	private static final String CHECKBOX_PREFIX = "CHECKBOX_ACCOUNT_ENTITY";
	
	/**
	 * Each kept location adds one entry to displayitems and one to valueItems, at the same index.
	 */
	public static void fillAccountLocationListForDisplay(int workItemId, List<String> displayitems, List<String> valueItems, APDataCollection workItemAcordData) throws APException {

		TranManager tranManager = new TranManager();
		APDOMDBManager dbManager = null;
		try {
			Connection connection = tranManager.getConnectionByJNDI();
			AccountRelationshipManager relationshipManager = new AccountRelationshipManager();
			Id accountId = relationshipManager.getAccountForWorkItem(new Id(workItemId));
			// If the work item has no linked account, both lists are left unchanged.
			if (null != accountId && !accountId.equals(ILOBWorkItem.NULL_ACCOUNT_ID)){	
				dbManager = new APDOMDBManager(connection);
				APDataCollection apData = dbManager.get(accountId.intValue(), 5, "Account");
				List<String> locationsInWorkItem = getWorkItemLocations(workItemAcordData);
				int num = apData.getCount("Location");
		      	// For Addr1 "1 Main", an empty Addr2, City "Town", state "CA" and postal code
		      	// "90000", the display is "1 Main,Town,CA90000" and the value is "1
		      	// Main====Town==CA==90000". Empty fields are left out of the display but keep
		      	// their slot in the value.
		      	for (int i = 0; i < num; i++) {
					StringBuffer displayBuff = new StringBuffer();
					StringBuffer valueBuff = new StringBuffer();
					for (int j = 0; j < LOCATION_PATHS.length; j++) {
						String value = apData.getFieldValue(LOCATION_PATHS[j], i, "");
						if (value.length() > 0 ) {
							displayBuff.append(value);
							if (j < LOCATION_PATHS.length - 2) {
								displayBuff.append(",");
							}
						}
						valueBuff.append(value);
						if (j < LOCATION_PATHS.length - 1 ) {
							valueBuff.append(VALUE_DELIMITER);
						}
					}
					String displayString = displayBuff.toString();
					// An account location is hidden only when the work item holds a location with
					// the exact same display string.
					if (!locationsInWorkItem.contains(displayString)) {
						displayitems.add(displayString);
						valueItems.add(valueBuff.toString());
					}
				}
			}
		} finally {
			// The database manager is closed before the connection it uses, even when loading
			// fails.
			if (null != dbManager) {
				dbManager.close();
			}
			tranManager.closeConnection();
		}
	}
	
	/**
	 * A null collection gives an empty list, so no account location is filtered out.
	 */
	private static List<String> getWorkItemLocations(APDataCollection apData) {
		List<String> workItemLocations = new ArrayList<String>();
		if (null != apData) {
			int num = apData.getCount("Location");
			for (int i=0;i<num;i++) {
				StringBuffer displayBuff = new StringBuffer();
				for (int j=0;j<LOCATION_PATHS.length;j++) {
					String value = apData.getFieldValue(LOCATION_PATHS[j], i, "");
					if (value.length() > 0 ) {
						displayBuff.append(value);
						if (j < LOCATION_PATHS.length - 2) {
							displayBuff.append(",");
						}
					}
					
				}
				workItemLocations.add(displayBuff.toString());
			}
		}
		return workItemLocations;
	}
	
	/**
	 * Only the first value of each checkbox entry is taken, and the result follows the map's
	 * iteration order.
	 */
	public static List<String> extractDownfillValues(Map<String, String[]> map) {
		List<String> locations = new ArrayList<String>();
		
		for (Map.Entry<String, String[]> entry: map.entrySet()) {
			String key = entry.getKey();
			if (key.startsWith(CHECKBOX_PREFIX)) {
				locations.add((entry.getValue())[0]);
			}
		}
		return locations;
	}
	
	public static void updateLocationParams(String formattedLocation, Map<String, String[]> map) {
		// keep trailing empty fields so every location path gets a value
		String[] locationFields = formattedLocation.split(VALUE_DELIMITER, -1);
		// The value must split into at least five fields, or indexing fails. Each path ends up
		// with exactly one value, which replaces any value already in the map.
		for (int j=0;j<LOCATION_PATHS.length;j++) {
			if (map.containsKey(LOCATION_PATHS[j])) {
				map.remove(LOCATION_PATHS[j]);
			}
			map.put(LOCATION_PATHS[j],new String[] {locationFields[j]});
		}
	}
    /**
     * <p>Populates the request with any account location information.</p>
     * 
     * @param workItem for which the account location is needed
     * @param pageId of current page -- must be 'location'
     * @param request to populate account location information into
     */
    public static void setupAccountLocationForRequest(IWorkItem workItem, APDataCollection workItemAcordData, String pageId, HttpServletRequest request) throws APException {
        if (AccountManagementFeature.get().isOn()
	        && "location".equalsIgnoreCase(pageId)
	        && WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE.equals(workItem.getWorkItemType()))
        {
        	List<String> valueItems = new ArrayList<String>();
        	List<String> displayitems = new ArrayList<String>();
        	AccountLocationUtil.fillAccountLocationListForDisplay(workItem.getWorkItemId().intValue(), displayitems, valueItems, workItemAcordData);
	        // Both attributes are set whenever the checks pass, even if the lists are empty.
	        request.setAttribute("location_display_list", displayitems);     	
	        request.setAttribute("location_value_list", valueItems);     	
        }
    }	

}
