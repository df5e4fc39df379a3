package com.quatator.workitem.model;

import com.quatator.id.Id;

import java.util.Collection;

/**
 * Internal interface describing the behavior of a {@link IWorkItemStatus}
 * manager.
 * 
 * 
 */
public interface IWorkItemStatusManager {
	/**
	 * Gets all known {@link IWorkItemStatus} from the persistent store.
	 * 
	 * @return a {@link Collection} of {@link IWorkItemStatus}, never null.
	 */
	public Collection<IWorkItemStatus> get();

	/**
	 * Obtains the {@link IWorkItemStatus} for a give identifier.
	 * 
	 * @param theCode
	 *            the status code identifier, not null.
	 * @return the {@link IWorkItemStatus} for a given code.
	 * @throws IllegalArgumentException
	 *             if a {@link IWorkItemStatus} does not exist for the given
	 *             status code identifier.
	 */
	public IWorkItemStatus get(Id theCode);

	/**
	 * Obtains the {@link IWorkItemStatus} by using a mnemonic value for the
	 * status code.
	 * 
	 * @param theMnemonic
	 *            the mnemonic value, not null. Must be a registered workitem
	 *            status.
	 * @return the {@link IWorkItemStatus}, never null.
	 * @throws IllegalArgumentException
	 *             if a mneonic value is no registered as a
	 *             {@link IWorkItemStatus}
	 */
	public IWorkItemStatus get(String theMnemonic);

}
