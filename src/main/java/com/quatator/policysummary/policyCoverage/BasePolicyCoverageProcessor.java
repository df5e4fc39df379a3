package com.quatator.policysummary.policyCoverage;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.view.IView;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.optionutils.OptionsMap;
import com.quatator.pagebuilder.BasePageElement;
import com.quatator.pagebuilder.Page;
import com.quatator.shared.APException;
import com.quatator.utils.text.HtmlTransliterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This class is a base class for other Coverage specific Processors. It contains
 * Common methods used by the subclasses.
 */
public class BasePolicyCoverageProcessor {

	// declarations

	private Page policyCoveragePage;

	private List policyCoverages;

	private APDataCollection apData;

	/**
	 * These paths are relative to one Coverage node and are appended after the base path and a
	 * dot.
	 */
	final String LIMIT_PATH = "Limit.FormatInteger";

	/**
	 * Two limit paths joined by "/": the per-person value comes first and the per-accident value
	 * second, and getCoverageSplitValue keeps that order.
	 */
	final String SPLIT_PERSON_ACC_PATH = "Limit[LimitAppliesToCd='PerPerson'].FormatInteger/Limit[LimitAppliesToCd='PerAcc'].FormatInteger";

	final String SPLIT_DAY_MONTHLY_PATH = "Limit[LimitAppliesToCd='PerDay'].FormatInteger/Limit[LimitAppliesToCd='Monthly'].FormatInteger";

	final String DEDUCIBLE_PATH = "Deductible.FormatInteger";

	final String PREMIUM_PATH = "CurrentTermAmt.Amt";

    /**
     * Separates alternative code-list keys in the config entry at index 4, which are tried left to
     * right.
     */
    private static final String CODE_LIST_LOOKUP_DELIMITER = "&&";
    
    final String PERS_AUTOL_COVERAGE_BASEPATH = "PersAutoLineBusiness.Coverage";
    
    // Map containing data from the pages related to Coverage. Purpose is to retrieve label based on CoverageCd
    Map<String, String> pageElementLabelPathMap;

	/**
	 * Creates a processor working on the given data collection.
	 * 
	 * @param apData the data collection
	 */
	public BasePolicyCoverageProcessor(APDataCollection apData) {
		super();
		this.apData = apData;
	}


	// common business logic for processing Coverage data used by subclasses.
	public List processPolicyCoverage(Map<String, String[]> configMap, String state, APDataCollection apData) {
		List policyCoverageList = new ArrayList();

		//LOB Specific prefix for policy coverage nodes
		String baseCoveragePath = PERS_AUTOL_COVERAGE_BASEPATH;
				
		// Visits every Coverage under PersAutoLineBusiness; idArray locates that repeat so the
		// field reads below stay on the same node.
		Iterator<int[]> itr = apData.createIndexIterator(baseCoveragePath);
		int[] idArray = null;
		while (itr.hasNext()) {
			idArray = itr.next();
			if (idArray != null) {
				String covCd = apData.getFieldValue(baseCoveragePath + ".CoverageCd", idArray, "");
				// Coverage codes with no entry in configMap are skipped entirely.
				if (configMap.containsKey(covCd)) {
					//create and initialize policy coverage object
					BasePolicyCoverage cvg = new BasePolicyCoverage();
		
					String[] covInfoConf = configMap.get(covCd);
					// The last two config entries are not data paths and are never read here; the
					// code-list entry at index 4 must still exist, so a config reaching the split
					// lookup needs at least five entries.
					for (int i = 0; i < covInfoConf.length - 2; i++) {
						String cvgVal = "";
						StringBuilder sb = new StringBuilder();
						String cvgDataPath = covInfoConf[i];
						// Processing code handles more than one datapath for
						// listed values
						if (cvgDataPath.length() > 0) {
							// An entry containing "&&" first tries the per-person/per-accident
							// pair and falls back to the single limit when that pair yields
							// nothing.
							if (cvgDataPath.contains("&&")) {
								cvgVal = getCoverageSplitValue(apData, baseCoveragePath, idArray, covInfoConf, sb,
										SPLIT_PERSON_ACC_PATH);
								if (cvgVal == null || cvgVal.length() == 0)
									cvgVal = getCoverageDetailValue(apData, baseCoveragePath, idArray, covInfoConf,
											LIMIT_PATH);
							} else if (cvgDataPath.contains("/")) {
								cvgVal = getCoverageSplitValue(apData, baseCoveragePath, idArray, covInfoConf, sb,
										cvgDataPath);
							} else
								cvgVal = getCoverageDetailValue(apData, baseCoveragePath, idArray, covInfoConf,
										cvgDataPath);

							// skip coverage components with an empty value
							if (cvgVal != null && cvgVal.length() == 0)
								continue;
						}
					}
				}
			}
		}
		return policyCoverageList;
	}

	/**
	 * This method is used to populate the data for the Page's elements.
	 * 
	 * @throws APException
	 */
	private void populateCoveragePageData(Page policyCoveragesPage) throws APException {
		List<BaseElement> fields = policyCoveragesPage.getAllFields(true);
		for (int i = 0; i < fields.size(); i++) {
			BaseElement currentField = fields.get(i);
			if (!currentField.getType().equals("date")) {
				BasePageElement parentElement = currentField.getParentPageElement();
				// Only fields in these five sections become coverage rows; fields of any other
				// section are ignored.
				if (parentElement.getId().equals("TortSection")
						|| parentElement.getId().equals("PolicyLiabilityCoveragesSection")
						|| parentElement.getId().equals("PolicyFirstPartyBenefitCoveragesSection")
						|| parentElement.getId().equals("VehicleUMUIMCoveragesSection")
						|| parentElement.getId().equals("VehicleNoFaultCoveragesSection")) {
					this.populateFieldData(currentField);
				}
			}
		}
	}

	private void populateFieldData(BaseElement currentField) throws APException {
		String fieldId = currentField.getId();
		String fieldType = currentField.getType();
		String fieldVal = apData.getFieldValue(fieldId, "");
		String fieldLabel = currentField.getTitle();
		// Create a coverage object
		BasePolicyCoverage personalAutoPolicyCoverage = new BasePolicyCoverage();
		// A field with a view takes its value from the view, replacing the plain field read above.
		if (currentField.hasView()) {
			IView fieldView = currentField.getView();
			fieldVal = fieldView.read(apData, null, "", fieldId);
		}

		// An unchecked checkbox produces no coverage row.
		if (fieldType.equals("checkbox") && fieldVal.isEmpty()) {
			return;
		} else if (fieldType.equals("checkbox") && !fieldVal.isEmpty()) {
			// The UM/UIM reject flag shows "Rejected" for "1" and otherwise keeps its raw value;
			// every other checkbox shows "Included" for "YES" and blank for anything else.
			if (fieldId.equals("PersAutoLineBusiness.comHAN_RejectUMUIMInd")) {
				if (fieldVal.equals("1")) {
					fieldVal = "Rejected";
				}
			} else {
				if (fieldVal.equals("YES")) {
					fieldVal = "Included";
				} else
					fieldVal = "";
			}
		}
		if (fieldId.equals("PersAutoLineBusiness.QuestionAnswer[QuestionCd='comHAN_PATortCd'].Explanation")) {
			// The tort code is replaced by its label from the tort code list.
			fieldVal = OptionsMap.lookupDisplayValue(fieldVal, "xmlreader:persautoCodeListRef.xml:tort", "", null);
		}
		// Matches the stacking option of any coverage, whatever prefix comes before it.
		if (fieldId.endsWith("Option[OptionTypeCd='Stacking'].OptionCd")) {
			fieldVal = OptionsMap.lookupDisplayValue(fieldVal, "xmlreader:persautoCodeListRef.xml:StackingOption", "",
					null);
		}
	}

	/**
	 * This method gets the instance of Page.
	 * 
	 * @return An instance of Page.
	 */
	public Page getPolicyCoveragePage() {
		return policyCoveragePage;
	}

	/**
	 * This method sets the instance of Page.
	 * 
	 * @param policyCoveragePage
	 *            An instance of Page.
	 */
	public void setPolicyCoveragePage(Page policyCoveragePage) {
		this.policyCoveragePage = policyCoveragePage;
	}

	/**
	 * This method returns the coverage label corresponding to CoverageCd
	 * 
	 * @param idArray
	 * @param coverageCode
	 * @return the label, or an empty string if none is found
	 */
	public String getCoverageLabel(int[] idArray, String coverageCode) {

		String label = "";
		if (idArray != null) {
			String currentCoverageCode = apData.getFieldValue(PERS_AUTOL_COVERAGE_BASEPATH + ".CoverageCd", "");
			// extractCoveragePageLabels must have run with a non-empty list first, or this map is
			// null.
			Iterator keyItr = pageElementLabelPathMap.keySet().iterator();
			while (keyItr.hasNext()) {
				String key = (String) keyItr.next();
				// if coverage code in the input "coverageCode"is present in the
				// key, them label has to be returned
				if (key.contains("CoverageCd='" + coverageCode + "'")) {
					label = pageElementLabelPathMap.get(key);
					// Each label is handed out once; a second call for the same code finds the
					// next matching key or returns "". The break right after the removal keeps the
					// iterator from advancing over the changed map.
					pageElementLabelPathMap.remove(key);
					break;
				}
			}
		}

		return label;
	}

	/**
	 * This method builds a map of the page element labels for the
	 * Coverages' page, keyed by element id
	 * 
	 * @param coveragePageElements
	 */
	public void extractCoveragePageLabels(List<BaseElement> coveragePageElements) {
		if (coveragePageElements != null && !coveragePageElements.isEmpty()) {
			// A new map is built only for a non-empty list; a null or empty list leaves any
			// earlier map in place. If two elements share an id, the later label wins.
			pageElementLabelPathMap = new HashMap<String, String>();
			for (BaseElement be : coveragePageElements) {
				String label = be.getLabel();
				String id = be.getId();
				pageElementLabelPathMap.put(id, label);
			}
		}
	}

	/**
	 * Method used to get Coverage Split Value - one covage element with
	 * multiple Valuies
	 * 
	 * @param apData
	 * @param baseCoveragePath
	 * @param idArray
	 * @param covInfoConf
	 * @param sb
	 * @param cvgDataPath
	 * @return
	 */
	private String getCoverageSplitValue(APDataCollection apData, String baseCoveragePath, int[] idArray,
			String[] covInfoConf, StringBuilder sb, String cvgDataPath) {

		String[] splits = cvgDataPath.split("/");
		for (int cvgSplitIdx = 0; cvgSplitIdx < splits.length; cvgSplitIdx++) {
			String cvgSplitDataPath = splits[cvgSplitIdx];
			String cvgSplitVal = normalizeDisplayValue(apData.getFieldValue(
					baseCoveragePath + "." + cvgSplitDataPath, idArray, ""));

			// The slash goes only between parts, so an empty second value gives "100000/" and an
			// empty first value gives "/300000".
			if (cvgSplitIdx > 0)
				sb.append("/");
			sb.append(cvgSplitVal);
		}
		String cvgVal = sb.toString();

		// apply code list lookup (if configured)
		if (covInfoConf[4].length() > 0) {
			cvgVal = getListDisplayValue(covInfoConf, 4, cvgVal);
		} else {
			// filter out zero values
			if (cvgVal.replaceAll("/", "").replaceAll("0", "").trim().length() == 0)
				cvgVal = "";
		}

		return cvgVal;
	}

	/**
	 * Method used to get Coverage Detail Value
	 * 
	 * @param apData
	 * @param baseCoveragePath
	 * @param idArray
	 * @param covInfoConf
	 * @param cvgDataPath
	 * @return
	 */
	private String getCoverageDetailValue(APDataCollection apData, String baseCoveragePath, int[] idArray,
			String[] covInfoConf, String cvgDataPath) {

		String cvgVal = normalizeDisplayValue(apData.getFieldValue(baseCoveragePath + "." + cvgDataPath, idArray, ""));

		// Numeric values skip the code-list lookup. In commons-lang's isNumeric an empty string
		// counts as numeric, so it stays "".
		if (!StringUtils.isNumeric(cvgVal))
			cvgVal = getListDisplayValue(covInfoConf, 4, cvgVal);

		// filter out zero values
		if (cvgVal.replaceAll("0", "").trim().length() == 0)
			cvgVal = "";

		return cvgVal;
	}

	/**
	 * This function converts displayValue, an arbitrary string, into a
	 * normalized format suitable for display in html. If displayValue has not
	 * be assigned, the returned String is "".
	 * 
	 * @param displayValue
	 *            A string value which might contain disallowed characters for
	 *            HTML output
	 * @return Normalized string value.
	 */
	protected String normalizeDisplayValue(String displayValue) {
		if (BaseValidator.checkIsEmpty(displayValue)) {
			return "";
		}
		// Encoding happens before any code-list lookup, so lookups match against the encoded
		// value.
		return HtmlTransliterator.encode(displayValue);
	}

	public String getListDisplayValue(String keyString, String code) {
		Map<String, String> map = OptionsMap.getSingleMap(keyString);
		// Returns null when the code is not in the list.
		return map.get(code);
	}

	private String getListDisplayValue(String[] covInfoConf, int index, String cvgVal) {
		// For "listA&&listB", listA is tried first and the first non-empty match wins; when no
		// list matches, the result is "", so the raw code is never shown.
		String[] codeListPath = covInfoConf[index].split(CODE_LIST_LOOKUP_DELIMITER);
		for (String path : codeListPath) {
			String cvgCodeVal = getListDisplayValue(path, cvgVal);
			if (cvgCodeVal != null && cvgCodeVal.length() > 0) {
				cvgVal = cvgCodeVal;
				return cvgVal;
			}
		}
		cvgVal = "";
		return cvgVal;
	}

}
