package com.quatator.resource;

import com.quatator.version.VersionNumber;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * A unit of product definition content (a file on disk or on the class path) that resource
 * providers load and compile. Two resources are equal when they name the same content in the same
 * version.
 */
public abstract class Resource implements Serializable {

	private static final long serialVersionUID = 6470528659372309018L;

	/**
	 * How the content of a resource is found.
	 */
	public enum LoadMethod {
		/** A file of the file system. */
		AS_FILE,
		/** A resource of the class path (ids written with the prefix "(asResource)"). */
		AS_RESOURCE
	}

	private final String resourceId;
	private final LoadMethod loadMethod;
	private final VersionNumber versionNumber;
	private final String artifactId;

	/**
	 * @param resourceId the path of the content
	 * @param loadMethod how the content is found
	 * @param versionNumber the version of the product the content belongs to; null for the default version
	 * @param artifactId the id of the product artifact the content belongs to, or null
	 */
	protected Resource(String resourceId, LoadMethod loadMethod, VersionNumber versionNumber, String artifactId) {
		this.resourceId = resourceId;
		this.loadMethod = loadMethod;
		this.versionNumber = versionNumber == null ? VersionNumber.getDefaultVersion() : versionNumber;
		this.artifactId = artifactId;
	}

	/**
	 * @return the path of the content (without the "(asResource)" prefix)
	 */
	public String getResourceId() {
		return this.resourceId;
	}

	/**
	 * @return the logical name of the resource: the last segment of its path (a file name)
	 */
	public String getKey() {
		String id = this.resourceId.replace('\\', '/');
		return id.substring(id.lastIndexOf('/') + 1);
	}

	/**
	 * @return how the content is found
	 */
	public LoadMethod getLoadMethod() {
		return this.loadMethod;
	}

	/**
	 * @return the version of the product the content belongs to
	 */
	public VersionNumber getVersionNumber() {
		return this.versionNumber;
	}

	/**
	 * @return the id of the product artifact the content belongs to, or null
	 */
	public String getArtifactId() {
		return this.artifactId;
	}

	/**
	 * @return whether the content exists
	 */
	public abstract boolean isAvailable();

	/**
	 * @return whether the content changed since it was last read
	 */
	public abstract boolean isStale();

	/**
	 * @return a new stream over the raw content; the caller closes it
	 * @throws IOException when the content cannot be opened
	 */
	public abstract InputStream open() throws IOException;

	/**
	 * @return the content in the form its type implies (for example an XML document)
	 * @throws ResourceException when the content cannot be read or parsed
	 */
	public abstract Object read() throws ResourceException;

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Resource)) {
			return false;
		}
		Resource resource = (Resource) other;
		return this.loadMethod == resource.loadMethod && this.resourceId.equals(resource.resourceId)
				&& this.versionNumber.equals(resource.versionNumber);
	}

	@Override
	public int hashCode() {
		return this.resourceId.hashCode() * 31 + this.versionNumber.hashCode();
	}

	@Override
	public String toString() {
		return (this.loadMethod == LoadMethod.AS_RESOURCE ? "(asResource)" : "") + this.resourceId + " [" + this.versionNumber + "]";
	}
}
