/*
 * Immutable pair of a principal string and a type string, handed to IWorkflowManager.assign;
 * toString prints both values.
 */
package com.quatator.workflow;

public class Assignee {

	private final String	principal;
	private final String	type;

	public Assignee(String principal, String type) {
		super();
		this.principal = principal;
		this.type = type;
	}

	public String getPrincipal() {
		return principal;
	}

	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return "principal: " + this.principal + ", type: " + this.type;
	}

}
