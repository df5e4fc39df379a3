/*
 * Flattens a PolicyChangeSummarizer's page, aggregate and field change details for a transaction
 * into a list of SummaryData rows, one per field. Pages whose id is in pageExcluded are skipped,
 * and a null set excludes nothing. In current-values-only mode, fields with an empty current value
 * are dropped. Otherwise every field is kept, and a previous value is attached only when it
 * differs from the current one.
 */
package com.quatator.timeline;

import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.html.elements.BaseElement;
import com.quatator.pagebuilder.BasePageElement;
import com.quatator.policysummary.changemanagement.AggregateLevelChangeDetail;
import com.quatator.policysummary.changemanagement.FieldLevelChangeDetail;
import com.quatator.policysummary.changemanagement.PageLevelChangeDetail;
import com.quatator.policysummary.changemanagement.PolicyChangeSummarizer;
import com.quatator.trandef.Transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class PolicySummaryHelper {

	private PolicySummaryHelper(){

	}

	public static List<SummaryData> buildSummaryData(PolicyChangeSummarizer policySummary, Transaction tran, Set<String> pageExcluded){
		List<SummaryData> summaryData = new ArrayList<SummaryData>();
		boolean showCurrentValuesOnly = policySummary.shouldOnlyShowCurrentValues();
		// PolicySummary Page Level.
		PageLevelChangeDetail []pageLevelChangeDetails = policySummary.getPageLevelChangeDetails(tran);
		for (int pageLevelIx = 0; pageLevelIx < pageLevelChangeDetails.length; ++pageLevelIx){
			PageLevelChangeDetail  pageLevelChangeDetail = pageLevelChangeDetails[pageLevelIx];
			// Exclusion is matched on page id, while the row records the page title.
			if (null != pageExcluded && pageExcluded.contains(pageLevelChangeDetail.getPage().getId()))
				continue;
			// PolicySummary Aggregate Level.
			AggregateLevelChangeDetail []aggregateLevelChangeDetails = pageLevelChangeDetail.getAggregateLevelChangeDetails();
			String pageName = pageLevelChangeDetail.getPage().getTitle();
			for (int aggLevelIx = 0; aggLevelIx < aggregateLevelChangeDetails.length; ++aggLevelIx){
				AggregateLevelChangeDetail  aggregateLevelChangeDetail = aggregateLevelChangeDetails[aggLevelIx];
				// PolicySummary Field Level.
				if (aggregateLevelChangeDetail.getFieldLevelChangeDetails().length > 0){
					for (int fieldLevelIx = 0; fieldLevelIx < aggregateLevelChangeDetail.getFieldLevelChangeDetails().length; ++fieldLevelIx){
						FieldLevelChangeDetail fieldLevelChangeDetail = aggregateLevelChangeDetail.getFieldLevelChangeDetails()[fieldLevelIx];
						BaseElement baseElement = fieldLevelChangeDetail.getBaseElement();
						BasePageElement basePageElement = baseElement.getParentPageElement();
						String fieldValue = fieldLevelChangeDetail.getCurrentDisplayValue();
						SummaryData data = new SummaryData(pageName, baseElement.getLabel(), fieldValue);
						// The section name comes from the legend of the field's parent page
						// element.
						data.setSectionName(basePageElement.getLegend());
						if (!showCurrentValuesOnly) {
							String previousValue = fieldLevelChangeDetail.getOriginalDisplayValue();
							setPreviousValue(fieldValue, previousValue, data);
						} else if (BaseValidator.checkIsEmpty(fieldValue)) {
							continue;
						}
						summaryData.add(data);
					}
				}
			}
		}
		return summaryData;
	}

	private static void setPreviousValue(String currentValue, String previousValue, SummaryData data) {
		boolean iscurrentValueNull = BaseValidator.checkIsEmpty(currentValue);
		boolean isPreviousValueNull = BaseValidator.checkIsEmpty(previousValue);

		// Example: current "A" with previous "B" stores "B"; current "" with previous "B" stores
		// "B"; current "A" with previous "A" stores nothing; both empty stores nothing, and
		// previousValue stays null.
		if (iscurrentValueNull && isPreviousValueNull)	{ return; }
		else if (!iscurrentValueNull && currentValue.equals(previousValue)) { return; }
		else if (!isPreviousValueNull && previousValue.equals(currentValue)) { return; }
		else { data.setPreviousValue(previousValue); }
	}
}
