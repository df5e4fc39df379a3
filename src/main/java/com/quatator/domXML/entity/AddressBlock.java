/*
 * Represents an address element as an entity whose identity is its five address child values, read
 * in the XMLEntity constructor; equality also requires the exact same runtime class.
 */
package com.quatator.domXML.entity;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.utils.HashCodeCalculator;

public class AddressBlock extends XMLEntity {
	
	private final static String [] COMPARE_XPATHS = new String [] { "Addr.Addr1", "Addr.Addr2", "Addr.City", "Addr.StateProvCd", "Addr.PostalCode" };

	public AddressBlock(ElementPathExpression elementPath, APDataCollection dataCollection, int [] ix) {
		super(elementPath, COMPARE_XPATHS, dataCollection, ix);
	}

	@Override
	protected XMLEntity create(
			ElementPathExpression elementPath,
			APDataCollection dataCollection, int[] index) {
		return new AddressBlock(elementPath, dataCollection, index);
	}
	
    @Override
    public boolean equals(Object other) {
        // Comparing exact classes means a Location never equals an AddressBlock, even when every
        // address value matches.
        if ((other == null) || (!other.getClass().equals(this.getClass()))) {
        	return false;
        }
        return super.equals(other);
    }

    @Override
    public int hashCode() {
    	// Adding a hash of the class keeps hashCode in line with the class-sensitive equals.
    	return super.hashCode() + HashCodeCalculator.calculate(new Object [] { this.getClass() });
    }
}
