package com.quatator.constants;

import com.quatator.utils.AppProperties;

/**
 * TurnstileConstantsProvider class provides static methods for Turnstile properties
 *
 */
public final class TurnstileConstantsProvider {
	/**
	 * Returned as this same array instance, so a change made by one caller is seen by all later
	 * callers.
	 */
	private static final String[] SNIPPET_DATA_ATTRIBUTES = {"combinedImageCoordinates", "coordinates", "fileName", "name", "pageNum", "score", "type", "value"};

	private TurnstileConstantsProvider() {}

	/**
	 * Returns whether Turnstile features are enabled
	 *
	 * @return boolean - whether Turnstile features are enabled
	 */
	public static boolean isTurnstileEnabled() {
		return AppProperties.getAppProperties().getTrueFalseBooleanProperty("enable_turnstile_upload", false);
	}

	/**
	 * Returns the threshold level at which the document text/fields are highlighted as low confidence
	 *
	 * @return int - the threshold level at which the document text/fields are highlighted as low confidence
	 */
	public static int getLowConfidenceThresholdLevel() {
		// Defaults to 0 when turnstile_upload_low_confidence_level is not set.
		return AppProperties.getAppProperties().getIntProperty("turnstile_upload_low_confidence_level", 0);
	}

	/**
	 * the default zoom ratio for snippet images
	 *
	 * @return double - default zoom ratio for snippet images
	 */
	public static double getSnippetsPDFZoomRatio() {
		// Read as a string and parsed, so a non-numeric setting makes this throw
		// NumberFormatException; the default is 1.5.
		String zoom = AppProperties.getAppProperties().getStringProperty("snippets_zoom_ratio", "1.5");
		return Double.parseDouble(zoom);
	}

	/**
	 * Returns whether the PDF window starts open when the page loads
	 *
	 * @return boolean - whether the PDF window starts open when the page loads
	 */
	public static boolean isPDFWindowOpenOnPageLoad() {
		// Unlike the upload flag, this one defaults to true.
		return AppProperties.getAppProperties().getTrueFalseBooleanProperty("pdf_spotlight_starts_open", true);
	}

	/**
	 * Returns the list of snippet attribute names
	 *
	 * @return String[] - list of snippet attribute names
	 */
	public static String[] getSnippetsAttributeList() {
		return SNIPPET_DATA_ATTRIBUTES;
	}

}
