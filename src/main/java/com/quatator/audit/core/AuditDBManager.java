/*
 * Stores audit events and reads them back through one database agent supplied by the caller, and
 * uses its connection for every statement without committing or closing it. Storing writes a core
 * row with a fresh id and the work item data as XML, then writes the detail rows chosen by the
 * event's class. Reading first loads the core rows and builds each event through the audit event
 * factory by its stored type, then fills in the details from the matching table. The recorded XML
 * can be read back for one event, or for the latest earlier event of the same work item.
 */
package com.quatator.audit.core;

import com.quatator.audit.core.events.AuditMiscEvent;
import com.quatator.audit.core.events.AuditRuleEvent;
import com.quatator.audit.core.events.AuditStatusEvent;
import com.quatator.audit.core.events.AuditWorkItemEvent;
import com.quatator.audit.core.events.BaseAuditEvent;
import com.quatator.audit.core.events.RuleEventData;
import com.quatator.database.DBCloseObjectMgr;
import com.quatator.database.DatabaseAgent;
import com.quatator.database.IDCreator;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.id.Id;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;
import com.quatator.xml.JDOMFactory;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * Stores and reads audit events: the common part in <code>audit_core</code> (with the recorded
 * work item data), the data of each kind in <code>audit_misc</code>, <code>audit_status</code>,
 * <code>audit_rule</code> and <code>audit_workitem</code>.
 */
public class AuditDBManager {

	/**
	 * Both the insert and the select use these columns, so readEvents takes them by position: 1
	 * audit id, 2 work item, 3 type, 4 time, 5 creator, 6 and 7 user group.
	 */
	private static final String CORE_COLUMNS = "audit_id, work_item_id, audit_type, create_time, created_by, user_group_id, user_group_name";
	private static final String INSERT_CORE = "INSERT INTO ${db_table_prefix}audit_core (" + CORE_COLUMNS
			+ ", xmlstring) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String INSERT_MISC = "INSERT INTO ${db_table_prefix}audit_misc (audit_id, action_code, actor_link_value,"
			+ " actor_link_type, actor_link_short_name, success_flag, target_link_value, target_link_type, target_link_short_name,"
			+ " target2_link_value, target2_link_type, target2_link_short_name, description) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String INSERT_STATUS = "INSERT INTO ${db_table_prefix}audit_status (audit_id, old_status, status, last_page_id)"
			+ " VALUES (?, ?, ?, ?)";
	private static final String INSERT_RULE = "INSERT INTO ${db_table_prefix}audit_rule (audit_id, rule_name, severity, page_id, message,"
			+ " message_class) VALUES (?, ?, ?, ?, ?, ?)";
	private static final String INSERT_WORKITEM = "INSERT INTO ${db_table_prefix}audit_workitem (audit_id, page_id, description)"
			+ " VALUES (?, ?, ?)";
	private static final String SELECT_CORE = "SELECT " + CORE_COLUMNS + " FROM ${db_table_prefix}audit_core";
	private static final String SELECT_MISC = "SELECT action_code, actor_link_value, actor_link_type, actor_link_short_name, success_flag,"
			+ " target_link_value, target_link_type, target_link_short_name, target2_link_value, target2_link_type,"
			+ " target2_link_short_name, description FROM ${db_table_prefix}audit_misc WHERE audit_id = ?";
	private static final String SELECT_STATUS = "SELECT old_status, status, last_page_id FROM ${db_table_prefix}audit_status WHERE audit_id = ?";
	private static final String SELECT_RULE = "SELECT rule_name, page_id, severity, message, message_class FROM ${db_table_prefix}audit_rule"
			+ " WHERE audit_id = ? ORDER BY audit_rule_id";
	private static final String SELECT_WORKITEM = "SELECT page_id, description FROM ${db_table_prefix}audit_workitem WHERE audit_id = ?";
	private static final String SELECT_DATA = "SELECT xmlstring FROM ${db_table_prefix}audit_core WHERE audit_id = ?";
	/**
	 * Rows come newest first and rows without XML are skipped, so the first row read is the latest
	 * earlier event that has data.
	 */
	private static final String SELECT_PREVIOUS_DATA = "SELECT xmlstring FROM ${db_table_prefix}audit_core"
			+ " WHERE work_item_id = ? AND audit_id < ? AND xmlstring IS NOT NULL ORDER BY audit_id DESC";
	private static final String COUNT_OF_TYPE = "SELECT COUNT(*) FROM ${db_table_prefix}audit_core WHERE work_item_id = ? AND audit_type = ?";

	private final DatabaseResourceAgent dra;

	/**
	 * @param dra the agent to read and write through
	 */
	public AuditDBManager(DatabaseResourceAgent dra) {
		this.dra = dra;
	}

	private Connection connection() throws APException, SQLException {
		return dra.getConnection(false);
	}

	private static String sql(String text) {
		return DatabaseAgent.databaseNormalizeSQLStatement(text);
	}

	/**
	 * Stores an event in the agent's unit of work.
	 *
	 * @param event the event; its core event id is set
	 * @throws APException if the event cannot be stored
	 */
	public void persist(BaseAuditEvent event) throws APException {
		PreparedStatement pstmt = null;
		try {
			Connection conn = connection();
			// A new audit id is drawn from the id generator on the same connection before anything
			// is inserted. That one number keys the core row and every detail row.
			Id auditId = new Id(new IDCreator(conn).createId("AuditId").intValue());
			pstmt = conn.prepareStatement(sql(INSERT_CORE));
			pstmt.setInt(1, auditId.intValue());
			setId(pstmt, 2, event.getWorkItemId());
			pstmt.setString(3, event.getAuditType());
			// An event without a creation time is stamped with the current time. An event without
			// work item data stores a null XML string, which SELECT_PREVIOUS_DATA then skips.
			APDate time = event.getCreationTime() != null ? event.getCreationTime() : new APDate();
			pstmt.setTimestamp(4, time.getTimestamp());
			pstmt.setString(5, event.getCreatedBy());
			pstmt.setString(6, event.getGroupId() == null ? null : event.getGroupId().asString());
			pstmt.setString(7, event.getGroupName());
			pstmt.setString(8, event.getApData() == null ? null : event.getApData().getXMLDocument());
			pstmt.executeUpdate();
			// The statement is closed and cleared before the details are written, so only one
			// statement is open at a time and the finally block does not close it again.
			pstmt.close();
			pstmt = null;
			persistDetails(conn, auditId.intValue(), event);
			// The core id is set on the event only after all detail rows are written. If a write
			// fails, the event keeps no id, and nothing here removes rows already inserted.
			event.setCoreEventId(auditId);
		} catch (SQLException ex) {
			throw new APException("Cannot store audit event " + event.getAuditType(), ex);
		} finally {
			DBCloseObjectMgr.closeStatement(pstmt);
		}
	}

	private void persistDetails(Connection conn, int auditId, BaseAuditEvent event) throws SQLException {
		// The detail table follows the event's class, and an event of none of these four classes
		// gets only a core row. A rule event writes one row per rule data entry, so an empty list
		// writes none.
		if (event instanceof AuditMiscEvent) {
			AuditMiscEvent e = (AuditMiscEvent) event;
			update(conn, INSERT_MISC, auditId, e.getActionCode(), e.getActorValue(), e.getActorType(), e.getActorShortName(),
					e.getSuccessFlag(), e.getTargetValue(), e.getTargetType(), e.getTargetShortName(), e.getTargetValue2(),
					e.getTargetType2(), e.getTargetShortName2(), e.getDescription());
		} else if (event instanceof AuditStatusEvent) {
			AuditStatusEvent e = (AuditStatusEvent) event;
			update(conn, INSERT_STATUS, auditId, e.getOldStatus(), e.getStatus(), e.getLastPageId());
		} else if (event instanceof AuditRuleEvent) {
			for (RuleEventData d : ((AuditRuleEvent) event).getRuleEventData()) {
				update(conn, INSERT_RULE, auditId, d.getRuleName(), d.getSeverity(), d.getPageId(), d.getMessage(), d.getMessageClass());
			}
		} else if (event instanceof AuditWorkItemEvent) {
			AuditWorkItemEvent e = (AuditWorkItemEvent) event;
			update(conn, INSERT_WORKITEM, auditId, e.getPageId(), e.getDescription());
		}
	}

	/**
	 * Binds the values in order to placeholders 1, 2 and onward. Each call passes the audit id
	 * first, so for the misc insert 13 values fill 13 placeholders.
	 */
	private static void update(Connection conn, String text, Object... values) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(sql(text));
		try {
			for (int i = 0; i < values.length; i++) {
				pstmt.setObject(i + 1, values[i]);
			}
			pstmt.executeUpdate();
		} finally {
			DBCloseObjectMgr.closeStatement(pstmt);
		}
	}

	/**
	 * A missing work item id is stored as SQL NULL rather than 0.
	 */
	private static void setId(PreparedStatement pstmt, int index, Id id) throws SQLException {
		if (id == null) {
			pstmt.setNull(index, Types.INTEGER);
		} else {
			pstmt.setInt(index, id.intValue());
		}
	}

	/**
	 * @param workItemId the work item
	 * @return the events of the work item, oldest first
	 * @throws APException if the events cannot be read
	 */
	public List<BaseAuditEvent> getAuditEvents(Id workItemId) throws APException {
		// Events with the same creation time are ordered by audit id.
		return readEvents(" WHERE work_item_id = ? ORDER BY create_time, audit_id", workItemId.intValue(), false);
	}

	/**
	 * @param workItemId the work item
	 * @return the oldest event of the work item, or null
	 * @throws APException if the events cannot be read
	 */
	public BaseAuditEvent getFirstAuditEvent(Id workItemId) throws APException {
		List<BaseAuditEvent> events = readEvents(" WHERE work_item_id = ? ORDER BY create_time, audit_id", workItemId.intValue(), true);
		return events.isEmpty() ? null : events.get(0);
	}

	/**
	 * @param auditId the event id
	 * @return the event, or null
	 * @throws APException if the event cannot be read
	 */
	public BaseAuditEvent getAuditEvent(Id auditId) throws APException {
		// Reading stops after the first row, so only that event's details are loaded.
		List<BaseAuditEvent> events = readEvents(" WHERE audit_id = ?", auditId.intValue(), true);
		return events.isEmpty() ? null : events.get(0);
	}

	/**
	 * @param workItemId the work item
	 * @param auditType the audit type
	 * @return true if an event of the type has been recorded for the work item
	 * @throws APException if the events cannot be read
	 */
	public boolean hasAuditEvent(Id workItemId, String auditType) throws APException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = connection().prepareStatement(sql(COUNT_OF_TYPE));
			pstmt.setInt(1, workItemId.intValue());
			pstmt.setString(2, auditType);
			rs = pstmt.executeQuery();
			// COUNT returns one row even when nothing matches, so the result is false only when
			// the count is 0.
			return rs.next() && rs.getInt(1) > 0;
		} catch (SQLException ex) {
			throw new APException("Cannot read audit events", ex);
		} finally {
			DBCloseObjectMgr.closeResultSet(rs);
			DBCloseObjectMgr.closeStatement(pstmt);
		}
	}

	private List<BaseAuditEvent> readEvents(String where, int key, boolean firstOnly) throws APException {
		List<BaseAuditEvent> events = new ArrayList<BaseAuditEvent>();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			Connection conn = connection();
			pstmt = conn.prepareStatement(sql(SELECT_CORE + where));
			pstmt.setInt(1, key);
			rs = pstmt.executeQuery();
			// With firstOnly the loop ends once one event is held. The cursor may advance one more
			// row first, and that row is discarded.
			while (rs.next() && !(firstOnly && events.size() == 1)) {
				int workItemId = rs.getInt(2);
				// wasNull tells a NULL work item column apart from 0, so an event stored without a
				// work item reads back with a null id.
				Id workItem = rs.wasNull() ? null : new Id(workItemId);
				// The factory builds the event class matching the stored audit type, with no data.
				// The XML is read only on request, through getEventApData.
				BaseAuditEvent event = AuditManager.getAuditEventFactory().createEvent(rs.getString(3), null, workItem);
				event.setCoreEventId(new Id(rs.getInt(1)));
				event.setCreationTime(new APDate(rs.getTimestamp(4)));
				event.setCreatedBy(rs.getString(5));
				String groupId = rs.getString(6);
				event.setGroupId(groupId == null ? null : new Id(groupId));
				event.setGroupName(rs.getString(7));
				events.add(event);
			}
			// Details are read after the core cursor's loop, each with its own statement on the
			// same connection.
			for (BaseAuditEvent event : events) {
				readDetails(conn, event);
			}
			return events;
		} catch (SQLException ex) {
			throw new APException("Cannot read audit events", ex);
		} finally {
			DBCloseObjectMgr.closeResultSet(rs);
			DBCloseObjectMgr.closeStatement(pstmt);
		}
	}

	private void readDetails(Connection conn, BaseAuditEvent event) throws SQLException {
		String text;
		if (event instanceof AuditMiscEvent) {
			text = SELECT_MISC;
		} else if (event instanceof AuditStatusEvent) {
			text = SELECT_STATUS;
		} else if (event instanceof AuditRuleEvent) {
			text = SELECT_RULE;
		} else if (event instanceof AuditWorkItemEvent) {
			text = SELECT_WORKITEM;
		} else {
			return;
		}
		PreparedStatement pstmt = conn.prepareStatement(sql(text));
		ResultSet rs = null;
		try {
			// Each branch below reads columns by position, so a select list here and the reads
			// below must change together.
			pstmt.setInt(1, event.getCoreEventId().intValue());
			rs = pstmt.executeQuery();
			// Only rule events take several rows. For the other kinds each row overwrites the
			// fields, so the last row wins, and no row leaves them unset.
			while (rs.next()) {
				if (event instanceof AuditRuleEvent) {
					RuleEventData data = new RuleEventData(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4));
					data.setMessageClass(rs.getString(5));
					((AuditRuleEvent) event).addRuleEventData(data);
				} else if (event instanceof AuditMiscEvent) {
					AuditMiscEvent e = (AuditMiscEvent) event;
					e.setActionCode(rs.getString(1));
					e.setActorValue(rs.getString(2));
					e.setActorType(rs.getString(3));
					e.setActorShortName(rs.getString(4));
					e.setSuccessFlag(rs.getInt(5));
					e.setTargetValue(rs.getString(6));
					e.setTargetType(rs.getString(7));
					e.setTargetShortName(rs.getString(8));
					e.setTargetValue2(rs.getString(9));
					e.setTargetType2(rs.getString(10));
					e.setTargetShortName2(rs.getString(11));
					e.setDecription(rs.getString(12));
				} else if (event instanceof AuditStatusEvent) {
					AuditStatusEvent e = (AuditStatusEvent) event;
					// getInt returns 0 for a NULL status column.
					e.setOldStatus(rs.getInt(1));
					e.setStatus(rs.getInt(2));
					e.setLastPageId(rs.getString(3));
				} else {
					AuditWorkItemEvent e = (AuditWorkItemEvent) event;
					e.setPageId(rs.getString(1));
					e.setDescription(rs.getString(2));
				}
			}
		} finally {
			DBCloseObjectMgr.closeResultSet(rs);
			DBCloseObjectMgr.closeStatement(pstmt);
		}
	}

	/**
	 * @param auditId the event id
	 * @return the work item data recorded with the event, or null
	 * @throws APException if the data cannot be read
	 */
	public APDataCollection getEventApData(Id auditId) throws APException {
		return readData(SELECT_DATA, auditId.intValue(), 0);
	}

	/**
	 * @param event a stored event of a work item
	 * @return the work item data recorded with the latest earlier event that has data, or null
	 * @throws APException if the data cannot be read
	 */
	public APDataCollection getEventPreviousApData(BaseAuditEvent event) throws APException {
		if (event.getWorkItemId() == null) {
			return null;
		}
		// Example: a work item has events 5, 8 and 12, and 8 stored no data; asking for 12 gives
		// the data of 5.
		return readData(SELECT_PREVIOUS_DATA, event.getWorkItemId().intValue(), event.getCoreEventId().intValue());
	}

	private APDataCollection readData(String text, int key, int auditId) throws APException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		SAXBuilder builder = null;
		try {
			pstmt = connection().prepareStatement(sql(text));
			pstmt.setInt(1, key);
			// Only the previous-data query has a second placeholder. getEventApData passes 0, so
			// only the first is bound.
			if (auditId > 0) {
				pstmt.setInt(2, auditId);
			}
			rs = pstmt.executeQuery();
			String xml = rs.next() ? rs.getString(1) : null;
			if (xml == null) {
				return null;
			}
			// The parser is borrowed from a shared pool and handed back in the finally block. It
			// is still null there if the read failed or found no XML.
			builder = JDOMFactory.get().reserveSAXBuilder();
			Document doc = builder.build(new StringReader(xml));
			// The root element's name becomes the name of the collection.
			return new APDataCollection(doc.getRootElement().getName(), doc);
		} catch (SQLException | JDOMException | IOException ex) {
			throw new APException("Cannot read the data of audit event", ex);
		} finally {
			JDOMFactory.get().unreserveSAXBuilder(builder);
			DBCloseObjectMgr.closeResultSet(rs);
			DBCloseObjectMgr.closeStatement(pstmt);
		}
	}
}
