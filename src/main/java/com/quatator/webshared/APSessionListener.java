/*
 * Logs each HTTP session creation and destruction at FINEST level, together with a running count
 * of active sessions, the current stack trace, runtime statistics and, when available, the
 * parameters of the request in progress. Both listener callbacks share one counter and one helper
 * that gathers the extra detail. All of this work, including the counter update, is skipped unless
 * FINEST is loggable for the package logger.
 */
package com.quatator.webshared;

import com.quatator.logging.LoggingContext;
import com.quatator.logging.LoggingContextStore;
import com.quatator.logging.LoggingManager;
import com.quatator.logging.RequestPrinter;
import com.quatator.runtime.APRuntime;
import com.quatator.threading.StackElementParser;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class APSessionListener implements HttpSessionListener {

	/**
	 * Changes only inside the FINEST checks, so the count covers just the sessions created and
	 * destroyed while FINEST logging was enabled.
	 */
	private final AtomicInteger activeSessionsCounter = new AtomicInteger();

	private static void printMoreInfo(Logger logger) {
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		String stackTraceString = StackElementParser.parseCurrentStackTrace(stackTraceElements, 0);
		logger.finest(stackTraceString);
		APRuntime apRuntime = new APRuntime();
		apRuntime.refresh();
		logger.finest("Runtime stats during session operation: " + apRuntime.toString());
		// There may be no logging context or no request bound to the current thread, for example
		// when a session times out outside a request, so each is null-checked before the
		// parameters are printed.
		LoggingContext loggingContext = LoggingContextStore.getLoggingContext();
		if (loggingContext != null) {
			HttpServletRequest request = loggingContext.getRequest();
			if (request != null) {
				logger.finest(RequestPrinter.formatPrintableRequestParameters(request));
			}
		}
	}

	/**
	 * Notification that a session was created.
	 */
	@Override
	public void sessionCreated(HttpSessionEvent sessionEvent) {

		Logger logger = LoggingManager.getLogger(APSessionListener.class.getPackage().getName());
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Session created: " + sessionEvent.getSource().toString());
			logger.finest("Active sessions count: " + activeSessionsCounter.incrementAndGet());
			printMoreInfo(logger);
		}
	}

	/**
	 * Notification that the session is about to be destroyed
	 */
	@Override
	public void sessionDestroyed(HttpSessionEvent sessionEvent) {

		Logger logger = LoggingManager.getLogger(APSessionListener.class.getPackage().getName());
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Session destroyed: " + sessionEvent.getSource().toString());
			logger.finest("Active sessions count: " + activeSessionsCounter.decrementAndGet());
			printMoreInfo(logger);
		}
	}

}
