package com.quatator.audit.core.events;

/**
 * An audit event of any other kind: an actor acted (action code) on up to two targets, each
 * given as a link (value, type and short name).
 */
public class AuditMiscEvent extends BaseAuditEvent {

	private String actionCode;
	private String actorValue;
	private String actorType;
	private String actorShortName;
	private String targetValue;
	private String targetType;
	private String targetShortName;
	private String targetValue2;
	private String targetType2;
	private String targetShortName2;
	private String description;
	private int successFlag = 1;

	/** @return the action, e.g. "update" */
	public String getActionCode() {
		return actionCode;
	}

	/** @param actionCode the action */
	public void setActionCode(String actionCode) {
		this.actionCode = actionCode;
	}

	/** @return the actor's key */
	public String getActorValue() {
		return actorValue;
	}

	/** @param actorValue the actor's key */
	public void setActorValue(String actorValue) {
		this.actorValue = actorValue;
	}

	/** @return the actor's link type */
	public String getActorType() {
		return actorType;
	}

	/** @param actorType the actor's link type */
	public void setActorType(String actorType) {
		this.actorType = actorType;
	}

	/** @return the actor's short name */
	public String getActorShortName() {
		return actorShortName;
	}

	/** @param actorShortName the actor's short name */
	public void setActorShortName(String actorShortName) {
		this.actorShortName = actorShortName;
	}

	/** @return the first target's key */
	public String getTargetValue() {
		return targetValue;
	}

	/** @param targetValue the first target's key */
	public void setTargetValue(String targetValue) {
		this.targetValue = targetValue;
	}

	/** @return the first target's link type */
	public String getTargetType() {
		return targetType;
	}

	/** @param targetType the first target's link type */
	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}

	/** @return the first target's short name */
	public String getTargetShortName() {
		return targetShortName;
	}

	/** @param targetShortName the first target's short name */
	public void setTargetShortName(String targetShortName) {
		this.targetShortName = targetShortName;
	}

	/** @return the second target's key */
	public String getTargetValue2() {
		return targetValue2;
	}

	/** @param targetValue2 the second target's key */
	public void setTargetValue2(String targetValue2) {
		this.targetValue2 = targetValue2;
	}

	/** @return the second target's link type */
	public String getTargetType2() {
		return targetType2;
	}

	/** @param targetType2 the second target's link type */
	public void setTargetType2(String targetType2) {
		this.targetType2 = targetType2;
	}

	/** @return the second target's short name */
	public String getTargetShortName2() {
		return targetShortName2;
	}

	/** @param targetShortName2 the second target's short name */
	public void setTargetShortName2(String targetShortName2) {
		this.targetShortName2 = targetShortName2;
	}

	/** @return the description */
	public String getDescription() {
		return description;
	}

	/** @param description the description */
	public void setDecription(String description) {
		this.description = description;
	}

	/** @return 1 when the action succeeded, 0 when it failed */
	public int getSuccessFlag() {
		return successFlag;
	}

	/** @param successFlag 1 when the action succeeded, 0 when it failed */
	public void setSuccessFlag(int successFlag) {
		this.successFlag = successFlag;
	}
}
