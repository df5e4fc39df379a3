/*
 * Matches an individual by commercial name, surname and given name, read directly under NameInfo
 * of the element path.
 */
package com.quatator.domXML.entity;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;

public class WorkCompIndividual extends XMLEntity {

	/**
	 * Unlike ContactName, these paths start at NameInfo and have no GeneralPartyInfo level above
	 * it.
	 */
	private final static String [] COMPARE_XPATHS = new String [] { "NameInfo.CommlName.CommercialName",  "NameInfo.PersonName.Surname", "NameInfo.PersonName.GivenName" }; 
	
	public WorkCompIndividual(ElementPathExpression elementPath,
			APDataCollection dataCollection, int [] ix) {
		super(elementPath, COMPARE_XPATHS, dataCollection, ix);
	}

	@Override
	protected XMLEntity create(
			ElementPathExpression elementPath,
			APDataCollection dataCollection, int[] index) {
		return new WorkCompIndividual(elementPath, dataCollection, index);
	}
}
