package com.quatator.threading;

/**
 * A thread that performs tasks for a {@link WorkerThreadCoordinator}. Subclasses implement
 * {@link #run()} and report its end through {@link #trackSuccessfulCompletion()} or
 * {@link #trackFailedCompletion(Exception)}; a worker that ends without either has failed.
 * @param <T> the task type
 */
public abstract class WorkerThread<T> extends Thread {

	private volatile boolean succeeded;
	private volatile Exception failure;

	/**
	 * Prepares the running thread (for example its thread-local values). The default does nothing.
	 * @throws com.quatator.shared.APException when the thread cannot be prepared
	 */
	protected void threadSetup() throws com.quatator.shared.APException {
		// nothing to prepare by default
	}

	/** Cleans up the running thread after its work. The default clears its thread-local values. */
	protected void threadTeardown() {
		ThreadLocalStorage.clearAll();
	}

	/** Records that the work completed successfully. */
	protected void trackSuccessfulCompletion() {
		succeeded = true;
	}

	/** @param exception the failure that ended the work */
	protected void trackFailedCompletion(Exception exception) {
		failure = exception;
	}

	/** @return whether the work completed successfully and without a recorded failure */
	public boolean completedSuccessfully() {
		return succeeded && failure == null;
	}

	/** @return the recorded failure, or null */
	public Exception getFailure() {
		return failure;
	}
}
