package com.quatator.runtime;

/**
 * A snapshot of the JVM's memory and processors; {@link #refresh()} takes a new one.
 */
public class APRuntime {

	private long freeMemory;
	private long totalMemory;
	private long maxMemory;
	private int availableProcessors;

	/** Takes a snapshot. */
	public APRuntime() {
		refresh();
	}

	/** Takes a new snapshot. */
	public final void refresh() {
		Runtime runtime = Runtime.getRuntime();
		freeMemory = runtime.freeMemory();
		totalMemory = runtime.totalMemory();
		maxMemory = runtime.maxMemory();
		availableProcessors = runtime.availableProcessors();
	}

	/** @return the memory in use, in bytes */
	public long getUsedMemory() {
		return totalMemory - freeMemory;
	}

	/** @return the number of processors available */
	public int getAvailableProcessors() {
		return availableProcessors;
	}

	@Override
	public String toString() {
		return "used memory=" + getUsedMemory() + ", free memory=" + freeMemory + ", total memory=" + totalMemory
				+ ", max memory=" + maxMemory + ", processors=" + availableProcessors;
	}
}
