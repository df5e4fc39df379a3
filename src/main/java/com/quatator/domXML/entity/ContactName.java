/*
 * Identifies a party by its commercial name, surname and given name under
 * GeneralPartyInfo.NameInfo; equality comes from XMLEntity, which compares only these three
 * values.
 */
package com.quatator.domXML.entity;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;

public class ContactName extends XMLEntity {

	/**
	 * The values are keyed by the last element name, so CommercialName, Surname and GivenName stay
	 * separate keys.
	 */
	private final static String [] COMPARE_XPATHS = new String [] { "GeneralPartyInfo.NameInfo.CommlName.CommercialName",  "GeneralPartyInfo.NameInfo.PersonName.Surname", "GeneralPartyInfo.NameInfo.PersonName.GivenName" }; 
	
	public ContactName(ElementPathExpression elementPath,
			APDataCollection dataCollection, int [] ix) {
		super(elementPath, COMPARE_XPATHS, dataCollection, ix);
	}

	@Override
	protected XMLEntity create(
			ElementPathExpression elementPath,
			APDataCollection dataCollection, int[] index) {
		return new ContactName(elementPath, dataCollection, index);
	}
}
