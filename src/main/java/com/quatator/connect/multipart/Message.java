package com.quatator.connect.multipart;

/**
 * One body part of a multipart response: the raw bytes and the header values written before them.
 * The array passed in is stored as is, not copied.
 */
public class Message {

	/**
	 * Binary content.
	 */
	private byte[] data;

	/**
	 * Filename associated to the content.
	 */
	private String fileName;

	/**
	 * Message content type.
	 */
	private String contentType;

	/**
	 * Message content description.
	 */
	private String description;

	/**
	 * Represents themessage content is base64 encoded version of binary. This
	 * attribute is set to true, then binay is sent to the remote service
	 * without being base6s encoded/decoded.
	 */
	private boolean isBase64Encoded = false;

	public Message(final byte[] data, final String fileName, final String contentType, final String description) {
		// Defaults isBase64Encoded to false, so Utility may base64 encode non-text data when the
		// caller asks for it.
		this(data, fileName, contentType, description, false);
	}

	public Message(final byte[] data, final String fileName, final String contentType, final String description, final boolean isBase64Encoded) {
		this.data = data;
		this.fileName = fileName;
		this.contentType = contentType;
		this.description = description;
		this.isBase64Encoded = isBase64Encoded;
	}

	/**
	 * @return the data
	 */
	public byte[] getData() {
		return this.data;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return this.fileName;
	}

	/**
	 * @return the contentType
	 */
	public String getContentType() {
		return this.contentType;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * When true, Utility writes the bytes unchanged even if attachment encoding was requested.
	 */
	public boolean isBase64Encoded() {
		return this.isBase64Encoded;
	}

	public void setBase64Encoded(final boolean isBase64Encoded) {
		this.isBase64Encoded = isBase64Encoded;
	}
}
