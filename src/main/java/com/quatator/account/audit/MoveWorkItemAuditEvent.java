package com.quatator.account.audit;

import com.quatator.audit.core.events.BaseAuditEvent;

/**
 * Audit event for a work item "move".
 * 
 */
public class MoveWorkItemAuditEvent extends BaseAuditEvent {
}
