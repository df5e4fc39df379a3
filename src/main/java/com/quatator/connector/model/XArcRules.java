/*
 * Captures the id, ruleLibraryId and ruleId attributes of one xarcRules element, together with a
 * sequence number that callers use to order rule sets. The sequence is the only mutable field.
 * getRuleId builds a fresh key from the library id and the rule id on every call.
 */
package com.quatator.connector.model;

import com.quatator.resource.ResourceEntityKey;

import org.jdom2.Element;

/**
 * Xarc rules instance wrapper that captures an elements attribute values.
 */
public class XArcRules implements Sequenced {
	private final String id;
	private final String ruleLibraryId;
	private final String ruleId;
	private int sequence;

	public XArcRules(Element xarcRulesElement, int sequence) {
		this.sequence = sequence;
		// With no id attribute the id is the sequence as text, for example "2" for the second
		// element.
		id = xarcRulesElement.getAttributeValue("id", Integer.toString(this.sequence));
		ruleLibraryId = xarcRulesElement.getAttributeValue("ruleLibraryId");
		ruleId = xarcRulesElement.getAttributeValue("ruleId");
	}

	public String getId() {
		return id;
	}

	public String getRuleLibraryId() {
		return ruleLibraryId;
	}

	public ResourceEntityKey getRuleId() {
		final ResourceEntityKey key = new ResourceEntityKey();
		key.addPart( ruleLibraryId );
		// The second key part is "*" when no ruleId attribute is present, so library L yields the
		// parts L and "*".
		if ( ruleId != null ) {
			key.addPart( ruleId );
		} else {
			key.addPart("*");
		}
		return key;
	}

	@Override
	public int getSequence() {
		return sequence;
	}

	/**
	 * The id stays fixed even when the sequence is changed later.
	 */
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	@Override
	public String toString() {
		StringBuilder stateAsString = new StringBuilder();
		stateAsString.append("type: ");
		stateAsString.append( getClass().getName() );
		stateAsString.append(", id: ");
		stateAsString.append( id );
		stateAsString.append(", sequence: ");
		stateAsString.append( sequence );
		stateAsString.append(", rule library id: ");
		stateAsString.append( ruleLibraryId );
		stateAsString.append(", rule id: ");
		stateAsString.append( ruleId );
		return stateAsString.toString();
	}
}
