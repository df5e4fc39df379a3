/*
 * Reads recent work-item audit events from the audit tables and turns each row into an
 * ActivityData subclass. applyParameters finishes every event query by appending a status
 * exclusion, the user-group filter that init builds from the security profile and a newest-first
 * ordering. It then wraps the query in paging SQL for the current ActivityTrackerParameters, and
 * executeStatement binds the start and end times as the window bounds. create sets the profile and
 * times before init, because init reads the profile. normalizeSubjects then swaps creator ids for
 * names.
 */
package com.quatator.activitytracker;

import com.quatator.database.DatabaseAgent;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.factory.GenericFactory;
import com.quatator.id.Id;
import com.quatator.logging.LoggingManager;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.model.IWorkItemStatus;
import com.quatator.workitem.model.IWorkItemStatusManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ActivityTrackerDBManager {

	/**
	 * Property naming the class that create instantiates through GenericFactory. The default is
	 * this class.
	 */
	private static final String ACTIVITY_TRACKER_DATABASE_MANAGER_CLASS = "activity_tracker.database.manager.class";
	
	private static Logger logger = LoggingManager.getLogger(ActivityTrackerDBManager.class.getPackage().getName());
	/**
	 * The query to retrieve new events from the Misc Audit Table created by the ASSIGN operation.
	 */
	private static final String  SELECT_STATEMENT_WORKITEM_ASSIGN 
			= DatabaseAgent.databaseNormalizeSQLStatement(
					"SELECT am.target2_link_value as work_item_id, create_time, am.target_link_value as newowner, created_by, user_group_name "+
					"FROM ${db_table_prefix}audit_misc am, ${db_table_prefix}audit_core ac, ${db_table_prefix}work_item w " + 
					"WHERE w.work_item_id = ac.work_item_id AND audit_type='ASSIGN' and ac.audit_id = am.audit_id AND create_time > ? AND create_time < ?");
	
	/**
	 * The query to retrieve new events from the Audit Status Table.
	 */
	private static final String SELECT_STATEMENT_STATUS = DatabaseAgent.databaseNormalizeSQLStatement(
	            "SELECT old_status, ast.status, w.work_item_id, create_time, created_by, user_group_name "+
	            "FROM ${db_table_prefix}audit_status ast, ${db_table_prefix}audit_core ac, ${db_table_prefix}work_item w " + 
	            "WHERE w.work_item_id = ac.work_item_id AND ac.audit_id  = ast.audit_id AND create_time > ? AND create_time < ?");
	
	/**
	 * The query to retrieve new events from the Audit Rule Table.
	 */
	private static final String SELECT_STATEMENT_RULE =  DatabaseAgent.databaseNormalizeSQLStatement(
			"SELECT audit_rule_id, rule_name, severity, page_id, message, message_class, ac.audit_id, w.work_item_id, create_time, created_by, user_group_name " +
			"FROM ${db_table_prefix}audit_rule ar, ${db_table_prefix}audit_core ac," +
			"${db_table_prefix}work_item w " +
			"WHERE w.work_item_id = ac.work_item_id AND ac.audit_id = ar.audit_id AND create_time > ? AND create_time < ?" 
	);

	
	/**
	 * The query to retrieve new data modification events from the Audit Work Item Table.
	 */
	private static final String SELECT_STATEMENT_DATA =  DatabaseAgent.databaseNormalizeSQLStatement(
	         "SELECT w.work_item_id, create_time, created_by, user_group_name, description " +
	         "FROM ${db_table_prefix}audit_core ac, ${db_table_prefix}audit_workitem aw, ${db_table_prefix}work_item w "+
	         "WHERE w.work_item_id = ac.work_item_id AND ac.audit_id = aw.audit_id AND ac.audit_type = 'DATA_MODIFIED' AND create_time > ? AND create_time < ?");
	
	/**
	 * The query to retrieve subject name from Subject table
	 * 
	 */
	private static final String SELECT_STATEMENT_SUBJECT = DatabaseAgent.databaseNormalizeSQLStatement(
			"SELECT subject_id, first_name, last_name FROM ${db_table_prefix}subject " + 
			"WHERE subject_id IN "); 
	
	/**
	 * Comma-separated status ids read from the application properties. They are pasted verbatim
	 * into the NOT IN list of every event query, so the value must be valid SQL list content.
	 */
	protected static final String EXCLUDE_STAUSES = AppProperties.getAppProperties().getStringProperty("activity_tracker_exclude_statuses", "55");
	
    /**
     * The database agent used by this class.
     */
    protected static final DatabaseAgent DATABASE_AGENT = DatabaseAgent.getDatabaseInstance();

	
	/**
	 *  The security profile of the user using the web application.
	 */
	private ISecurityProfile securityProfile = null;
	
	/**
	 * Security string that is going to be applied to db queries
	 */
	private String securityString = "";
	/**
	 *  The start of the time window in which events are tracked.
	 */
	private APDate startTrackingTime;
	
	/**
	 * End of the time window. Both bounds are exclusive: the queries keep only rows whose
	 * create_time lies strictly between start and end.
	 */
	private APDate endTrackingTime;
	
	/**
	 * The window ends at the moment of construction. init runs last because it reads the profile
	 * set just above.
	 */
	public ActivityTrackerDBManager ( ISecurityProfile securityProfile, APDate startTrackingTime ) {
		this.securityProfile = securityProfile;
		this.startTrackingTime = startTrackingTime;
		this.endTrackingTime = new APDate();
		init();
	}
	
	/**
	 * Leaves the profile null and the group filter empty. When create uses this class, it fills
	 * both in through the setters and init.
	 */
	public ActivityTrackerDBManager () {}

	/**
	 * Sets the profile, start and end on the configured instance before calling init, because the
	 * group filter depends on the profile. If the factory throws APException, the error is logged
	 * and a plain instance is returned; its window ends at the current time rather than at
	 * endTime.
	 */
	public static ActivityTrackerDBManager create (ISecurityProfile securityProfile, APDate startTime, APDate endTime) {
		
		try {
			ActivityTrackerDBManager dbManager = (ActivityTrackerDBManager) GenericFactory.create (ACTIVITY_TRACKER_DATABASE_MANAGER_CLASS, "com.quatator.activitytracker.ActivityTrackerDBManager");
			dbManager.setSecurityProfile( securityProfile );
			dbManager.setStartTrackingTime(startTime);
			dbManager.setEndTrackingTime(endTime);
			dbManager.init();
			return dbManager;
		}
		catch (APException e) {
			logger.logp( Level.SEVERE, ActivityTrackerDBManager.class.getName(), 
					"create", e.getMessage(), e );
			return new ActivityTrackerDBManager( securityProfile, startTime );
		}
	}
	
	public List<ActivityData> getStatusChangeEvents(DatabaseResourceAgent dra) throws SQLException {
		List<ActivityData> activityData = new ArrayList<ActivityData>();
		// The status manager is created once and reused for every row. An empty window yields an
		// empty list.
		ResultSet resultSet = executeStatement(dra, SELECT_STATEMENT_STATUS);
		IWorkItemStatusManager workItemStatusManager = WorkItemFactory
				.createWorkItemStatusManager();
		while (resultSet.next()) {
			StatusActivityData data = new StatusActivityData();
			populateActivityData(resultSet, data);
			
			// Both the old and the current status ids are resolved through the status manager.
			// Their mnemonics are stored in lower case. An old status that names no status (-1,
			// as AuditConverter records it) stays empty.
			IWorkItemStatus oldStatus = workItemStatusManager.get(new Id( resultSet.getInt("old_status") ));
			data.setOldStatus(oldStatus != null ? oldStatus.getMnemomic().toLowerCase() : "");
			
			IWorkItemStatus currentStatus = workItemStatusManager.get(new Id( resultSet.getInt("status") ));
			data.setCurrentStatus(currentStatus.getMnemomic().toLowerCase());

			activityData.add(data);
		}
		return activityData;
	}
	
	public List<ActivityData> getRuleEvents(DatabaseResourceAgent dra) throws SQLException {
		List<ActivityData> activityData = new ArrayList<ActivityData>();
		ResultSet resultSet = executeStatement(dra, SELECT_STATEMENT_RULE);
		while(resultSet.next()) {
			RuleActivityData data = new RuleActivityData();
			// Rule events hold only the fields that populateActivityData sets.
			populateActivityData(resultSet, data);
			activityData.add(data);
		}
		return activityData;
	}
	
	public List<ActivityData> getDataModificationEvents(DatabaseResourceAgent dra) throws SQLException {
	   List<ActivityData> activityData = new ArrayList<ActivityData>();
	   ResultSet resultSet = executeStatement(dra, SELECT_STATEMENT_DATA);
	   while (resultSet.next()) {
	      DataActivityData data = new DataActivityData();
	      populateActivityData(resultSet, data);
	      // The audit_workitem description column is stored as the page name of the modified data.
	      data.setPageName(resultSet.getString("description"));
	      activityData.add(data);
	   }
	   return activityData;
	}
	
	public List<ActivityData> getWorkItemAssignEvents(DatabaseResourceAgent dra) throws SQLException {
		List<ActivityData> activityData = new ArrayList<ActivityData>();
		ResultSet resultSet = executeStatement(dra, SELECT_STATEMENT_WORKITEM_ASSIGN);
		while(resultSet.next()) {
			AssignActivityData data = new AssignActivityData();
			populateActivityData(resultSet, data);
			// The new owner id is also resolved later, because normalizeSubjects adds it to the
			// set of ids it looks up.
			data.setAssignedTo(resultSet.getString("newowner"));			
			activityData.add(data);
		}
		return activityData;
	}
	
	/**
	 * Each event query ends its WHERE clause with the two create_time bounds, which are bound here
	 * as parameters 1 and 2. applyParameters only appends text after them.
	 */
	protected ResultSet executeStatement(DatabaseResourceAgent dra, final String sql) throws SQLException {
	      String query = applyParameters(sql);
	      PreparedStatement pstmt = dra.getPreparedStatement(query);
	      pstmt.setTimestamp(1, startTrackingTime.getTimestamp());
	      pstmt.setTimestamp(2, endTrackingTime.getTimestamp());
	      return dra.executeQuery(pstmt);
	}
	
	/**
	 * Copies the columns that every event query selects. The caller reads any columns specific to
	 * one event type.
	 */
	protected void populateActivityData(ResultSet resultSet, ActivityData data) throws SQLException {
	      data.setWorkItemId(resultSet.getInt("work_item_id"));
	      data.setCreationTime(resultSet.getTimestamp("create_time"));
	      data.setCreatedBy(resultSet.getString("created_by"));
	      data.setCreatedByGroup(resultSet.getString("user_group_name"));
	}
	
	 protected String applyParameters( String sql )
	 {
	    // Example: for a user in groups 4 and 7, the appended text is the status exclusion
	    // followed by " AND ac.user_group_id IN (4,7) ORDER BY create_time DESC". With an empty
	    // security string, no group filter is added.
	    String query = sql + " AND w.status NOT IN (" + EXCLUDE_STAUSES + ") " + this.getSecurityString() + " ORDER BY create_time DESC";
	        return DATABASE_AGENT.getPagingSql( query, ActivityTrackerParameters.get() );
	 }
	
	 private void init() {
		 
		 // Collects the ids of all groups the current principal belongs to. This needs a non-null
		 // profile and subject.
		 Set<Id> ids = this.getSecurityProfile().getUserGroups().getUserGroupIds(this.getSecurityProfile().getSubject().getPrincipal());
         String condition = Id.idSetAsString( ids, ",");
         // Example: group ids 4 and 7 give " AND ac.user_group_id IN (4,7)", with the ids in the
         // set's order. The leading " AND" lets applyParameters append it right after the status
         // clause.
         securityString = " AND ac.user_group_id IN (" +  condition + ")";
	 }
	 
	public ISecurityProfile getSecurityProfile() {
		return securityProfile;
	}

	public void setSecurityProfile(ISecurityProfile securityProfile) {
		this.securityProfile = securityProfile;
	}

	public void setStartTrackingTime(APDate startTrackingTime) {
		this.startTrackingTime = startTrackingTime;
	}

	public APDate getStartTrackingTime() {
		return startTrackingTime;
	}
	
	/**
	 * Gathers every creator id, plus the new owner of each assign event, into a set so each id is
	 * queried once. It loads their first and last names with one IN query, then has each event
	 * replace its creator through normalizeCreatedBy. A null or empty list is left untouched.
	 */
	public void normalizeSubjects(DatabaseResourceAgent dra, List<ActivityData> activities) throws SQLException {	
		//Look up the createdBy field into subject table
		if(null != activities && activities.size() > 0){
			HashSet<String> allSubjects = new HashSet<String>();
			Iterator<ActivityData> it = activities.iterator();
			while(it.hasNext()){
				ActivityData data = it.next();
				allSubjects.add(data.getCreatedBy());
				if (data instanceof AssignActivityData) {
					allSubjects.add(((AssignActivityData)data).getAssignedTo());
				}
			}
			
			// The map stays empty when no subject matches. Each event then falls back to its group
			// name.
			Map<String, String> idToName = new HashMap<String, String>();
			if(allSubjects.size() > 0) {				
				String subjectIds[] = new String[allSubjects.size()];
				ArrayHelper.copyToArray(allSubjects, subjectIds);
				String subjectString = ArrayHelper.stringArrayAsString(subjectIds, ",");		
				// The ids are pasted into the IN list as they are. For example, ids 12 and 30 give
				// "... WHERE subject_id IN (12,30)".
				String sql = SELECT_STATEMENT_SUBJECT + "("+ subjectString + ")";
			
				PreparedStatement pstmt = dra.getPreparedStatement(sql);
				ResultSet resultSet = dra.executeQuery(pstmt);
				while(resultSet.next()) {
					// Keys are the integer ids turned back into text. They match a created_by
					// value only when it has the same decimal form.
					String id = Integer.toString(resultSet.getInt("subject_id"));
					String name = resultSet.getString("first_name") + " " + resultSet.getString("last_name");
					idToName.put(id, name);
				}
			}
			
			// The second pass starts only after the whole map is built, since an event may need a
			// name that was loaded for another event.
			it = activities.iterator();
			while(it.hasNext()){
				ActivityData data = it.next();
				// Sets createdBy to the looked-up name, or to the group name when the id is not in
				// the map, and then rebuilds the display string.
				data.normalizeCreatedBy(idToName);
			}
		}
	}
	
	public void setEndTrackingTime(APDate endTrackingTime) {
		this.endTrackingTime = endTrackingTime;
	}

	public APDate getEndTrackingTime() {
		return endTrackingTime;
	}
	/**
	 * Lets subclasses replace the group filter that init built. The value is appended as raw SQL
	 * after the status exclusion.
	 */
	protected void setSecurityString(String securityString) {
		this.securityString = securityString;
	}
	protected String getSecurityString() {
		return securityString;
	}
}
