package com.quatator.pdf;

import com.quatator.pdf.resource.Form;
import com.quatator.shared.APException;

import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Interface to allow users to customize pdf data into pdf form.
 * @see  FDFFormProcessor
 *
 */
public interface IFormProcessor {

	/**
	 * Appends documents to doc, then closes and clears them.
	 */
	public void merge(PDDocument doc, List<PDDocument> documents) throws APException;

	/**
	 * Fills the form's template with formData and returns it.
	 */
	public PDDocument build(PDFContext esxContext, Form formArtifact, FormDataMap formData)
			throws APException;

	public void postBuildProcess(PDDocument pdfDocument, PDFContext esxContext, Form formArtifact, FormDataMap formData) throws APException;
	
	/**
	 * Extra schedule sheets created during build.
	 */
	public List<PDDocument> getOverflowDocuments();

}
