package com.quatator.rest;

import com.quatator.utils.EqualityChecker;
import com.quatator.utils.HashCodeCalculator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A link in the style of Atom: the URI to follow and the query parameters the client must add.
 */
@XmlRootElement(name = "link")
public class AtomLink {

	private String href;
	private List<String> parameters = new ArrayList<String>();

	/**
	 * Creates an empty link, for readers of XML and JSON.
	 */
	public AtomLink() {
	}

	/**
	 * @param href the URI of the link
	 */
	public AtomLink(String href) {
		this.href = href;
	}

	/**
	 * @param href the URI of the link
	 * @param parameterNames the query parameters the client adds before following the link
	 */
	public AtomLink(String href, ParameterNames parameterNames) {
		this.href = href;
		this.parameters = new ArrayList<String>(parameterNames.getNames());
	}

	/**
	 * @return the URI of the link
	 */
	@XmlAttribute(name = "href")
	@JsonProperty("href")
	public String getHref() {
		return href;
	}

	/**
	 * @param href the URI of the link
	 */
	public void setHref(String href) {
		this.href = href;
	}

	/**
	 * @return the query parameters the client adds before following the link
	 */
	@XmlElementWrapper(name = "parameters")
	@XmlElement(name = "parameter")
	@JsonProperty("parameters")
	public List<String> getParameters() {
		return parameters;
	}

	/**
	 * @param parameters the query parameters the client adds before following the link
	 */
	public void setParameters(List<String> parameters) {
		this.parameters = parameters;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof AtomLink) {
			AtomLink link = (AtomLink) other;
			return EqualityChecker.areEqual(href, link.href, parameters, link.parameters);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return HashCodeCalculator.calculate(href, parameters);
	}

	@Override
	public String toString() {
		return AtomLink.class.getSimpleName() + " [href=" + href + ", parameters=" + parameters + "]";
	}
}
