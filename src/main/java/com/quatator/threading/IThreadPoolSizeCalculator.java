package com.quatator.threading;

/**
 * Decides how many worker threads a {@link WorkerThreadCoordinator} uses.
 */
public interface IThreadPoolSizeCalculator {

	/** @return the number of threads (at least 1 is used) */
	int calculateThreadPoolSize();
}
