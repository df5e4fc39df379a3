package com.quatator.threading;

import com.quatator.shared.APException;

import java.util.List;

/**
 * Creates the worker threads of a {@link WorkerThreadCoordinator}.
 * @param <T> the task type
 */
public interface IWorkerThreadFactory<T> {

	/**
	 * @param tasks the tasks the new worker performs
	 * @return a worker (not started)
	 * @throws APException when the worker cannot be created
	 */
	WorkerThread<T> create(List<T> tasks) throws APException;
}
