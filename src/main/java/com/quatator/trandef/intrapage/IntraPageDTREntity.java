package com.quatator.trandef.intrapage;

import com.quatator.trandef.provider.TransactionDefinitionProvider;

/**
 * A lightweight entity used by intra-page DTR processing, holding a unique id
 * and an interest level.
 */
public class IntraPageDTREntity {
	/**
	 * The uniqueid of the given entity
	 */
	private final String uniqueId;
	/**
	 * The current interest level as represented by
	 * {@link TransactionDefinitionProvider}.
	 */
	private final int currentInterestLevel;

	/**
	 * Construct a new entity with the given unique Id and interest level
	 * 
	 * @param uniqueId           The unique Id
	 * @param currentInterestLevel The interest level
	 */
	IntraPageDTREntity(String uniqueId, int currentInterestLevel) {
		// Both fields are final, so an entity's id and interest level are fixed once built. The
		// constructor is package-private, so only this package creates entities.
		this.uniqueId = uniqueId;
		this.currentInterestLevel = currentInterestLevel;
	}

	/**
	 * Get the unique ID
	 * 
	 * @return The unique ID
	 */
	public String getUniqueId() {
		return uniqueId;
	}

	/**
	 * Get the current interest level as represented by
	 * {@link TransactionDefinitionProvider}.
	 * 
	 * @return The current interest level as represented by
	 *         {@link TransactionDefinitionProvider}.
	 */
	public int getCurrentInterestLevel() {
		return currentInterestLevel;
	}

	@Override
	public String toString() {
		StringBuilder stateAsString = new StringBuilder();
		stateAsString.append("unique id="); //$NON-NLS-1$
		stateAsString.append(uniqueId);
		stateAsString.append(", interest level="); //$NON-NLS-1$
		// Prints the interest level's description rather than its numeric code.
		stateAsString.append(TransactionDefinitionProvider.interestLevelDescriptionFromCode(currentInterestLevel));
		return stateAsString.toString();
	}
}
