package com.quatator.product.install;

import java.util.ArrayList;
import java.util.List;

/**
 * The record of one product installation: each step and problem in order.
 */
public class InstallAuditor {

	private final List<String> entries = new ArrayList<String>();
	private boolean failed;

	/** @param message a step that was done */
	public void info(String message) {
		entries.add("INFO: " + message);
	}

	/** @param message a problem; the installation counts as failed */
	public void error(String message) {
		entries.add("ERROR: " + message);
		failed = true;
	}

	/** @return true if a problem was recorded */
	public boolean hasErrors() {
		return failed;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Product installation ").append(failed ? "failed" : "succeeded").append(':');
		for (String entry : entries) {
			sb.append(System.lineSeparator()).append("  ").append(entry);
		}
		return sb.toString();
	}
}
