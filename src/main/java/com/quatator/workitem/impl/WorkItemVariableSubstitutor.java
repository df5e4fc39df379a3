package com.quatator.workitem.impl;

import com.quatator.id.Id;
import com.quatator.utils.text.VariableSubstitutor;
import com.quatator.workitem.model.IWorkItem;

/**
 * This class extend the VariableSubstitutor class in order to provide an
 * implementation of the getTokenValue method which looks in the workitem for a
 * value given a token. If the token was not set in the workitem or a value for
 * the token was not found, then the variable token will simply not be replaced.
 */
public class WorkItemVariableSubstitutor extends VariableSubstitutor {

	private final IWorkItem workitem;

	/**
	 * Constructs a new instance of the WorkItemVariableSubstitutor with the
	 * given work item.
	 * 
	 * @param workitem
	 *            the work item to be substituted into the string
	 */
	public WorkItemVariableSubstitutor(IWorkItem workitem) {
		// The work item is kept by reference, so later property changes show up in substitution.
		this.workitem = workitem;
	}

	/**
	 * Gets the value of the token from the workitem given the token name.
	 * 
	 * @return the token replacement value that was derived from the workitem
	 *         given the token name, will be the unmodified token name if that
	 *         token name was not found in the workitem.
	 */
	protected String getTokenValue(String token) {
		// A missing property returns the token name unchanged instead of a value.
		Object workItemValue = workitem.getPropertyValue(token);
		if (workItemValue == null) {
			return token;
		}

		// Only String and Id values are converted. Numbers, dates and other objects also fall back
		// to the token name.
		if (workItemValue instanceof String || workItemValue instanceof Id) {
			return workItemValue.toString();
		} else {
			return token;
		}

	}
	
	/**
	 * Normalizes workitem values into their String representations
	 * @param original contains work item property replacement token
	 * @return String for the replaced word item property value or returns the original token if no replacement is performed
	 */
	public String normalizeWorkItemForValues(String original) {
		return normalize(original);
	}
}
