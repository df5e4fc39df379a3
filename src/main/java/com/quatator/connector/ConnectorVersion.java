package com.quatator.connector;

/**
 * Connector version enumeration.
 */
public enum ConnectorVersion {
	/**
	 * Declaration order fixes ordinal(): v3 is 0 and v4 is 1.
	 */
	v3,
	v4
}
