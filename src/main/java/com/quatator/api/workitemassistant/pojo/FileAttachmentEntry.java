package com.quatator.api.workitemassistant.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A file attached in a section of a work item assistant.
 */
@XmlRootElement
public class FileAttachmentEntry extends BaseEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String fileName;
	private String contentType;
	private String fileType;
	private String fileTypeDisplay;
	private int fileSize;
	private String enteredBy;
	private String enteredByName;
	private String timestamp;
	private String transactionName;
	private String fileDisplayURL;

	/**
	 * @return the id of the attachment
	 */
	@JsonProperty("id")
	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	/**
	 * @param id the id of the attachment
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the file name
	 */
	@JsonProperty("fileName")
	@XmlAttribute(name = "fileName")
	public String getFileName() {
		return fileName;
	}

	/**
	 * @param fileName the file name
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return the content type of the file
	 */
	@JsonProperty("contentType")
	@XmlAttribute(name = "contentType")
	public String getContentType() {
		return contentType;
	}

	/**
	 * @param contentType the content type of the file
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * @return the code of the kind of document the file is
	 */
	@JsonProperty("fileType")
	@XmlAttribute(name = "fileType")
	public String getFileType() {
		return fileType;
	}

	/**
	 * @param fileType the code of the kind of document the file is
	 */
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	/**
	 * @return the title of the kind of document the file is
	 */
	@JsonProperty("fileTypeDisplay")
	@XmlAttribute(name = "fileTypeDisplay")
	public String getFileTypeDisplay() {
		return fileTypeDisplay;
	}

	/**
	 * @param fileTypeDisplay the title of the kind of document the file is
	 */
	public void setFileTypeDisplay(String fileTypeDisplay) {
		this.fileTypeDisplay = fileTypeDisplay;
	}

	/**
	 * @return the size of the file
	 */
	@JsonProperty("fileSize")
	@XmlAttribute(name = "fileSize")
	public int getFileSize() {
		return fileSize;
	}

	/**
	 * @param fileSize the size of the file
	 */
	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * @return the login id of the user who attached the file
	 */
	@JsonProperty("enteredBy")
	@XmlAttribute(name = "enteredBy")
	public String getEnteredBy() {
		return enteredBy;
	}

	/**
	 * @param enteredBy the login id of the user who attached the file
	 */
	public void setEnteredBy(String enteredBy) {
		this.enteredBy = enteredBy;
	}

	/**
	 * @return the full name of the user who attached the file
	 */
	@JsonProperty("enteredByName")
	@XmlAttribute(name = "enteredByName")
	public String getEnteredByName() {
		return enteredByName;
	}

	/**
	 * @param enteredByName the full name of the user who attached the file
	 */
	public void setEnteredByName(String enteredByName) {
		this.enteredByName = enteredByName;
	}

	/**
	 * @return the localized time the file was attached
	 */
	@JsonProperty("timestamp")
	@XmlAttribute(name = "timestamp")
	public String getTimestamp() {
		return timestamp;
	}

	/**
	 * @param timestamp the localized time the file was attached
	 */
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @return the transaction of the work item
	 */
	@JsonIgnore
	public String getTransactionName() {
		return transactionName;
	}

	/**
	 * @param transactionName the transaction of the work item
	 */
	public void setTransactionName(String transactionName) {
		this.transactionName = transactionName;
	}

	/**
	 * @return the URL that shows the file
	 */
	@JsonProperty("fileDisplayURL")
	@XmlAttribute(name = "fileDisplayURL")
	public String getFileDisplayURL() {
		return fileDisplayURL;
	}

	/**
	 * @param fileDisplayURL the URL that shows the file
	 */
	public void setFileDisplayURL(String fileDisplayURL) {
		this.fileDisplayURL = fileDisplayURL;
	}
}
