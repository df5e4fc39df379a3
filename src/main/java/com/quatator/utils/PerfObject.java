package com.quatator.utils;

/**
 * Times one unit of work. Made by {@link PerfObjectCollector}; an inactive object measures nothing.
 */
public class PerfObject {

	private final boolean active;
	private String name;
	private long startNanos;

	PerfObject(String name, boolean active) {
		this.name = name;
		this.active = active;
		this.startNanos = System.nanoTime();
	}

	/** Ends the measurement and hands it to the collector. */
	public void stop() {
		if (active) {
			PerfObjectCollector.record(name, (System.nanoTime() - startNanos) / 1000000L);
		}
	}

	/**
	 * Starts a new measurement with this object under another name.
	 * @param unitOfWork the name of the new unit of work
	 */
	public void restart(String unitOfWork) {
		if (active) {
			this.name = unitOfWork;
			this.startNanos = System.nanoTime();
		}
	}
}
