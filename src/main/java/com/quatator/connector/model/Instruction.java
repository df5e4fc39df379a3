/*
 * Wraps one instruction element, fixing at construction its type, value, severity, the connector
 * ids from its when children and a Target for each target child. The Target objects point back to
 * this instruction, and the result is read-only apart from the exposed set and list.
 */
package com.quatator.connector.model;

import com.quatator.product.EntityType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom2.Element;

/**
 * Instruction class that provides a wrapper for instructions in the connector.xml file so they can be used by the ConnectorManager
 *
 */
public class Instruction extends BasicItem {

	public enum Type {
		statusChange,
		assign,
		generateMessage,
		sendNote,
		custom,
		updateAPData,
		updateServiceData
	}

	protected final Type type;
	protected final Set<String> whenSet = new HashSet<>();
	protected final String value;
	protected final String severity;

	protected final List<Target> targets = new ArrayList<>();

	Instruction(Connectors parent, Element instructionElement, int sequence) {
		super(parent, instructionElement, sequence);
		// Enum.valueOf fails on a type that matches no constant exactly and throws
		// NullPointerException when the type attribute is absent.
		type = Enum.valueOf(Type.class, metaData.getAttributeValue("type"));
		value = metaData.getAttributeValue("value");
		// Value may stay null, but severity falls back to "warning".
		severity = metaData.getAttributeValue("severity", "warning");
		List<Element> children = instructionElement.getChildren("when");
		for (Element whenEl : children) {
			// Repeated connector ids collapse into one set entry, and a when element without a
			// connector attribute adds null.
			whenSet.add(whenEl.getAttributeValue("connector"));
		}
		children = instructionElement.getChildren("target");
		for (Element targetElement : children) {
			targets.add(new Target(this, targetElement));
		}
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.INSTRUCTION;
	}

	public String getValue() { return value; }
	public Set<String> getOutcomeConnectorIds() { return whenSet; }
	public Type getType() { return type; }
	public String getSeverity() { return severity; }

	@Override
	public String toString() {
		StringBuilder stateAsString = new StringBuilder(super.toString());
		stateAsString.append(", instruction type: ");
		stateAsString.append(getType());
		stateAsString.append(", value: ");
		stateAsString.append(getValue());
		stateAsString.append(", when: {");
		// An empty set prints as ALWAYS, so an instruction with no when children shows as
		// unconditional.
		if ( !whenSet.isEmpty()) {
			stateAsString.append( getOutcomeConnectorIds() );
		} else {
			stateAsString.append("ALWAYS");
		}
		stateAsString.append("}");
		stateAsString.append(", severity: ");
		stateAsString.append(getSeverity());
		return stateAsString.toString();
	}

	public List<Target> getTargets() {
		return targets;
	}
}
