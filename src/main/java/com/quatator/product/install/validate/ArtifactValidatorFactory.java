package com.quatator.product.install.validate;

import com.quatator.product.Artifact;

/**
 * Creates the validators of artifacts.
 */
public final class ArtifactValidatorFactory {

	private static final ArtifactValidatorFactory INSTANCE = new ArtifactValidatorFactory();

	private ArtifactValidatorFactory() {
	}

	/**
	 * @return the factory
	 */
	public static ArtifactValidatorFactory get() {
		return INSTANCE;
	}

	/**
	 * @param artifact the artifact to check
	 * @return a validator of the artifact
	 */
	public ArtifactValidator create(Artifact artifact) {
		return new ArtifactValidator(artifact);
	}
}
