package com.quatator.threading;

import com.quatator.shared.APException;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Spreads tasks over a pool of worker threads, starts them and follows their progress.
 * @param <T> the task type
 */
public class WorkerThreadCoordinator<T> {

	private final List<T> tasks;
	private final IThreadPoolSizeCalculator sizeCalculator;
	private final IWorkerThreadFactory<T> factory;
	private final List<WorkerThread<T>> workers = new ArrayList<WorkerThread<T>>();

	/**
	 * @param tasks the tasks
	 * @param sizeCalculator decides the number of threads
	 * @param factory creates one worker for a share of the tasks
	 */
	public WorkerThreadCoordinator(List<T> tasks, IThreadPoolSizeCalculator sizeCalculator, IWorkerThreadFactory<T> factory) {
		this.tasks = new ArrayList<T>(tasks);
		this.sizeCalculator = sizeCalculator;
		this.factory = factory;
	}

	/**
	 * Deals the tasks in turn to the workers (no more workers than tasks) and starts them.
	 * @param threadNamePrefix the prefix of the thread names (null for a default)
	 * @param waitForCompletion whether to return only after every worker has ended
	 * @throws APException when a worker cannot be created, or waiting is interrupted
	 */
	public void dispatchWork(String threadNamePrefix, boolean waitForCompletion) throws APException {
		List<WorkerThread<T>> started;
		synchronized (this) {
			if (!workers.isEmpty()) {
				throw new IllegalStateException("The work has already been dispatched");
			}
			int poolSize = Math.max(1, Math.min(sizeCalculator.calculateThreadPoolSize(), tasks.size()));
			List<List<T>> shares = new ArrayList<List<T>>();
			for (int ix = 0; ix < poolSize; ix++) {
				shares.add(new ArrayList<T>());
			}
			for (int ix = 0; ix < tasks.size(); ix++) {
				shares.get(ix % poolSize).add(tasks.get(ix));
			}
			String prefix = threadNamePrefix != null ? threadNamePrefix : "worker";
			for (List<T> share : shares) {
				WorkerThread<T> worker = factory.create(share);
				worker.setName(prefix + "-" + workers.size());
				workers.add(worker);
			}
			for (WorkerThread<T> worker : workers) {
				worker.start();
			}
			started = new ArrayList<WorkerThread<T>>(workers);
		}
		if (waitForCompletion) {
			try {
				for (WorkerThread<T> worker : started) {
					worker.join();
				}
			}
			catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				throw new APException("Interrupted while waiting for the workers", ex);
			}
		}
	}

	/** @return whether every dispatched worker has ended */
	public synchronized boolean allThreadsCompleted() {
		for (WorkerThread<T> worker : workers) {
			if (worker.isAlive()) {
				return false;
			}
		}
		return true;
	}

	/** @return the share of workers that have ended, from 0.0 to 1.0 */
	public synchronized double getPercentComplete() {
		if (workers.isEmpty()) {
			return 0.0;
		}
		int ended = 0;
		for (WorkerThread<T> worker : workers) {
			if (!worker.isAlive()) {
				ended++;
			}
		}
		return (double) ended / workers.size();
	}

	/** @return whether every worker has ended and completed successfully */
	public synchronized boolean allTasksCompletedSuccessfully() {
		for (WorkerThread<T> worker : workers) {
			if (worker.isAlive() || !worker.completedSuccessfully()) {
				return false;
			}
		}
		return true;
	}

	/** @return one exception for each ended worker that did not complete successfully */
	public synchronized Exception[] getExceptionsEncountered() {
		List<Exception> exceptions = new ArrayList<Exception>();
		for (WorkerThread<T> worker : workers) {
			if (!worker.isAlive() && !worker.completedSuccessfully()) {
				exceptions.add(worker.getFailure() != null ? worker.getFailure()
						: new APException("Worker " + worker.getName() + " ended without completing its work"));
			}
		}
		return exceptions.toArray(new Exception[exceptions.size()]);
	}

	/**
	 * @param type the class of the workers
	 * @param <W> the worker type
	 * @return the workers, in an array of that class
	 */
	@SuppressWarnings("unchecked")
	public synchronized <W> W[] getThreadPool(Class<W> type) {
		W[] pool = (W[]) Array.newInstance(type, workers.size());
		for (int ix = 0; ix < pool.length; ix++) {
			pool[ix] = type.cast(workers.get(ix));
		}
		return pool;
	}
}
