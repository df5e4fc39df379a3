/*
 * Treats an item's ExternalSystemId and SystemId values as its identity, so two elements match
 * only when both values agree.
 */
package com.quatator.domXML.entity;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;

public class ExternalSystemId extends XMLEntity {
	
	/**
	 * The map keys become ExternalSystemId and SystemId, the last element of each path.
	 */
	private final static String [] COMPARE_XPATHS = new String [] { "ItemIdInfo.ExternalSystemId", "ItemIdInfo.SystemId" }; 
	
	public ExternalSystemId(ElementPathExpression elementPath,
			APDataCollection dataCollection, int [] index) {
		super(elementPath, COMPARE_XPATHS, dataCollection, index);
	}

	@Override
	protected XMLEntity create(
			ElementPathExpression elementPath,
			APDataCollection dataCollection, int [] index) {
		return new ExternalSystemId(elementPath, dataCollection, index);
	}
}
