package com.quatator.workitem.model;

import com.quatator.audit.AuditLink;
import com.quatator.id.Id;
import com.quatator.workitem.impl.WorkItemException;

/**
 * The {@link IWorkItemStatus} class provides app specific static identifiers
 * associated to well known processes associated to the state of the
 * implementation Implementation types MAY Implement the IAuditLinkEnabledDTO.
 * 
 * Support for the standard AP-Work item states is provided via mnemonic support
 * with string representations
 * 
 * <ul>
 * <li>INPROGRESS</li>
 * <li>REFER</li>
 * <li>APPROVE</li>
 * <li>BIND</li>
 * <li>REJECT</li>
 * <li>OFFLINE</li>
 * <li>DECLINE</li>
 * <li>DELETE</li>
 * <li>ACTIVE</li>
 * <li>INACTIVE</li>
 * </ul>
 * 
 * 
 */
public interface IWorkItemStatus {
	/**
	 * Values representing the status code mnemonics. These mnemonics provide
	 * tie backs to the {@link IWorkItemStatus} database table.
	 */
	public static final String IN_PROGRESS = "INPROGRESS";
	/**
	 * Mnemonics must match the resource's mnemonic attribute exactly, because mnemonic lookup uses
	 * case-sensitive equals.
	 */
	public static final String REFER = "REFER";
	public static final String APPROVE = "APPROVE";
	public static final String BIND = "BIND";
	public static final String REJECT = "REJECT";
	public static final String OFFLINE = "OFFLINE";
	public static final String DECLINE = "DECLINE";
	
	// The status codes below must exist in the seed data.
	
	public static final String DELETE = "DELETE";
	/** Mnemonic for the active status code. */
	public static final String ACTIVE = "ACTIVE"; 

	/** Mnemonic for the inactive status code. */
	public static final String INACTIVE = "INACTIVE"; 

	/**
	 * The numeric code keys the status cache, so two statuses with the same code cannot coexist
	 * there.
	 */
	public Id getStatusCodeValue();

	/**
	 * Gets the mnemonic associated to a status code.
	 * 
	 * @return the mnemonic associated to a status code.
	 */
	String getMnemomic();

	/**
	 * Titles may be null or empty. Statuses built from the status resource get all three as null.
	 */
	String getBeforeChangeStatusTitle();

	String getDuringChangeStatusTitle();

	String getAfterChangeStatusTitle();

	public abstract AuditLink getAuditLink();

	/**
	 * Initializes the {@link IWorkItemStatus}.
	 * 
	 * @param theStatusCodeVal
	 *            the unique status id, not null, must be a positive integer.
	 * @param theMnemonic
	 *            the mnemonic, not null, can not be zero length.
	 * @param theBeforeChangeStatusTitle
	 *            the status applied before changes where made to the instance,
	 *            can be null or length of zero.
	 * @param theDuringChangeStatusTitle
	 *            the status applied while changes are being made to the
	 *            instance, can be null or length of zero.
	 * @param theAfterChangeStatusTitle
	 *            the status applied after changes where made to the instance,
	 *            can be null or length of zero.
	 * @throws WorkItemException
	 *             when parameter validation fails.
	 */
	void initialize(Id theStatusCodeVal, String theMnemonic,
			String theBeforeChangeStatusTitle,
			String theDuringChangeStatusTitle,
			String theAfterChangeStatusTitle) throws WorkItemException;

}
