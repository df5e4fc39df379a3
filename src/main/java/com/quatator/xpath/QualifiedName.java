package com.quatator.xpath;

/**
 * The name of an XPath variable.
 */
public final class QualifiedName {

	private final String localName;

	/**
	 * @param localName the local name, without prefix
	 */
	public QualifiedName(String localName) {
		if (localName == null || localName.isEmpty()) {
			throw new IllegalArgumentException("A qualified name needs a local name");
		}
		this.localName = localName;
	}

	/**
	 * @return the name as written in an expression
	 */
	@Override
	public String toString() {
		return this.localName;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof QualifiedName && ((QualifiedName) obj).localName.equals(this.localName);
	}

	@Override
	public int hashCode() {
		return this.localName.hashCode();
	}
}
