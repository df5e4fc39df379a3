package com.quatator.logging.syslog;

/**
 * The priority of a syslog message (RFC 5424): facility and severity, written as &lt;PRI&gt;
 * with PRI = facility * 8 + severity. Passed as log record parameter to mark a message for syslog.
 */
public final class SyslogPRI {

	private final int facility;
	private final int severity;

	/**
	 * @param facility the facility, 0 to 23 (1 = user-level messages)
	 * @param severity the severity, 0 (emergency) to 7 (debug)
	 */
	public SyslogPRI(int facility, int severity) {
		if (facility < 0 || facility > 23 || severity < 0 || severity > 7) {
			throw new IllegalArgumentException("Invalid syslog facility " + facility + " or severity " + severity);
		}
		this.facility = facility;
		this.severity = severity;
	}

	/** @return the PRI value */
	public int getPriority() {
		return facility * 8 + severity;
	}

	@Override
	public String toString() {
		return "<" + getPriority() + ">";
	}
}
