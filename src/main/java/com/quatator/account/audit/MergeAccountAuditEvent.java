package com.quatator.account.audit;

import com.quatator.audit.core.events.BaseAuditEvent;

/**
 * Audit event for an account "merge".
 * 
 */
public class MergeAccountAuditEvent extends BaseAuditEvent {
}
