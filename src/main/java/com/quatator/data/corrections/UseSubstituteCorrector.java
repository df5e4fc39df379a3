package com.quatator.data.corrections;

import com.quatator.data.containers.AggregateDataContainer;
import com.quatator.data.containers.PageDataContainer;
import com.quatator.data.containers.TransactionDataContainer;
import com.quatator.domXML.APDataCollection;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.CorrectionElement;
import com.quatator.pagebuilder.Page;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.trandef.validation.ValidationResult;
import com.quatator.utils.text.StringUtilities;

/**
 * The {@code UseSubstituteCorrector} will replace a data value with a value referenced by either the field id being
 * 	corrected, or another field specified by the parameter of the corrector instance. 
 * 
 * 	The source field can be specified by either an XML field path on the reference doc parameter,
 * 	or as a unique field key specified by {@code <pageId>/<fieldId>} referencing a field from outside the structure
 * 	of the current reference document.
 *
 */
public class UseSubstituteCorrector extends BaseCorrector
{
	// Singleton pattern
	private static final IDataValueCorrector SINGLETON = new UseSubstituteCorrector();
	
	/**
	 * @return the singleton instance.
	 */
	public static IDataValueCorrector getInstance()
	{
		// All callers share this one instance.
		return SINGLETON;
	}
	
	/**
	 * Hidden constructor.
	 */
	protected UseSubstituteCorrector()
	{
		super();
	}
	
	
	/**
	 * Returns true if the specified correction element has a unique cross-document field key
	 * 	as a reference document.
	 * 
	 * @param correctionElement The correction element.
	 * @return {@code true} if the reference doc parameter identifies a unique field in the transaction
	 */
	private static boolean hasFieldKey(CorrectionElement correctionElement)
	{
		String sourceFieldId = correctionElement.getCorrectionXMLElement().getTextTrim();
		// Any trimmed parameter text containing a "/" counts as a field key rather than an element
		// path. Empty or blank text never does.
		return !StringUtilities.isEmpty(sourceFieldId) && sourceFieldId.contains("/");
	}
	
	/**
	 * Returns the field key, if any, referenced in the reference doc parameter of the specified
	 * 	correction element.
	 * 
	 * @param correctionElement The correction element.
	 * @return The CompoundKey identifying a unique field in the transaction, or 
	 * 	{@code null} if it doesn't exist on the correction.
	 */
	private static CompoundKey getFieldKey(CorrectionElement correctionElement)
	{
		if (hasFieldKey(correctionElement))
		{
			String sourceFieldId = correctionElement.getCorrectionXMLElement().getTextTrim();
			// The key text is split on "/" into page id and field id, as in {@code
			// <pageId>/<fieldId>}.
			return new CompoundKey(sourceFieldId, "/");
		}
		
		return null;
	}
	
	/**
	 * Returns the element path either from the reference doc parameter if it is specified, or
	 * 	from the current field if not.
	 * 
	 * @param correctionElement The correction element.
	 * @param transactionDataContainer The transaction data container for cross-document correction sources. This can
	 * 	be {@code null} if correction source is of type {@code DataSource}.
	 * @param currentFieldElementPath The path of the field element being corrected.
	 * @return The source element path to pull the substitute value from. This will either be the {@code currentFieldElementPath}
	 * 	or the path referenced by the doc parameter on the correction configuration element. 
	 */
	private static String getSourceElementPath(
		CorrectionElement correctionElement,
		TransactionDataContainer transactionDataContainer,
		String currentFieldElementPath)
	{
		CompoundKey sourceFieldKey = getFieldKey(correctionElement);
		
		if (sourceFieldKey != null)
		{
			// When a field key is configured, transactionDataContainer must be non-null. The null
			// allowance in the javadoc only holds for path parameters.
			PageDataContainer pageDataContainer = transactionDataContainer.findPageDataContainer(
				sourceFieldKey.getPageId());
			if (pageDataContainer == null)
			{
				throw new IllegalArgumentException(
					"Invalid page id in referenced field compound key: '" + sourceFieldKey + "'");
			}
			Page page = pageDataContainer.getPage();
			BaseElement field = page.getBaseElement(sourceFieldKey.getFieldElementId());
			if (field == null)
			{
				throw new IllegalArgumentException(
					"Invalid field id in referenced field compound key: '" + sourceFieldKey + "'"); 
			}
			
			// The returned path is the referenced field's id, not the key text.
			return field.getId();
		}
		else
		{
			String elementPath = correctionElement.getCorrectionXMLElement().getTextTrim();
			// A blank parameter falls back to the path of the field being corrected, so the same
			// field is read from the other source.
			return StringUtilities.isEmpty(elementPath)
				? currentFieldElementPath : elementPath;
		}		
	}
	
	/**
	 * Safely retrieve the field value from the database data source.
	 * 
	 * @param sourceDataCollection The data collection to retrieve from.
	 * @param index The indices.
	 * @param elementPath The data field path.
	 * @return The correct value, or {@code null} if the field doesn't exist.
	 */
	private static String safeGetDataValue(
		APDataCollection sourceDataCollection,
		int[] index,
		String elementPath)
	{
		// Existence is checked first so that a field absent at these indices yields null, which
		// the caller treats as no substitute.
		APDataCollection.FieldId fieldId = APDataCollection.FieldId.acquire(elementPath);
		if (sourceDataCollection.exists(fieldId, index))
		{
			// Field exists in data source.
			//
			return sourceDataCollection.getFieldValue(fieldId, index, null);
		}
		
		return null;
	}

	/**
	 * This method will set the field value to a substitute for the same field id from another directions.
	 * There are three possible locations for a substitute value:
	 * 	<ol>
	 * 		<li>default value: Set the substitute to the default value of the field being corrected</li>
	 * 		<li>prototype data: Set to the default or starting data of a transaction (like a quote copy</li>
	 * 		<li>Cross-document substitution: Set to a value from any field in the transaction.</li>
	 *  </ol>
	 *     
	 * @param uniqueFieldId The id of the field to apply the correction to.
	 * @param acordDataId The the acord data id whose dependent field is to be corrected
	 * @param currentFieldValue The value of the field being corrected (the invalid value used to trigger the corrector).
	 * @param sourceDataContainer The data container for the page where new value will be placed as a result of the correction.
	 * @param correctionElement The element that contains the data values and configuration for the corrector.
	 * @param relatedValidationResult The validation result this corrector is handling
	 * @param sourceTransactionDataContainer The source transaction data container that we will be retrieving correction parameters from.
	 * @param prototypeTransactionDataContainer The prototype transaction data container substitute values may be pulled from.
	 * @param transactionCorrectionReport The report to save correction results.
	 * @return {@code true} if the corrector was able to correct the value.
	 */
	@Override
	public boolean correctDataValue(
		String uniqueFieldId,
		String acordDataId,
		String currentFieldValue,
		AggregateDataContainer sourceDataContainer,
		CorrectionElement correctionElement,
		ValidationResult relatedValidationResult,
		TransactionDataContainer sourceTransactionDataContainer,
		TransactionDataContainer prototypeTransactionDataContainer,
		TransactionCorrectionReport transactionCorrectionReport)
	{
		// 1 selects the field default, 2 the prototype transaction and 3 a cross-document field.
		// Any other value leaves newValue null, so the method returns false.
		int source = determineSource(correctionElement);
		String newValue = null;
		
		// Determine what the new value will be.
		// We can either pull it from the prototype data container, another field of the source transaction,
		// or the default value as specified in the field configuration.
		//
		if (source == SOURCE_SUBSTITUTE_PROTOTYPE_DOCUMENT
			&& prototypeTransactionDataContainer != null)
		{			
			// We'll pull the new value from the data source of the prototype transaction.
			//
			AggregateDataContainer prototypeAggregateDataContainer =
				prototypeTransactionDataContainer.findAggregateDataContainer(
					sourceDataContainer, 
					false);
			
			// When the prototype has no matching aggregate container, nothing is substituted.
			if (prototypeAggregateDataContainer != null)
			{
				// A field key is resolved against the prototype transaction here, so an unknown
				// page or field id throws IllegalArgumentException.
				String sourceElementPath = getSourceElementPath(
					correctionElement, prototypeTransactionDataContainer, acordDataId);
				
				newValue = prototypeAggregateDataContainer.getHTMLDataContainer().getStringValue(
					sourceElementPath, null);

				// An empty string counts as missing, just like null. The prototype data source is
				// then read at the source container's indices.
				if (StringUtilities.isEmpty(newValue))
				{
					// Nothing there, let's check the prototype data source.
					//
					newValue = safeGetDataValue(
						prototypeTransactionDataContainer.getDataSource(),
						sourceDataContainer.getSourceIdArray(),	sourceElementPath);
				}
			}
		}
		else if (source == SOURCE_SUBSTITUTE_SELF)
		{
			// This correction will substitute the value being corrected with a value from any field
			// throughout the entire source form.
			// First we'll pull the field path from the <ReferenceDoc> parameter (as we do)
			// with cross-doc correctors. 
			// Then we'll try and find the correct value in this order:
			// 		1. If the reference path is a unique field key, then we'll pull it from the
			//			parent AggregateDataContainer that hosts the referenced field.
			//          (Note: cross-page field correction currently only works if the data source is the transaction data source.
			//			When pulling values on a page data source, the PageDataContainer object 
			//			doesn't have a reference to its parent TransactionDataContainer. When we consolidate the two, then it should
			//			be fixed.)
			//		2. If we don't find it there, or if it is a field on the same page since that isn't
			//			returned with an aggregate lookup, we'll pull it from the <ReferenceDoc>'s 
			//			parameter value from the data source of the same page.
			//		3. If we can't find it still, then we'll pull the reference document parameter value from the
			//			same page as the field being corrected.
			//
			CompoundKey sourceFieldKey = getFieldKey(correctionElement);
			// An unknown page or field id in a field key throws IllegalArgumentException here,
			// before any lookup.
			String sourceElementPath = getSourceElementPath(
				correctionElement, sourceTransactionDataContainer, acordDataId);
			
			if (sourceFieldKey != null)
			{
				// Step #1: Unique field key.
				//
				AggregateDataContainer alternateAggregateDataContainer =
					sourceTransactionDataContainer.findAggregateDataContainer(sourceFieldKey);
				if (alternateAggregateDataContainer != null)
				{
					newValue = alternateAggregateDataContainer.getHTMLDataContainer().getStringValue(
						sourceElementPath, null);
				}
				
			}
				
			// This step also runs when no field key is configured, or when the key's container was
			// not found or held an empty value.
			if (StringUtilities.isEmpty(newValue))
			{
				// Steps 2 and 3: Same page as source.
				//
				newValue = safeGetDataValue(
					sourceTransactionDataContainer.getDataSource(),
					sourceDataContainer.getSourceIdArray(),
					sourceElementPath);
				
			}
		}
		else if (source == SOURCE_SUBSTITUTE_DEFAULT_VALUE)
		{
			Page page = sourceDataContainer.getPage();
			// The field being corrected must exist on its page. A null default value leaves the
			// field uncorrected.
			BaseElement be = page.getBaseElement(uniqueFieldId);
			newValue = be.getDefaultValue();
	 	}
		
		// Okay, make the correction.
		//
		if (newValue != null)
		{
			// Only null skips the correction, so an empty substitute is still written. The last
			// argument is true only for a non-empty value.
			CorrectiveActionAudit caa = sourceDataContainer.setFieldValue(uniqueFieldId, 
				newValue, 
				transactionCorrectionReport, 
				correctionElement, 
				this,
				relatedValidationResult,
				(!BaseValidator.checkIsEmpty(newValue)));

			// Success means the audit's applied flag is exactly 1.
			return caa.getCorrectiveActionAppliedFlag() == CorrectiveActionAudit.CORRECTIVE_ACTION_APPLIED;
		}
		
		return false;
	}

}
