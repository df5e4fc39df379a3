package com.quatator.trandef.intrapage;

import com.quatator.data.IndexManager;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.BaseListElement;
import com.quatator.shared.APException;

/**
 * Assistant for Intra-Page Dynamic Transaction Rules.
 */
public interface IIntraPageDTRAssistant {

	/**
	 * Allow for the optional viewable filtering of selectable elements given the
	 * various entries in the IndexManager.
	 * 
	 * @param indexManager                The {@link IndexManager} to manipulate
	 * @param intraPageDTRBehaviorManager The {@link IntraPageDTRBehaviorManager} for
	 *                                    this transaction.
	 */
	void setupIndexManager(IndexManager indexManager, IntraPageDTRBehaviorManager intraPageDTRBehaviorManager);

	/**
	 * Allow for the optional refresh of a list element's contents given that the
	 * value of the origin field has changed.
	 * 
	 * @param targetListElement           The list element
	 * @param origin                      The origin field
	 * @param intraPageDTRBehaviorManager The behavior manager
	 * 
	 * @return True if the list element's contents should be refreshed
	 */
	boolean shouldRefreshListContents(BaseListElement targetListElement, BaseElement origin, IntraPageDTRBehaviorManager intraPageDTRBehaviorManager);

	/**
	 * Assign a value to a field as a substitution to the value which would have
	 * been assigned otherwise.
	 * 
	 * @param baseElement                 The base element
	 * @param origin                      The origin element
	 * @param intraPageDTRBehaviorManager The {@link IntraPageDTRBehaviorManager}
	 * @return Return true only if the value was changed.
	 */
	boolean reassignValue(BaseElement baseElement, BaseElement origin, IntraPageDTRBehaviorManager intraPageDTRBehaviorManager);

	/**
	 * Allow for implementors to manipulate the transaction or transaction's fields
	 * after initialization.
	 * 
	 * @param intraPageDTRBehaviorManager The {@link IntraPageDTRBehaviorManager} for
	 *                                    this transaction.
	 * @throws APException On failure.
	 */
	public void postInitialize(IntraPageDTRBehaviorManager intraPageDTRBehaviorManager) throws APException;

}
