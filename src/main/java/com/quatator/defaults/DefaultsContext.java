/*
 * Bundles the control data, transaction, session, optional action and caller-attached state that
 * code working on defaults reads from one object. The login id is not stored but is derived on
 * each call from the session's security profile.
 */
package com.quatator.defaults;

import com.quatator.security.profile.ISecurityProfile;
import com.quatator.trandef.Transaction;
import com.quatator.webshared.APSession;
import com.quatator.webshared.ControlData;

/**
 * The DefaultContext holds information that is passed to the functions in the
 * <code>DefaultsDBManager</code> class. It holds user information, control and
 * data for the related workItem id.
 * 
 * 
 */
public class DefaultsContext {
	private ControlData controlData;
	private Transaction transaction;
	private APSession session;
	/**
	 * Caller-owned value that is only stored and returned here and never read.
	 */
	private Object userDefined;
	private String action;
	/**
	 * Stays false until setRelatedWorkItemIsNew is called, since neither constructor sets it.
	 */
	private boolean relatedWorkItemIsNew;

	public DefaultsContext(final ControlData controlData, final Transaction transaction, final APSession session, String action) {
		this.controlData = controlData;
		this.transaction = transaction;
		this.session = session;
		this.action = action;
	}

	public DefaultsContext(final ControlData controlData, final Transaction transaction, final APSession session) {
		// Delegates with a null action, so getAction returns null for contexts built this way.
		this(controlData, transaction, session, null);
	}

	public ControlData getControlData() {
		return controlData;
	}

	public APSession getSession() {
		return this.session;
	}

	public Transaction getTransaction() {
		return this.transaction;
	}

	public String getUserId() {
		// Walks session, security profile, subject and principal in turn; a null at any step
		// throws NullPointerException.
		ISecurityProfile securityProfile = this.session.getSecurityProfile();
		return securityProfile.getSubject().getPrincipal().getLoginId();
	}

	public Object getUserDefined() {
		return userDefined;
	}

	public void setUserDefined(Object userDefined) {
		this.userDefined = userDefined;
	}

	public boolean isRelatedWorkItemIsNew() {
		return relatedWorkItemIsNew;
	}

	public void setRelatedWorkItemIsNew(boolean relatedWorkItemIsNew) {
		this.relatedWorkItemIsNew = relatedWorkItemIsNew;
	}

	public String getAction(){
		return action;
	}
}
