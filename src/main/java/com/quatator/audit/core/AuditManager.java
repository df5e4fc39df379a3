package com.quatator.audit.core;

import com.quatator.audit.core.events.BaseAuditEvent;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.id.Id;
import com.quatator.shared.APException;

import java.sql.SQLException;

/**
 * Records audit events. With a database resource agent the events join its unit of work;
 * without one each event is written and committed on a connection of its own.
 */
public class AuditManager {

	private static final AuditEventFactory EVENT_FACTORY = new AuditEventFactory();

	private final DatabaseResourceAgent dra;

	/**
	 * Creates a manager that commits each event itself.
	 */
	public AuditManager() {
		this(null);
	}

	/**
	 * @param dra the agent whose unit of work the events join, or null
	 */
	public AuditManager(DatabaseResourceAgent dra) {
		this.dra = dra;
	}

	/**
	 * @return the factory of audit events
	 */
	public static AuditEventFactory getAuditEventFactory() {
		return EVENT_FACTORY;
	}

	/**
	 * @param dra the agent to read and write through
	 * @return a database manager of audit events
	 */
	public static AuditDBManager createAuditDBManager(DatabaseResourceAgent dra) {
		return new AuditDBManager(dra);
	}

	/**
	 * Stores an event.
	 *
	 * @param auditEvent the event; its core event id is set
	 * @throws APException if the event cannot be stored
	 */
	public void persist(BaseAuditEvent auditEvent) throws APException {
		if (dra != null) {
			new AuditDBManager(dra).persist(auditEvent);
			return;
		}
		DatabaseResourceAgent own = new DatabaseResourceAgent(this);
		try {
			own.getConnection(false);
			new AuditDBManager(own).persist(auditEvent);
			own.commit(this);
		} catch (SQLException | APException ex) {
			own.rollback(this);
			throw ex instanceof APException ? (APException) ex : new APException("Cannot store audit event", ex);
		} finally {
			own.closeDatabaseResources(this);
		}
	}

	/**
	 * @param workItemId the work item
	 * @return true if a status change of the work item has been recorded
	 * @throws APException if the events cannot be read
	 */
	public boolean isStatusChangedAudited(Id workItemId) throws APException {
		if (dra != null) {
			return new AuditDBManager(dra).hasAuditEvent(workItemId, "STATUS");
		}
		DatabaseResourceAgent own = new DatabaseResourceAgent(this);
		try {
			return new AuditDBManager(own).hasAuditEvent(workItemId, "STATUS");
		} finally {
			own.closeDatabaseResources(this);
		}
	}
}
