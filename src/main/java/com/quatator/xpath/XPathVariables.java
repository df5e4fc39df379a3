package com.quatator.xpath;

import java.util.HashMap;
import java.util.Map;

/**
 * The values of the variables (<code>$name</code>) that XPath expressions refer to.
 */
public class XPathVariables {

	private final Map<QualifiedName, Object> values = new HashMap<QualifiedName, Object>();

	/**
	 * Sets a variable.
	 *
	 * @param name the variable name
	 * @param value the value (a String, Number, Boolean or node list)
	 */
	public void put(QualifiedName name, Object value) {
		this.values.put(name, value);
	}

	/**
	 * Removes every variable.
	 */
	public void clear() {
		this.values.clear();
	}

	/**
	 * @return the variables by name as written in expressions
	 */
	Map<String, Object> asMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		for (Map.Entry<QualifiedName, Object> entry : this.values.entrySet()) {
			map.put(entry.getKey().toString(), entry.getValue());
		}
		return map;
	}
}
