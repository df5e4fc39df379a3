package com.quatator.utils;

import com.quatator.logging.LoggingManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Collects the timings of units of work ({@link PerfObject}) per transaction (a request, usually)
 * and logs them when the transaction ends. Enabled by the property {@value #ENABLED_PROPERTY};
 * the property {@value #UNITS_OF_WORK_PROPERTY} may restrict filtered units of work to the listed names.
 */
public final class PerfObjectCollector {

	/** Property that enables performance collection. */
	public static final String ENABLED_PROPERTY = "performance_monitoring_enabled";
	/** Property listing the active filtered units of work (all when empty). */
	public static final String UNITS_OF_WORK_PROPERTY = "performance_monitoring_units_of_work";

	private static final Logger logger = LoggingManager.getLogger(PerfObjectCollector.class.getPackage().getName());

	private static final PerfObject INACTIVE = new PerfObject("inactive", false);
	private static final AtomicLong TRAN_IDS = new AtomicLong();
	private static final ThreadLocal<Tran> CURRENT = new ThreadLocal<Tran>();

	private static final class Tran {
		private final long id;
		private final long start = System.currentTimeMillis();
		private final List<String> entries = new ArrayList<String>();

		Tran(long id) {
			this.id = id;
		}
	}

	private PerfObjectCollector() {
	}

	/** @return whether performance collection is enabled */
	public static boolean getIsEnabled() {
		return AppProperties.getAppProperties().getTrueFalseBooleanProperty(ENABLED_PROPERTY, false);
	}

	/**
	 * @param unitOfWork the name of a filtered unit of work
	 * @return whether it is measured: listed in {@value #UNITS_OF_WORK_PROPERTY}, or that list is empty
	 */
	public static boolean isActiveUnitOfWork(String unitOfWork) {
		List<String> units = AppProperties.getAppProperties().getPropertyAsTokens(UNITS_OF_WORK_PROPERTY);
		return units.isEmpty() || units.contains(unitOfWork);
	}

	/** @return the shared object that measures nothing */
	public static PerfObject getInactivePerfObject() {
		return INACTIVE;
	}

	/**
	 * @param unitOfWork the name of the unit of work
	 * @return a started measurement, or the inactive object when collection is disabled
	 */
	public static PerfObject startNew(String unitOfWork) {
		return getIsEnabled() ? new PerfObject(unitOfWork, true) : INACTIVE;
	}

	/**
	 * Begins a transaction on the current thread.
	 * @return the transaction id, to pass to {@link #endTran(long)}
	 */
	public static long beginTran() {
		long id = TRAN_IDS.incrementAndGet();
		CURRENT.set(new Tran(id));
		return id;
	}

	/**
	 * Ends the current thread's transaction of that id and logs its measurements.
	 * @param tranId the id returned by {@link #beginTran()}
	 */
	public static void endTran(long tranId) {
		Tran tran = CURRENT.get();
		if (tran == null || tran.id != tranId) {
			return;
		}
		CURRENT.remove();
		if (!tran.entries.isEmpty()) {
			StringBuilder sb = new StringBuilder("Performance of transaction #").append(tranId).append(" (")
					.append(System.currentTimeMillis() - tran.start).append(" ms):");
			for (String entry : tran.entries) {
				sb.append(AppProperties.LINE_BREAK).append('\t').append(entry);
			}
			logger.info(sb.toString());
		}
	}

	static void record(String unitOfWork, long elapsedMillis) {
		String entry = unitOfWork + ": " + elapsedMillis + " ms";
		Tran tran = CURRENT.get();
		if (tran != null) {
			tran.entries.add(entry);
		}
		else {
			logger.info("Performance: " + entry);
		}
	}
}
