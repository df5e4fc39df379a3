package com.quatator.activitytracker;

import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.factory.GenericFactory;
import com.quatator.logging.LoggingManager;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class to manage 'what's happened' to this account by querying the audit db.
 *
 */
public class ActivityTrackerManager
{
	private static final String ACTIVITY_TRACKER_MANAGER_CLASS = "activity_tracker.manager.class";
	/**
	 * Each standard event kind is off unless its property is true. Custom events are always
	 * requested.
	 */
	private static final boolean SUPPORT_STATUS = AppProperties.getAppProperties().getTrueFalseBooleanProperty("activity_tracker.support.status", false);
	private static final boolean SUPPORT_RULE = AppProperties.getAppProperties().getTrueFalseBooleanProperty("activity_tracker.support.rule", false);
    private static final boolean SUPPORT_DATA = AppProperties.getAppProperties().getTrueFalseBooleanProperty("activity_tracker.support.data", false);
	private static final boolean SUPPORT_ASSIGN = AppProperties.getAppProperties().getTrueFalseBooleanProperty("activity_tracker.support.assign", false);
	/**
	 * How many days back events are read; 20 unless configured.
	 */
	private static final int START_TRACKING_DAYS = AppProperties.getAppProperties().getIntProperty("activity_tracker.start_track_days", 20);
	private static Logger logger = LoggingManager.getLogger(ActivityTrackerManager.class.getPackage().getName());
	/**
	 * Built once when the class loads, from activity_tracker.manager.class. On failure the error
	 * is logged and this base class is used.
	 */
	private static final ActivityTrackerManager TRACKER_MANAGER = setActivityTrackerManager(); 
	
	private static ActivityTrackerManager setActivityTrackerManager() {
        try {
            return (ActivityTrackerManager) GenericFactory.create (ACTIVITY_TRACKER_MANAGER_CLASS, "com.quatator.activitytracker.ActivityTrackerManager");
        }catch (APException e){
            logger.logp(Level.SEVERE, ActivityTrackerManager.class.getName(), "setActivityTrackerManager", e.getMessage(), e);
        }
        return new ActivityTrackerManager();
	}
	
	public static ActivityTrackerManager getActivityTrackerManager(){
	    return TRACKER_MANAGER;
	}

	/**
	 * This method returns a list of ActivityData. It is a list of all things that have happened to the Account.
	 *  
	 *
	 * @return List<ActivityData>
	 */
	public List<ActivityData> getActivities(ISecurityProfile securityProfile, APDate lastLatestCreationTime, APDate endTime) throws APException {
		// The window starts START_TRACKING_DAYS before now, for example 20 days back, and the
		// caller's endTime closes it. lastLatestCreationTime does not move the start; it only
		// serves to detect that nothing is new.
		Date startTrackingDate = new Date();
		Calendar cal = Calendar.getInstance(); 
		cal.setTime(startTrackingDate); 
		cal.add(Calendar.DATE, START_TRACKING_DAYS * -1);			 
		ActivityTrackerDBManager dbManager = ActivityTrackerDBManager.create( securityProfile, new APDate( cal.getTime() ), endTime );
        // All queries share one connection, and it is released in finally even when a query fails.
        DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
		List<ActivityData> activities= new ArrayList<ActivityData>();
        try{
            dra.getConnection(false);
            if (SUPPORT_STATUS) {
                combine(activities,dbManager.getStatusChangeEvents(dra));
            }
            if (SUPPORT_RULE) {
                combine(activities,dbManager.getRuleEvents(dra));
            }
            if (SUPPORT_ASSIGN) {
                combine(activities,dbManager.getWorkItemAssignEvents(dra));
            }
            if (SUPPORT_DATA) {
                combine(activities, dbManager.getDataModificationEvents( dra ));
            }
            combine(activities,getCustomEvents(dra, dbManager));
            // Trimming comes before the subject lookup, so only the events that are kept have
            // their names resolved.
            trimActivities(activities,lastLatestCreationTime);
            dbManager.normalizeSubjects(dra, activities);
        }
        catch (SQLException e){
            throw new APException(e);
        }
        finally{
            dra.closeDatabaseResources(this);  
        }
        return activities;
	}
	
	/**
	 * Extension point, add a new class to your implementation of this class
	 * which returns custom information for activities.
	 */
	protected List<ActivityData> getCustomEvents( DatabaseResourceAgent dra, ActivityTrackerDBManager manager ) throws APException {
	    // Returning null is allowed because combine skips it.
	    return null;
	}
	
	private void combine(List<ActivityData> allData, List<ActivityData> data){
		if(null != data)
				allData.addAll(data);
	}
	
	/**
	 * Sorts newest first and clears the list when its newest event has exactly the creation time
	 * the caller saw last, so an unchanged feed comes back empty.
	 */
	private void trimActivities(List<ActivityData> activities, APDate lastLatestCreationTime) {
		if(null != activities && !activities.isEmpty()) {	            
	            
				// Sort the list by createion time descending order,  so a quick evaluation of the most poignant event can be made
				Collections.sort(activities);
				ActivityData data = activities.get(0);

				// If the most recent event is the event the user viewed the last time, give her an empty list.
				if(null != lastLatestCreationTime && data.getCreationTime().equals(lastLatestCreationTime.getTimestamp())){
					    activities.clear();
				}

				// Grab the events up to the page size and return them in the correct sorted order.
				if ( activities.size() > ActivityTrackerParameters.get().getPageSize() ) {
				    List<ActivityData> trimedActivities = new ArrayList<ActivityData>(activities.subList(0, ActivityTrackerParameters.get().getPageSize()));
				    activities.clear();
			    	activities.addAll(trimedActivities);
				}
		}
	}
}
