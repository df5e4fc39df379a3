package com.quatator.audit.core.events;

/**
 * A work item was created; the event records its first data.
 */
public class AuditWorkItemAddEvent extends AuditWorkItemEvent {
}
