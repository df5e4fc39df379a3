/*
 * Defines named sets of root-part headers, each holding a data type, content type, content ID and
 * content description, with two shared constants built here. Each instance registers itself under
 * its data type as it is constructed. The header setters are public, so changing a constant
 * changes it for every user.
 */
package com.quatator.connect.multipart;

import java.util.HashMap;
import java.util.Map;

public final class MultipartRoot {
	/**
	 * Declared before the constants so that it is already initialized when their constructors put
	 * into it.
	 */
	private static final Map<String, MultipartRoot> ROOT_HEADER_COLLECTION = new HashMap<String, MultipartRoot>();

	public static final MultipartRoot ACORD_XML = new MultipartRoot("ACORD_XML", "text/xml", "ACORD", "ACORD XML");
	public static final MultipartRoot AL3 = new MultipartRoot("AL3", "text/plain", "AL3", "AL3 Data");

	private final String dataType;
	private String contentType = null;
	private String contentId = null;
	private String contentDescription = null;

	private MultipartRoot(final String dataType, final String contentType, final String contentId, final String contentDescription) {
		this.dataType = dataType;
		this.setContentType(contentType);
		this.setContentId(contentId);
		this.setContentDescription(contentDescription);

		// A later instance with the same data type replaces the earlier entry.
		MultipartRoot.ROOT_HEADER_COLLECTION.put(this.dataType, this);
	}

	public void setContentType(final String contentType) {
		this.contentType = contentType;
	}

	public String getContentType() {
		return this.contentType;
	}

	public void setContentId(final String contentId) {
		this.contentId = contentId;
	}

	public String getContentId() {
		return this.contentId;
	}

	public void setContentDescription(final String contentDescription) {
		this.contentDescription = contentDescription;
	}

	public String getContentDescription() {
		return this.contentDescription;
	}

	public String getDataType() {
		return this.dataType;
	}
}
