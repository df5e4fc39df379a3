package com.quatator.threading;

/**
 * Formats stack traces for logging.
 */
public final class StackElementParser {

	private StackElementParser() {
	}

	/**
	 * @param elements the stack, innermost frame first
	 * @param firstIndex the index of the first frame printed
	 * @return one line per frame, each starting with "\tat "
	 */
	public static String parseCurrentStackTrace(StackTraceElement[] elements, int firstIndex) {
		StringBuilder sb = new StringBuilder();
		for (int ix = Math.max(0, firstIndex); ix < elements.length; ix++) {
			sb.append("\tat ").append(elements[ix]).append(System.lineSeparator());
		}
		return sb.toString();
	}
}
