package com.quatator.logging;

import com.quatator.threading.ApplicationContextStore;

/**
 * Holds the {@link LoggingContext} of the current thread.
 */
public final class LoggingContextStore extends ApplicationContextStore<LoggingContext> {

	private static final LoggingContextStore STORE = new LoggingContextStore();

	private LoggingContextStore() {
		super(LoggingContext.class.getName());
	}

	/** @return the current thread's logging context, or null */
	public static LoggingContext getLoggingContext() {
		return STORE.getItem();
	}

	/** @param loggingContext the current thread's logging context */
	public static void setLoggingContext(LoggingContext loggingContext) {
		STORE.setItem(loggingContext);
	}
}
