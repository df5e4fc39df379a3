/*
 * Decides whether a form applies: with no criteria it passes; otherwise each configured path must
 * hold its exact expected value in the ACORD data, and the transaction type must be listed when
 * types are given.
 */
package com.quatator.pdf;

import com.quatator.pdf.resource.Form;
import com.quatator.pdf.resource.FormCriteria;

import java.util.Map;

/**
 * Check it validates various criteria like tranction type and  fieldcriteria
 */
public class FormValidator implements IFormValidator {

	public boolean validate(Form formArtifact, PDFContext context) {
		
		
		FormCriteria criteria = formArtifact.getFormCriteria();
		if(criteria == null){
			return true;
		}
		for (Map.Entry<String, String> entry : criteria.getXpathValuePairs().entrySet()) {
			if(!entry.getValue().equals(context.getAcordData().getFieldValue(entry.getKey(), ""))){
				return false;
			}
		}
		// An empty type list accepts any transaction type.
		if(!criteria.getValidTransactionTypes().isEmpty()){
			return criteria.getValidTransactionTypes().contains(context.getTransaction().getType());
		}
		return true;
	}

}
