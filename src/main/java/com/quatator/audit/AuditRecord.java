package com.quatator.audit;

import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;

/**
 * An audit log record: an actor did something (action code) to a target.
 */
public final class AuditRecord {

	private final AuditLink actor;
	private final String actionCode;
	private final AuditLink target;
	private final String description;
	private final APDate createTime = new APDate();

	private AuditRecord(AuditLink actor, String actionCode, AuditLink target, String description) {
		this.actor = actor;
		this.actionCode = actionCode;
		this.target = target;
		this.description = description;
	}

	/**
	 * Creates a record, and writes it to its realm at once if asked; a failed immediate write is
	 * logged.
	 *
	 * @param realm the audit realm, e.g. "workitem_tracking"
	 * @param actor who acted
	 * @param actionCode the action, e.g. "add"
	 * @param target what was acted on, may be null
	 * @param description the description
	 * @param persistImmediately whether the record is written now, on a connection of its own
	 * @return the record
	 */
	public static AuditRecord create(String realm, AuditLink actor, String actionCode, AuditLink target, String description,
			boolean persistImmediately) {
		AuditRecord record = new AuditRecord(actor, actionCode, target, description);
		if (persistImmediately) {
			try {
				AuditWriterDispatcher.get().write(realm, record, null);
			} catch (APException ex) {
				ExceptionLogger.log(ex, AuditRecord.class, "create");
			}
		}
		return record;
	}

	/** @return who acted */
	public AuditLink getActor() {
		return actor;
	}

	/** @return the action */
	public String getActionCode() {
		return actionCode;
	}

	/** @return what was acted on, may be null */
	public AuditLink getTarget() {
		return target;
	}

	/** @return the description */
	public String getDescription() {
		return description;
	}

	/** @return when the record was created */
	public APDate getCreateTime() {
		return createTime;
	}
}
