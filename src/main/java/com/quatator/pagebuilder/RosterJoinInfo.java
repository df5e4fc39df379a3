/*
 * Holds the from and to paths and ids of a roster join, read from a joinInfo element's attributes.
 * It also tests whether an element path begins with the to path.
 */
package com.quatator.pagebuilder;

import org.jdom2.Element;

public class RosterJoinInfo {
	public final static String JOININFO_ELEMENT_NAME = "joinInfo";
	
	private final static String FROM_PATH_ATTRIB = "fromPath";
	private final static String TO_PATH_ATTRIB = "toPath";
	private final static String FROM_ID_ATTRIB = "fromId";
	private final static String TO_ID_ATTRIB = "toId";
	private String fromPath;
	private String fromId;
	private String toPath;
	private String toId;
	
	
	RosterJoinInfo(Element joinInfoElement) {
		init(joinInfoElement);
	}

	private void init(Element joinInfoElement) {
		// A null element leaves all four values null.
		if (joinInfoElement != null) {
			this.fromPath = joinInfoElement.getAttributeValue(FROM_PATH_ATTRIB);
			this.toPath = joinInfoElement.getAttributeValue(TO_PATH_ATTRIB);
			this.fromId = joinInfoElement.getAttributeValue(FROM_ID_ATTRIB);
			this.toId = joinInfoElement.getAttributeValue(TO_ID_ATTRIB);
		}
	}

	public String getFromPath() {
		return fromPath;
	}

	public String getToPath() {
		return toPath;
	}

	public String getFromId() {
		return fromId;
	}

	public String getToId() {
		return toId;
	}
	
	public boolean appliesTo(String elementPath) {
		// This is a plain prefix test that requires toPath to be set. A toPath of a/b applies to
		// a/b, to a/b/c and also to a/bc, because no separator is checked.
		if (toPath.length() > elementPath.length()) {
			return false;
		}
		String pathCompare = elementPath.substring(0, toPath.length());
		return toPath.equals(pathCompare);
	}
}
