/*
 * Uses the same five address comparison paths as AddressBlock, but because AddressBlock.equals
 * requires the same class, a Location never equals a plain AddressBlock.
 */
package com.quatator.domXML.entity;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;

public class Location extends AddressBlock {

	public Location(ElementPathExpression elementPath,
			APDataCollection dataCollection, int [] index) {
		super(elementPath, dataCollection, index);
	}

	@Override
	protected XMLEntity create(
			ElementPathExpression elementPath,
			APDataCollection dataCollection, int[] index) {
		return new Location(elementPath, dataCollection, index);
	}
}
