/*
 * Identifies a producer by the single ProducerInfo.ContractNumber value beneath the element path.
 */
package com.quatator.domXML.entity;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;

public class ProducerCode extends XMLEntity {
	
	/**
	 * With only this path, two producers whose contract numbers are equal, or both absent, compare
	 * as equal.
	 */
	private final static String [] COMPARE_XPATHS = new String [] { "ProducerInfo.ContractNumber" };

	public ProducerCode(ElementPathExpression elementPath,
			APDataCollection dataCollection, int [] ix) {
		super(elementPath, COMPARE_XPATHS, dataCollection, ix);
	}

	@Override
	protected XMLEntity create(
			ElementPathExpression elementPath,
			APDataCollection dataCollection, int[] index) {
		return new ProducerCode(elementPath, dataCollection, index);
	}
}
