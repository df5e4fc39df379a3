/*
 * Extends the contact-name entity with the set of MiscPartyRoleCd values found under the same
 * element occurrence, so two contacts match only when both their names and their role sets match.
 * Role order and repeated roles do not matter because the roles are held in a set.
 */
package com.quatator.domXML.entity;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.utils.text.StringUtilities;

import java.util.HashSet;
import java.util.Set;

public class Contact extends ContactName {

	private final Set<String> roles = new HashSet<String>();
	
	public Contact(ElementPathExpression elementPath, APDataCollection dataCollection, int [] ix) {
		super(elementPath, dataCollection, ix);
		
		// The role path takes the element hierarchy with only ix[0] as its predicate, so ix must
		// be non-null and hold at least one value.
		ElementPathExpression roleXPath = new ElementPathExpression(elementPath.getExpressionWithOnlyElementHierarchy()+"["+ix[0]+"].MiscPartyInfo.MiscPartyRoleCd");
		
		// Each role occurrence under that element is read and added to the set.
		for (int [] roleIndex : dataCollection.createIndexTraversalBasis(roleXPath)) {
			String roleCode = dataCollection.getFieldValue(roleXPath.getExpressionWithAllPredicates(), roleIndex, null);
			roles.add(roleCode);
		}
	}

	@Override
	protected XMLEntity create(
			ElementPathExpression elementPath,
			APDataCollection dataCollection,
			int [] index) {
		return new Contact(elementPath,dataCollection, index);
	}	
	
	@Override
	public int hashCode() {
		return super.hashCode() + roles.hashCode();
	}
	
	@Override
	public boolean equals(Object other) {
		boolean superIsEqual = super.equals(other);
		// The instanceof check runs after super.equals, so a ContactName with equal names is still
		// unequal to a Contact.
		if (superIsEqual && (other instanceof Contact)) {
			Contact otherEntity = (Contact) other;
			return roles.equals(otherEntity.roles);
		}
		return false;
	}
	
	@Override
	public String toString() {
		StringBuilder stateAsString = new StringBuilder(super.toString());
		stateAsString.append("; Contact [roles=");
		stateAsString.append(roles);
		stateAsString.append("]");
		return stateAsString.toString();
	}
	
	@Override
	public boolean isEmpty() {
		// A contact with blank names still counts as non-empty when any of its role codes is
		// non-empty.
		boolean isEmpty = super.isEmpty();
		if (isEmpty) {
			for (String value : roles) {
				if (!StringUtilities.isEmpty(value)) {
					isEmpty = false;
					break;
				}
			}
		}
		return isEmpty;
	}
}
