package com.quatator.audit.core;

import com.quatator.audit.core.events.AuditMiscEvent;
import com.quatator.audit.core.events.AuditRuleEvent;
import com.quatator.audit.core.events.AuditStatusEvent;
import com.quatator.audit.core.events.AuditWorkItemAddEvent;
import com.quatator.audit.core.events.AuditWorkItemEvent;
import com.quatator.audit.core.events.BaseAuditEvent;
import com.quatator.domXML.APDataCollection;
import com.quatator.id.Id;
import com.quatator.shared.APException;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates audit events by audit type. Types without a class of their own become
 * {@link AuditMiscEvent}s.
 */
public class AuditEventFactory {

	private final Map<String, String> eventClassNames = new HashMap<String, String>();

	/**
	 * Creates the factory with the built-in audit types.
	 */
	public AuditEventFactory() {
		eventClassNames.put("WORKITEM_ADD", AuditWorkItemAddEvent.class.getName());
		eventClassNames.put("DATA_MODIFIED", AuditWorkItemEvent.class.getName());
		eventClassNames.put("SERVICE_DATA", AuditWorkItemEvent.class.getName());
		eventClassNames.put("STATUS", AuditStatusEvent.class.getName());
		eventClassNames.put("RULE", AuditRuleEvent.class.getName());
		eventClassNames.put("ACCOUNT_MERGE", "com.quatator.account.audit.MergeAccountAuditEvent");
		eventClassNames.put("MOVE_WORKITEM", "com.quatator.account.audit.MoveWorkItemAuditEvent");
		eventClassNames.put("DELETE_COMMENT", "com.quatator.workitemassistant.WorkItemAssistantAuditEvent");
	}

	/**
	 * Creates an event of the given type, stamped with the current time.
	 *
	 * @param auditType the audit type
	 * @param apData the work item data to record with the event, may be null
	 * @param workItemId the work item, may be null
	 * @return the event
	 * @throws APException if the event class cannot be created
	 */
	public BaseAuditEvent createEvent(String auditType, APDataCollection apData, Id workItemId) throws APException {
		String className = eventClassNames.get(auditType);
		BaseAuditEvent event;
		if (className == null) {
			event = new AuditMiscEvent();
		} else {
			try {
				event = (BaseAuditEvent) Class.forName(className).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException | ClassCastException ex) {
				throw new APException("Cannot create an audit event of type " + auditType, ex);
			}
		}
		event.setAuditType(auditType);
		event.setApData(apData);
		event.setWorkItemId(workItemId);
		return event;
	}
}
