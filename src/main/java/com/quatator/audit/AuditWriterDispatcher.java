/*
 * Writes audit records as rows of the audit log table through one shared instance, and tags each
 * row with the realm the caller names. A write either joins an agent the caller passes in, which
 * keeps its own connection and resources, or makes a short-lived agent of its own that is closed
 * once the row is written.
 */
package com.quatator.audit;

import com.quatator.database.DBCloseObjectMgr;
import com.quatator.database.DatabaseAgent;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * Writes audit records to table <code>${db_table_prefix}auditlog</code>, one row per record,
 * tagged with the realm.
 */
public final class AuditWriterDispatcher implements IAuditWriter {

	private static final Logger logger = LoggingManager.getLogger(AuditWriterDispatcher.class.getPackage().getName());

	private static final AuditWriterDispatcher INSTANCE = new AuditWriterDispatcher();

	private static final String INSERT = "INSERT INTO ${db_table_prefix}auditlog (audit_realm, actor_link_value, actor_link_type,"
			+ " actor_link_short_name, action_code, success_flag, target_link_value, target_link_type, target_link_short_name,"
			+ " description, create_time) VALUES (?, ?, ?, ?, ?, 1, ?, ?, ?, ?, ?)";

	private AuditWriterDispatcher() {
	}

	/**
	 * @return the audit writer
	 */
	public static IAuditWriter get() {
		return INSTANCE;
	}

	@Override
	public void write(String realm, AuditRecord auditRecord, DatabaseResourceAgent dra) throws APException {
		// When the caller passes no agent, a new one is made here. The connection flag is true
		// only in that case, and the finally block closes only this own agent.
		DatabaseResourceAgent agent = dra != null ? dra : new DatabaseResourceAgent(this);
		PreparedStatement pstmt = null;
		try {
			pstmt = agent.getConnection(dra == null).prepareStatement(DatabaseAgent.databaseNormalizeSQLStatement(INSERT));
			// A record with no actor is logged as the system link, so the actor columns are always
			// filled. A null target leaves all three target columns null.
			AuditLink actor = auditRecord.getActor() != null ? auditRecord.getActor() : AuditLink.createSystemLink();
			AuditLink target = auditRecord.getTarget();
			pstmt.setString(1, realm);
			pstmt.setString(2, actor.getKey() == null ? null : actor.getKey().asString());
			pstmt.setString(3, actor.getType());
			pstmt.setString(4, actor.getShortName());
			pstmt.setString(5, auditRecord.getActionCode());
			pstmt.setString(6, target == null || target.getKey() == null ? null : target.getKey().asString());
			pstmt.setString(7, target == null ? null : target.getType());
			pstmt.setString(8, target == null ? null : target.getShortName());
			pstmt.setString(9, auditRecord.getDescription());
			pstmt.setTimestamp(10, auditRecord.getCreateTime().getTimestamp());
			pstmt.executeUpdate();
			logger.finer("Audit record written to " + realm);
		} catch (SQLException ex) {
			throw new APException("Cannot write audit record to " + realm, ex);
		} finally {
			// The statement is closed on success and failure alike. An SQL failure is rethrown as
			// an APException that names the realm.
			DBCloseObjectMgr.closeStatement(pstmt);
			if (dra == null) {
				agent.closeDatabaseResources(this);
			}
		}
	}
}
