package com.quatator.api.lookup.pojo;

import com.quatator.api.pojo.Item;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The contents of a named lookup: its codes, each a name (the code) and a title.
 */
@XmlRootElement
public class CodeList {

	private final String name;
	private final List<Item> codes;

	/**
	 * @param name the name of the lookup
	 * @param codes the codes, in the order they are offered
	 */
	public CodeList(String name, List<Item> codes) {
		this.name = name;
		this.codes = new ArrayList<Item>(codes);
	}

	/**
	 * @return the name of the lookup
	 */
	@XmlAttribute(name = "name")
	@JsonProperty("name")
	public String getName() {
		return name;
	}

	/**
	 * @return the codes, in the order they are offered
	 */
	@XmlElementWrapper(name = "codes")
	@XmlElement(name = "code")
	@JsonProperty("codes")
	public List<Item> getCodes() {
		return codes;
	}
}
