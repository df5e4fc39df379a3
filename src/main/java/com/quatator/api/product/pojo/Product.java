package com.quatator.api.product.pojo;

import com.quatator.id.Id;
import com.quatator.resource.ResourceException;
import com.quatator.utils.text.StringUtilities;
import com.quatator.version.VersionNumber;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB binding of a product sent by a client to create or change a product definition.
 */
@XmlRootElement
public class Product {

	private Id id;
	private String type;
	private String version;
	private String path;
	private String title;
	private String description;

	/**
	 * @return the product id, or null for a new product
	 */
	@XmlAttribute(name = "id")
	public String getId() {
		return id == null ? null : id.toString();
	}

	/**
	 * @param id the product id
	 */
	public void setId(String id) {
		this.id = new Id(id);
	}

	/**
	 * @return the product id as an {@link Id}, or null for a new product
	 */
	public Id id() {
		return id;
	}

	/**
	 * @return the product type
	 */
	@XmlAttribute(name = "type")
	public String getType() {
		return type;
	}

	/**
	 * @param type the product type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the product version, as text
	 */
	@XmlAttribute(name = "version")
	public String getVersion() {
		return version;
	}

	/**
	 * @param version the product version, as text
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @return the path of the product's files
	 */
	@XmlAttribute(name = "path")
	public String getPath() {
		return path;
	}

	/**
	 * @param path the path of the product's files
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @return the title
	 */
	@XmlAttribute(name = "title")
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the description
	 */
	@XmlAttribute(name = "description")
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Copies the type, version, path, title and description to a product definition.
	 * @param target the product definition
	 * @throws ResourceException when the product definition refuses a value
	 */
	public void transferTo(com.quatator.product.Product target) throws ResourceException {
		target.setType(type);
		target.setVersion(new VersionNumber(version));
		target.setPath(path);
		target.setTitle(title);
		target.setDescription(description);
	}

	/**
	 * @param verifyId whether the id is required, as when a product is changed
	 * @throws ResourceException when a required value is missing
	 */
	public void validateSelf(boolean verifyId) throws ResourceException {
		if (verifyId && id == null) {
			throw new ResourceException("Id value is required.");
		}
		if (StringUtilities.isEmptyOnTrim(type)) {
			throw new ResourceException("Type value is required.");
		}
		if (StringUtilities.isEmptyOnTrim(version)) {
			throw new ResourceException("Version is required.");
		}
		if (StringUtilities.isEmptyOnTrim(path)) {
			throw new ResourceException("Path value is required.");
		}
	}
}
