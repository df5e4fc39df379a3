/*
 * Pairs an entity that identifies an element with an entity holding its data values. Callers can
 * then test separately whether two aggregates refer to the same thing and whether their data
 * match. Full equality and hashing cover both parts.
 */
package com.quatator.domXML.entity;

import com.quatator.utils.EqualityChecker;
import com.quatator.utils.HashCodeCalculator;

public class XMLAggregate {

	/**
	 * Either part may be any XMLEntity subclass, so comparisons use that subclass's equals.
	 */
	private final XMLEntity identity;
	private final XMLEntity dataEntity;

	public XMLAggregate(XMLEntity identity, XMLEntity dataEntity) {
		this.identity = identity;
		this.dataEntity = dataEntity;
	}

	@Override
	public int hashCode() {
		return HashCodeCalculator.calculate(new Object [] { identity, dataEntity });
	}
	
	@Override
	public boolean equals(Object other) {
		if (other instanceof XMLAggregate) {
			XMLAggregate another = (XMLAggregate) other;
			return EqualityChecker.areEqual(new Object [] { identity, another.identity, dataEntity, another.dataEntity });
		}
		return false;
	}
	
	/**
	 * Returns false for a null argument instead of throwing, and compares only the identities, so
	 * differing data values are ignored.
	 */
	public boolean equalIdentities(XMLAggregate another) {
		if (another != null) {
			return EqualityChecker.areEqual(new Object [] { identity, another.identity });
		}
		return false;		
	}
	
	/**
	 * The counterpart of equalIdentities: it compares only the data entities and returns false for
	 * null.
	 */
	public boolean equalDataValues(XMLAggregate another) {
		if (another != null) {
			return EqualityChecker.areEqual(new Object [] { dataEntity, another.dataEntity });
		}
		return false;
	}

	@Override
	public String toString() {
		return "XMLAggregate [identity=" + identity + ", dataEntity="
				+ dataEntity + "]";
	}	

	public XMLEntity getIdentity() {
		return identity;
	}

	public XMLEntity getDataEntity() {
		return dataEntity;
	}	
}
