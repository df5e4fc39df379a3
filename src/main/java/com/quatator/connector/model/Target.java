package com.quatator.connector.model;

import org.jdom2.Element;

/**
 * Target is a wrapper for target elements in connector.xml instructions so it can be used by the ConnectorManager
 *
 */
public class Target {

	private final String principal;
	private final String type;
	private final Element element;
	private final Instruction parent;

	/**
	 * Principal and type are read as raw attributes and stay null when absent; the whole element
	 * is kept for callers needing other content.
	 */
	Target(Instruction parent, Element targetElement) {
		this.element = targetElement;
		this.parent = parent;
		this.principal = targetElement.getAttributeValue("principal");
		this.type = targetElement.getAttributeValue("type");
	}

	public String getPrincipal() {
		return principal;
	}

	public String getType() {
		return type;
	}

	public Instruction getParent() {
		return parent;
	}

	public Element getElement() {
		return element;
	}

}
