package com.quatator.shutdown;

import com.quatator.shared.APException;

/**
 * Something holding resources that must be released when the application shuts down; register
 * it with {@link ApplicationShutdownOfficer}.
 */
public interface IResourceDestroyer {

	/**
	 * Releases the resources.
	 * @throws APException when releasing fails
	 */
	void release() throws APException;
}
