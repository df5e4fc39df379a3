package com.quatator.shutdown;

import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Releases the registered resources when the application shuts down, the last registered first.
 */
public final class ApplicationShutdownOfficer {

	private static final Logger logger = LoggingManager.getLogger(ApplicationShutdownOfficer.class.getPackage().getName());

	private static final ApplicationShutdownOfficer INSTANCE = new ApplicationShutdownOfficer();

	private final List<IResourceDestroyer> destroyers = new ArrayList<IResourceDestroyer>();

	private ApplicationShutdownOfficer() {
	}

	/** @return the shutdown officer */
	public static ApplicationShutdownOfficer getApplicationShutdownOfficer() {
		return INSTANCE;
	}

	/** @param destroyer a holder of resources to release at shutdown (registered once) */
	public synchronized void register(IResourceDestroyer destroyer) {
		if (!destroyers.contains(destroyer)) {
			destroyers.add(destroyer);
		}
	}

	/**
	 * Releases every registered resource, in reverse order of registration, and forgets them. A
	 * failure is logged and does not stop the others.
	 */
	public void shutdown() {
		List<IResourceDestroyer> toRelease;
		synchronized (this) {
			toRelease = new ArrayList<IResourceDestroyer>(destroyers);
			destroyers.clear();
		}
		for (int ix = toRelease.size() - 1; ix >= 0; ix--) {
			IResourceDestroyer destroyer = toRelease.get(ix);
			try {
				logger.config("Releasing " + destroyer.getClass().getName());
				destroyer.release();
			}
			catch (Exception ex) {
				ExceptionLogger.log(ex, ApplicationShutdownOfficer.class, "shutdown");
			}
		}
	}
}
