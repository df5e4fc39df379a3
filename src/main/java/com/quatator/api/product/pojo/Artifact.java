package com.quatator.api.product.pojo;

import com.quatator.id.Id;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceType;
import com.quatator.utils.text.StringUtilities;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB binding of a product artifact sent by a client to add or change an artifact: its resource
 * type, the id of its resource (the file in the product folder), its title and description.
 */
@XmlRootElement
public class Artifact {

	private Id id;
	private String type;
	private String resourceId;
	private String title;
	private String description;

	/**
	 * @return the artifact id, or null for a new artifact
	 */
	@XmlAttribute(name = "id")
	public String getId() {
		return id == null ? null : id.toString();
	}

	/**
	 * @param id the artifact id
	 */
	public void setId(String id) {
		this.id = new Id(id);
	}

	/**
	 * @return the artifact id as an {@link Id}, or null for a new artifact
	 */
	public Id id() {
		return id;
	}

	/**
	 * @return the resource type of the artifact
	 */
	@XmlAttribute(name = "type")
	public String getType() {
		return type;
	}

	/**
	 * @param type the resource type of the artifact
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the id of the artifact's resource
	 */
	@XmlAttribute(name = "resourceId")
	public String getResourceId() {
		return resourceId;
	}

	/**
	 * @param resourceId the id of the artifact's resource
	 */
	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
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
	 * Copies the values to an artifact of a product definition.
	 * @param target the artifact of the product definition
	 * @throws ResourceException when the type names no resource type
	 */
	public void transferTo(com.quatator.product.Artifact target) throws ResourceException {
		ResourceType resourceType = ResourceType.get(type);
		if (resourceType == null) {
			throw new ResourceException("Unknown resource type: " + type);
		}
		target.setResourceType(resourceType);
		target.setResourceId(resourceId);
		target.setTitle(title);
		target.setDescription(description);
	}

	/**
	 * @param verifyId whether the id is required, as when an artifact is changed
	 * @throws ResourceException when a required value is missing
	 */
	public void validateSelf(boolean verifyId) throws ResourceException {
		if (verifyId && id == null) {
			throw new ResourceException("Id value is required.");
		}
		if (StringUtilities.isEmptyOnTrim(type)) {
			throw new ResourceException("Type value is required.");
		}
		if (StringUtilities.isEmptyOnTrim(resourceId)) {
			throw new ResourceException("Resource id value is required.");
		}
	}
}
