package com.quatator.audit;

import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.shared.APException;

/**
 * Writes audit records.
 */
public interface IAuditWriter {

	/**
	 * Writes an audit record.
	 *
	 * @param realm the audit realm the record is written to, e.g. "workitem_status_tracking"
	 * @param auditRecord the record
	 * @param dra the agent whose unit of work the write joins, or null to write and commit at once
	 * @throws APException if the record cannot be written
	 */
	void write(String realm, AuditRecord auditRecord, DatabaseResourceAgent dra) throws APException;
}
