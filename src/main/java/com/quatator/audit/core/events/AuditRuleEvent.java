package com.quatator.audit.core.events;

import java.util.ArrayList;
import java.util.List;

/**
 * Rules fired for a work item; the event holds their messages.
 */
public class AuditRuleEvent extends BaseAuditEvent {

	private final List<RuleEventData> ruleEventData = new ArrayList<RuleEventData>();

	/** @param data a rule message to add */
	public void addRuleEventData(RuleEventData data) {
		ruleEventData.add(data);
	}

	/** @param data rule messages to add */
	public void addRuleEventData(List<RuleEventData> data) {
		ruleEventData.addAll(data);
	}

	/** @return the rule messages, in the order added */
	public List<RuleEventData> getRuleEventData() {
		return ruleEventData;
	}
}
