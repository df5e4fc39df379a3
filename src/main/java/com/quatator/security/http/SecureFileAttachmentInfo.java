package com.quatator.security.http;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * A file uploaded with a request, kept in the attachment cache directory.
 */
public class SecureFileAttachmentInfo implements Serializable {

	private static final long serialVersionUID = -3950939926659153264L;

	/** The request attribute holding the list of the request's attachments. */
	static final String REQUEST_ATTRIBUTE = SecureFileAttachmentInfo.class.getName();

	private final String fieldName;

	private final String fileAttachmentPath;

	private final String fileName;

	private final long size;

	private final String contentType;

	/**
	 * @param fieldName the form field (or content disposition) the file came with
	 * @param fileAttachmentPath where the file is cached
	 * @param fileName the name of the file given by the client (without directories)
	 * @param size the size in bytes
	 * @param contentType the content type
	 */
	public SecureFileAttachmentInfo(String fieldName, String fileAttachmentPath, String fileName, long size, String contentType) {
		this.fieldName = fieldName;
		this.fileAttachmentPath = fileAttachmentPath;
		this.fileName = fileName;
		this.size = size;
		this.contentType = contentType;
	}

	/**
	 * @param request the request
	 * @return the number of files uploaded with it (after it was parsed)
	 */
	public static int size(HttpServletRequest request) {
		List<?> list = (List<?>) request.getAttribute(REQUEST_ATTRIBUTE);
		return list != null ? list.size() : 0;
	}

	/**
	 * @param request the request
	 * @param index the index of the file
	 * @return the file
	 */
	public static SecureFileAttachmentInfo get(HttpServletRequest request, int index) {
		return (SecureFileAttachmentInfo) ((List<?>) request.getAttribute(REQUEST_ATTRIBUTE)).get(index);
	}

	/** @return the form field name */
	public String getFieldName() {
		return fieldName;
	}

	/** @return the path of the cached file */
	public String getFileAttachmentPath() {
		return fileAttachmentPath;
	}

	/** @return the client's file name */
	public String getFileName() {
		return fileName;
	}

	/** @return the size in bytes */
	public long getSize() {
		return size;
	}

	/** @return the content type */
	public String getContentType() {
		return contentType;
	}

	/**
	 * @return a new stream on the cached file
	 * @throws IOException if it cannot be opened
	 */
	public InputStream getInputStream() throws IOException {
		return new FileInputStream(fileAttachmentPath);
	}
}
