package com.quatator.pdf;

import com.quatator.pdf.resource.FormField;
import com.quatator.shared.APException;

import java.util.Map;

/**
 * Interface to get field data for  a form.
 */
public interface IFieldValueGetter {

	/**
	 * 
	 * @param field
	 * @param context
	 * @param indexes
	 * @param lineOfBusinessSelectionMap
	 * @return
	 * @throws APException
	 */
	public FieldValue get(FormField field, PDFContext context, int[] indexes, Map<String, String> lineOfBusinessSelectionMap) throws APException ;
}
