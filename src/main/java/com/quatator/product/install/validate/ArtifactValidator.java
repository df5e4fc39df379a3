package com.quatator.product.install.validate;

import com.quatator.product.Artifact;
import com.quatator.shared.APException;

/**
 * Checks an artifact before it is added to or changed in a product: it has a resource type and
 * a file name inside the product folder, and its file can be read (and parsed, for XML types).
 */
public class ArtifactValidator {

	private final Artifact artifact;

	/**
	 * @param artifact the artifact to check
	 */
	public ArtifactValidator(Artifact artifact) {
		this.artifact = artifact;
	}

	/**
	 * @param reload true to read the artifact's file again rather than use content read before
	 * @throws APException describing the first problem found
	 */
	public void validate(boolean reload) throws APException {
		if (artifact.getResourceType() == null) {
			throw new APException("Artifact " + artifact.getId() + " has no resource type");
		}
		String resourceId = artifact.getResourceId();
		if (resourceId == null || resourceId.trim().isEmpty()) {
			throw new APException("Artifact " + artifact.getId() + " has no resource id");
		}
		String path = resourceId.replace('\\', '/');
		if (path.startsWith("/") || path.matches("^[A-Za-z]:.*") || ("/" + path + "/").contains("/../")) {
			throw new APException("Resource id " + resourceId + " of artifact " + artifact.getId() + " leaves the product folder");
		}
		artifact.getMetaData(reload);
	}
}
