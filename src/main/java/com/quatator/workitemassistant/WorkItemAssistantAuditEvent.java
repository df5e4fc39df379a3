/*
 * Declares an audit event subclass that adds no fields or behavior to its base class.
 */
package com.quatator.workitemassistant;

import com.quatator.audit.core.events.BaseAuditEvent;

public class WorkItemAssistantAuditEvent extends BaseAuditEvent {

    /**
     * Constructor
     */
    public WorkItemAssistantAuditEvent() {
        super();
    }

}
