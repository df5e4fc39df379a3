package com.quatator.webshared;

import com.quatator.domXML.APDataCollection;
import com.quatator.logging.LoggingManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * A Generator Utilities. A set of static method to implement extraction of
 * needed logic
 * 
 */
public class DynamicAggregateManager {

	/**
	 * APSession belongs to this package, so this is the same package logger the other classes here
	 * use.
	 */
	private static Logger logger = LoggingManager.getLogger(APSession.class.getPackage().getName());

	/**
	 * Generate the map <indicator, selection>.
	 * 
	 * @param apDataCollection
	 * @return a map with indicators and their selection status
	 */
	public static Map<String, String> generateSelectedIndicatorsMap(APDataCollection apDataCollection) {

		Map<String, String> indicatorsMap = new HashMap<>();

		Document doc = apDataCollection.getDocument();
		Element root = doc.getRootElement();

		// Requires an AP_CPPLobIndicators child under the root. getChild returns null when it is
		// absent, and the next line then throws NullPointerException.
		Element indicatorsElement = root.getChild("AP_CPPLobIndicators");
		List<Element> indicators = indicatorsElement.getChildren();
		for (Element indicator : indicators) {
			String name = indicator.getName();
			// Text is trimmed and inner whitespace is collapsed, so "  true " is stored as "true".
			String value = indicator.getTextNormalize();
			indicatorsMap.put(name, value);
		}

		logger.fine("Indicators == > " + indicatorsMap);

		return indicatorsMap;
	}

	/**
	 * @param htmlDataContainer
	 *            is the data information as it comes from pages
	 * @return a Map containing an entry for every page set indicator
	 */
	public static Map<String, String> generateSelectedIndicatorsMap(HTMLDataContainer htmlDataContainer) {

		Map<String, String> indicatorsMap = new HashMap<>();

		Iterator<Map.Entry<String, String[]>> it = htmlDataContainer.getValuesIterator();

		while (it.hasNext()) {
			Map.Entry<String, String[]> entry = it.next();
			String cppIndicatorFieldId = entry.getKey();
			// Matches the prefix anywhere in the key. determinePageSetName, however, assumes the
			// key starts with it.
			if (null != cppIndicatorFieldId && cppIndicatorFieldId.indexOf("AP_CPPLobIndicators.") > -1) {
				String indicatorValue = htmlDataContainer.getStringValue(cppIndicatorFieldId);
				indicatorsMap.put(determinePageSetName(cppIndicatorFieldId), indicatorValue);
			}
		}

		return indicatorsMap;
	}

	/**
	 * @param apDataCollection
	 * @param indicatorName
	 * @return the status of an indicator
	 */
	public static boolean isSelectionIndicatorTrue(APDataCollection apDataCollection, String indicatorName) {
		Map<String, String> selectedIndicators = generateSelectedIndicatorsMap(apDataCollection);

		if (!selectedIndicators.containsKey(indicatorName)) {
			logger.warning("Indicator Name  ==> " + indicatorName + " is not a valid indicator name");
			return false;
		}

		String value = selectedIndicators.get(indicatorName);

		// This comparison is case-sensitive ("True" gives false), unlike
		// generateChosenIndicatorsMap, which ignores case.
		if (value.equals("true")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the text between the first and second "_" after the prefix. For example,
	 * "AP_CPPLobIndicators.Lob_Property" gives tag ".Lob_Property", which splits into [".Lob",
	 * "Property"] and returns "Property". A tag with no "_" throws ArrayIndexOutOfBoundsException.
	 */
	private static String determinePageSetName(String cppIndicatorFieldId) {
		String tag = cppIndicatorFieldId.substring("AP_CPPLobIndicators".length());
		String patternString = "_";
		String[] fields = tag.split(patternString);
		return fields[1];
	}

	/**
	 * @param apDataCollection
	 * @return a map with the indicators whose value is true
	 */
	public static Map<String, String> generateChosenIndicatorsMap(APDataCollection apDataCollection) {

		Map<String, String> indicatorsMap = new HashMap<>();

		Document doc = apDataCollection.getDocument();
		Element root = doc.getRootElement();

		Element indicatorsElement = root.getChild("AP_CPPLobIndicators");
		List<Element> indicators = indicatorsElement.getChildren();
		for (Element indicator : indicators) {
			String name = indicator.getName();
			String value = indicator.getTextNormalize();
			if (value.compareToIgnoreCase("true") == 0) {
				indicatorsMap.put(name, value);
			}
		}

		logger.fine("Chosen Indicators == > " + indicatorsMap);

		return indicatorsMap;
	}

}
