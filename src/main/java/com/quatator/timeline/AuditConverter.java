/*
 * Command-line batch that reads every row of the legacy auditlog table, oldest first, turns each
 * into an audit event and persists it through AuditManager. main opens a JDBC connection from
 * three arguments, wraps it in a DatabaseResourceAgent and calls init before convert, because init
 * creates the AuditManager that convert uses. It then commits on success, or rolls back on an
 * SQLException or APException. convert loads all rows into maps keyed by column name, fetches the
 * known work item status codes, then builds and persists one event per record. Realms missing from
 * the static conversion table, and status rows whose code is not known, become miscellaneous
 * events that carry the raw realm and link fields.
 */
package com.quatator.timeline;

import com.quatator.audit.core.AuditManager;
import com.quatator.audit.core.events.AuditMiscEvent;
import com.quatator.audit.core.events.AuditRuleEvent;
import com.quatator.audit.core.events.AuditStatusEvent;
import com.quatator.audit.core.events.BaseAuditEvent;
import com.quatator.audit.core.events.RuleEventData;
import com.quatator.database.DatabaseAgent;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.id.Id;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.model.IWorkItemStatus;
import com.quatator.workitem.model.IWorkItemStatusManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <b>
 * This is the driver class to convert audit data from
 * old format to audit event format.
 * </b>
 *
 */
public final class AuditConverter {

	/**
	 * getAuditType returns null for any realm not listed here, and createAuditEvent turns such
	 * records into AuditMiscEvent instances.
	 */
	private static Map<String,String>  auditTypeConversionMap =  getAuditTypeConversionMap();

    private static String targetLinkValue = "target_link_value";
    private static String target2LinkValue = "target2_link_value";

    private static String targetLinkType = "target_link_type";
    private static String target2LinkType = "target2_link_type";


	private static Map<String,String> getAuditTypeConversionMap() {
		Map<String,String>  auditTypeMap = new HashMap<String,String>();
		auditTypeMap.put("front_door_access_tracking", "FRONT_DOOR");
		auditTypeMap.put("login_tracking", "LOGIN");
		auditTypeMap.put("rules_execution_tracking", "RULE");
		auditTypeMap.put("security_admin_tracking", "SECURITY_ADMIN");
		auditTypeMap.put("settings_admin_tracking", "SETTINGS_ADMIN");
		auditTypeMap.put("toolkit_create_tracking", "TOOLKIT_CREATE");
		auditTypeMap.put("toolkit_delete_tracking", "TOOLKIT_DELETE");
		auditTypeMap.put("toolkit_export_tracking", "TOOLKIT_EXPORT");
		auditTypeMap.put("toolkit_import_tracking", "TOOLKIT_IMPORT");
		auditTypeMap.put("toolkit_save_tracking", "TOOLKIT_SAVE");
		auditTypeMap.put("workitem_tracking", "WORKITEM_ADD"); // WorkItem create
		auditTypeMap.put("workitem_status_tracking", "STATUS");
		return auditTypeMap;
	}

	private static String getAuditType(String auditlogRealm) {
		return(auditTypeConversionMap.get(auditlogRealm));
	}

	/**
	 * Each of these columns is copied as a string into the record map under its own name, which is
	 * the key that createAuditEvent and populateAuditMisc look up. create_time is read separately
	 * as a timestamp.
	 */
	private final static String[] AUDITLOG_COLUMN_LIST = {
		"audit_realm",
		"actor_link_value",
		"actor_link_type",
		"actor_link_short_name",
		"action_code",
		"success_flag",
		targetLinkValue,
		targetLinkType,
		"target_link_short_name",
		target2LinkValue,
		target2LinkType,
		"target2_link_short_name",
		"user_group_id",
		"user_group_name",
		"description"
	};

	/**
	 * Rows are ordered by create_time ascending, so events are persisted in the order they were
	 * originally created.
	 */
	private final static String SELECT_AUDITLOG_STATEMENT = DatabaseAgent.databaseNormalizeSQLStatement(
	"select * from ${db_table_prefix} auditlog order by create_time asc");

	/**
	 * The database resource agent facilitates the execution of database queries and updates.
	 */
	private DatabaseResourceAgent dbResourceAgent;

	/**
	 * @param args - JDBC URL, user name and password
	 */
	public static void main(String[] args) {
		Connection connection = null;
		DatabaseResourceAgent dra = null;
		int exitStatus = 0;

		// With fewer than three arguments the process exits with status 0 and converts nothing.
		if (args.length < 3) {
			System.exit(0);
			return;
		}

		try {
			connection = DriverManager.getConnection(args[0], args[1],  args[2]);
			AuditConverter auditConverter = new AuditConverter();
			dra = new DatabaseResourceAgent(connection);
			dra.getConnection(false);

			auditConverter.init(dra);
			auditConverter.convert();
			// Commit is reached only after convert has persisted every record; any SQLException or
			// APException skips it and calls rollback instead.
			dra.commit(connection);
        } catch (SQLException e) {
  			e.printStackTrace();
  			exitStatus = 1;
  			if(null != connection) {
  				// connection is null only when DriverManager failed to connect, and in that case
  				// there is nothing to roll back.
  				dra.rollback(connection);
  			}
        } catch (APException e) {
  			e.printStackTrace();
  			exitStatus = 1;
  			if(null != connection) {
  				dra.rollback(connection);
  			}
		} finally {
			// Cleanup runs on both success and failure, and the exit status chosen in the catch
			// blocks is applied after it.
			if (null != connection) {
				try {
					connection.close();
				} catch (SQLException e) {
				}
			}
			if (null != dra) {
				if ( null != connection) {
					dra.closeDatabaseResources(connection, false);
				}
			}
		}
        // The exit status is 0 when the conversion succeeded and 1 when it failed.
        System.exit(exitStatus);
	}

	/**
	 * Set only by init, so convert must not be called on an instance that has not been
	 * initialized.
	 */
	private AuditManager auditManager = null;

	public AuditConverter() {
	}

	public void init(DatabaseResourceAgent  dra) {
		this.dbResourceAgent = dra;
		auditManager = new AuditManager(dbResourceAgent);
	}

	public void convert() throws SQLException, APException {

		dbResourceAgent.getConnection(false);
		PreparedStatement corePstm = dbResourceAgent.getPreparedStatement(SELECT_AUDITLOG_STATEMENT);

		ResultSet resultSet = corePstm.executeQuery();
		List<Map<String,Object>> records = new ArrayList<Map<String,Object>>();
		// Every row is read into memory first, and persisting starts only after the result set is
		// exhausted.
		while (resultSet.next()) {
			Map<String,Object> map = new HashMap<String,Object>();

			int columns = AUDITLOG_COLUMN_LIST.length;
			for (int i = 0; i < columns; i ++) {
				map.put(AUDITLOG_COLUMN_LIST[i], resultSet.getString(AUDITLOG_COLUMN_LIST[i]));
			}
			// Put create_time
			Timestamp createTime = resultSet.getTimestamp("create_time");
			// Stored as an APDate because createAuditEvent casts the value back to APDate when it
			// sets the creation time.
			map.put("create_time", new APDate(createTime));

			records.add(map);
		}
		IWorkItemStatusManager workItemStatusManager = WorkItemFactory.createWorkItemStatusManager();
		Collection<IWorkItemStatus>workItemStatuses = workItemStatusManager.get();

		// The codes are kept as strings because they are compared against the target_link_value
		// string of status rows.
		List<String> statusCodeList = new ArrayList<String>();
		for (IWorkItemStatus workItemStatus : workItemStatuses) {
			statusCodeList.add(workItemStatus.getStatusCodeValue().asString());
		}

		for (Map<String,Object> record : records) {
			BaseAuditEvent auditEvent = createAuditEvent(record, statusCodeList);
			if (null != auditEvent) {
				auditManager.persist(auditEvent);
			}
		}
	}

	/**
	 * Create an audit event from the audit log record data.
	 * @param data the audit log record
	 * @param statusCodeList the known work item status codes
	 * @return the audit event
	 * @throws APException
	 */
	private BaseAuditEvent createAuditEvent(Map<String,Object> data, List<String> statusCodeList) throws APException {
		BaseAuditEvent auditEvent = null;
		String realm = (String)data.get("audit_realm");
		String auditType = getAuditType(realm);
		String targetType = (String) data.get(targetLinkType);
		Id workItemId = null;

		// The work item id is set only when the target type is "workItemId"; otherwise null is
		// passed to the event factory.
		if ("workItemId".equals(targetType)) {
			workItemId = new Id((String) data.get(targetLinkValue));
		}

		// Example: a workitem_status_tracking row with target_link_type "status" and
		// target_link_value "7", where 7 is not a known status code, gets a null auditType. It
		// then becomes an AuditMiscEvent whose audit type is "workitem_status_tracking". Rows
		// whose type is not "status" keep the STATUS type.
		if ("workitem_status_tracking".equals(realm)) {
			String statusCode = (String) data.get(targetLinkValue);
			String statusAction = (String) data.get(targetLinkType);
			if ("status".equals(statusAction)) {
				if (!statusCodeList.contains(statusCode)) {
					auditType = null;
				}
			}
		}
		// auditType is also null when the realm has no entry in the conversion map.
		if (null == auditType) {
			auditEvent = new AuditMiscEvent();
			auditEvent.setAuditType(realm);
		}
		else {
			auditEvent = AuditManager.getAuditEventFactory().createEvent(auditType, null, workItemId);
		}

		// Set creation time
		auditEvent.setCreationTime((APDate) data.get("create_time"));
		// The creator defaults to "system" and is replaced by the actor value only when the actor
		// type is "subjectId".
		auditEvent.setCreatedBy("system");
		String actorType =  (String) data.get("actor_link_type");
		if ("subjectId".equals(actorType)) {
			auditEvent.setCreatedBy((String) data.get("actor_link_value"));
		}

		// Set group id
		String userGroupId = (String) data.get("user_group_id");
		// Group id and group name are set only when their columns are non-null, so SQL NULL leaves
		// the event's own defaults in place.
		if (null != userGroupId) {
			auditEvent.setGroupId(new Id(userGroupId));
		}

		// Set group name
		String userGroupName = (String) data.get("user_group_name");
		if (null != userGroupName) {
			auditEvent.setGroupName(userGroupName);
		}

		// Set event type specific data
		pupoluateEvent(auditEvent, data);
		return auditEvent;
	}

	/**
	 * The branch is chosen by the runtime class of the event. Status events get a status only when
	 * the action is "status", and their old status is set to -1. Rule events get one RuleEventData
	 * built from target2_link_value and description. Misc events get every raw link field.
	 */
	private void pupoluateEvent(BaseAuditEvent auditEvent, Map<String,Object> data) {
		if (auditEvent instanceof AuditStatusEvent) {
			// WorkItem status audit event
			String statusCode = (String) data.get(targetLinkValue);
			String statusAction = (String) data.get(targetLinkType);
			// Integer.parseInt needs the status code to be a numeric string.
			if ("status".equals(statusAction)) {
				((AuditStatusEvent)auditEvent).setStatus(Integer.parseInt(statusCode));
			}
			((AuditStatusEvent)auditEvent).setOldStatus(-1);
		}
		else if (auditEvent instanceof AuditRuleEvent) {
			String ruleName = (String) data.get(target2LinkValue);
			String message = (String) data.get("description");
			// The rule name and description fill the first and last arguments, and the two middle
			// arguments are passed as empty strings.
			RuleEventData ruleData = new RuleEventData(ruleName, "", "", message);
			((AuditRuleEvent)auditEvent).addRuleEventData(ruleData);
		}
        else if (auditEvent instanceof AuditMiscEvent) {
        	// Set MISC event data
        	populateAuditMisc((AuditMiscEvent)auditEvent, data);
        }
     }
	/**
	 * Populate audit misc event.
	 * @param auditEvent an instance of {@link AuditMiscEvent}.
	 * @param data the audit log record
	 */
	private  void populateAuditMisc(AuditMiscEvent  auditEvent, Map<String,Object> data) {
		AuditMiscEvent miscEvent = (auditEvent);
		miscEvent.setActionCode((String) data.get("action_code"));
		miscEvent.setActorShortName((String) data.get("actor_link_short_name"));
		miscEvent.setActorType((String) data.get("actor_link_type"));
		miscEvent.setActorValue((String) data.get("actor_link_value"));
		miscEvent.setTargetShortName((String) data.get("target_link_short_name"));
		miscEvent.setTargetType((String) data.get(targetLinkType));
		miscEvent.setTargetValue((String) data.get(targetLinkValue));
		miscEvent.setTargetShortName2((String) data.get("target2_link_short_name"));
		miscEvent.setTargetType2((String) data.get(target2LinkType));
		miscEvent.setTargetValue2((String) data.get(target2LinkValue));
		String flag = (String) data.get("success_flag");
		// Only the exact string "0" gives 0; null, "1" or any other value gives 1.
		if ("0".equals(flag) ) {
			miscEvent.setSuccessFlag(0);
		}
		else {
			miscEvent.setSuccessFlag(1);
		}
	}

}
