/*
 * Wraps a custom connector element, keeping its className attribute and its optional
 * customParameters child, which may be null; the class name is what createByName receives whenever
 * the connector manager is requested.
 */
package com.quatator.connector.model;

import com.quatator.connector.IConnectorManager;

import org.jdom2.Element;

/**
 * A class to represent a custom connector element
 *
 */
public class CustomConnector extends Connector {

	private final String className;
	private final Element customParameters;

	CustomConnector(Connectors parent, Element connectorElement, int sequence) {
		super(parent, connectorElement, Type.custom, sequence);
		className = connectorElement.getAttributeValue("className");
		// A missing className rejects the element at construction, so a built instance never holds
		// a null class name.
		if (className == null) {
			throw new IllegalArgumentException("Class name for custom connector types.");
		}
		customParameters = connectorElement.getChild("customParameters");
	}

	@Override
	protected IConnectorManager getConnectorManager() {
		return createByName(className);
	}

	public Element getCustomParameters() {
		return customParameters;
	}

}
