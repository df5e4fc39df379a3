package com.quatator.pdf;

import com.quatator.pdf.resource.Form;

/**
 * Interface to validate this form should be included based on some data
 * in ACORD XML
 *
 */
public interface IFormValidator {
	
	/**
	 * Returns true when this form should be included.
	 */
	public boolean validate(Form formArtifact, PDFContext context);
	

}
