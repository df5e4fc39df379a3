package com.quatator.xpath;

/**
 * The name of an XPath variable: a local name with an optional namespace prefix.
 */
public final class QualifiedName {

	private final String prefix;

	private final String localName;

	/**
	 * @param localName the local name, without prefix
	 */
	public QualifiedName(String localName) {
		this(null, localName);
	}

	/**
	 * @param prefix the namespace prefix, null or empty for none
	 * @param localName the local name
	 */
	public QualifiedName(String prefix, String localName) {
		if (localName == null || localName.isEmpty()) {
			throw new IllegalArgumentException("A qualified name needs a local name");
		}
		this.prefix = prefix == null || prefix.isEmpty() ? null : prefix;
		this.localName = localName;
	}

	/**
	 * @return the local name
	 */
	public String getLocalName() {
		return this.localName;
	}

	/**
	 * @return the name as written in an expression, <code>prefix:local</code> or <code>local</code>
	 */
	@Override
	public String toString() {
		return this.prefix == null ? this.localName : this.prefix + ":" + this.localName;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof QualifiedName && obj.toString().equals(toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}
