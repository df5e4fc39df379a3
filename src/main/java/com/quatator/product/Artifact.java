package com.quatator.product;

import com.quatator.resource.FileResource;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceType;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One definition file of a product: its resource type and its resource id, the file name
 * relative to the product folder.
 */
public class Artifact {

	private final Product product;
	private final String id;
	private ResourceType resourceType;
	private String resourceId;
	private String title;
	private String description;
	private Object metaData;
	private final Set<ResourceEntityKey> keys = new LinkedHashSet<ResourceEntityKey>();

	/**
	 * @param product the product of the artifact
	 * @param id the id of the artifact
	 */
	Artifact(Product product, String id) {
		this.product = product;
		this.id = id;
	}

	/**
	 * @return the id of the artifact
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * @return the product of the artifact
	 */
	public Product getProduct() {
		return this.product;
	}

	/**
	 * @return the resource type
	 */
	public ResourceType getResourceType() {
		return this.resourceType;
	}

	/**
	 * @param resourceType the resource type
	 */
	public void setResourceType(ResourceType resourceType) {
		this.resourceType = resourceType;
	}

	/**
	 * @param type the name of the resource type
	 * @throws ResourceException when there is no such resource type
	 */
	public void setResourceType(String type) throws ResourceException {
		ResourceType found = type == null ? null : ResourceType.get(type.trim());
		if (found == null) {
			throw new ResourceException("Unknown resource type: " + type);
		}
		setResourceType(found);
	}

	/**
	 * @return the file name, relative to the product folder
	 */
	public String getResourceId() {
		return this.resourceId;
	}

	/**
	 * @param resourceId the file name, relative to the product folder
	 */
	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
		this.metaData = null;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return this.title;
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
	public String getDescription() {
		return this.description;
	}

	/**
	 * @param description the description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Records the key of an entity the artifact defines (as its provider compiled it).
	 *
	 * @param key the key of the compiled entity
	 */
	public synchronized void addKey(ResourceEntityKey key) {
		this.keys.add(key);
	}

	/**
	 * @return the file of the artifact
	 */
	File getFile() {
		return getFile(this.resourceId);
	}

	/**
	 * @return the file of the artifact
	 * @throws ResourceException when the file lies outside the resources root (e.g. "../" in its names)
	 */
	private File getCheckedFile() throws ResourceException {
		File file = getFile();
		try {
			String root = new File(this.product.getManager().getResourcesRoot()).getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(root)) {
				throw new ResourceException("Artifact file " + file + " lies outside the resources root.");
			}
		} catch (IOException ioException) {
			throw new ResourceException("Artifact file " + file + " cannot be resolved: " + ioException, ioException);
		}
		return file;
	}

	private File getFile(String relativeName) {
		File folder = new File(this.product.getManager().getResourcesRoot(), this.product.getPath());
		return relativeName == null ? folder : new File(folder, relativeName);
	}

	/**
	 * @return the resource of the artifact's file
	 */
	public Resource getResource() {
		return new FileResource(getFile(this.resourceId).getPath(), this.resourceType, this.product.getVersion(), this.id);
	}

	/**
	 * Builds a resource of another file of the artifact's product (e.g. files an artifact refers to).
	 *
	 * @param type the resource type of the file
	 * @param relativeName the file name relative to the product folder; null for the folder itself
	 * @return the resource
	 */
	public Resource buildResource(ResourceType type, String relativeName) {
		return new FileResource(getFile(relativeName).getPath(), type, this.product.getVersion(), null);
	}

	/**
	 * @return the content of the artifact's file (an XML document for XML types), read once
	 * @throws ResourceException when the file cannot be read
	 */
	public Object getMetaData() throws ResourceException {
		return getMetaData(false);
	}

	/**
	 * @param reload true to read the file again
	 * @return the content of the artifact's file (an XML document for XML types)
	 * @throws ResourceException when the file cannot be read
	 */
	public synchronized Object getMetaData(boolean reload) throws ResourceException {
		if (reload || this.metaData == null) {
			getCheckedFile();
			this.metaData = getResource().read();
		}
		return this.metaData;
	}

	/**
	 * Forgets the content read by {@link #getMetaData(boolean)}.
	 */
	synchronized void releaseMetaData() {
		this.metaData = null;
	}

	@Override
	public String toString() {
		return "Artifact[" + this.id + ": " + this.resourceType + " " + this.resourceId + "]";
	}
}
