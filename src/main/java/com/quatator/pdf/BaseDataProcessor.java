package com.quatator.pdf;

import com.quatator.domXML.transform.IAPDataCollectionTransformer;
import com.quatator.domXML.transform.TargetFormat;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.BaseListElement;
import com.quatator.html.optionutils.OptionEntry;
import com.quatator.html.optionutils.OptionList;
import com.quatator.pdf.resource.CheckBoxGroup;
import com.quatator.pdf.resource.Form;
import com.quatator.pdf.resource.FormField;
import com.quatator.pdf.resource.FormSchedule;
import com.quatator.pdf.resource.OverflowSchedule;
import com.quatator.shared.APException;

/**
 * This abstract class supports extracting data values from a data store.
 * The concrete implementations of this class handles following tasks:
 * <ol>
 * <li>Support queries for data to populate container fields and their
 * containees</li>
 * <li>Support population of array containees</li>
 * <li>Support rendering in multiple formats</li>
 * </ol>
 *
 */
public abstract class BaseDataProcessor
{

	/**
	 * A container of data for all fields on this Acord form.
	 */
	private Form formArtifact;

	/**
	 * A container for information that qualifies to create a PDF document.
	 */
	protected PDFContext context;

	/**
	 * Constructs the processor and registers it with the given context.
	 * 
	 * @param context A definition of the data context.
	 * @param formArtifact A container of all of the data fields on the form.
	 */
	public BaseDataProcessor(PDFContext context, Form formArtifact)
	{
		this.context = context;
		this.formArtifact = formArtifact;
		// The context receives this processor while it is still being constructed, before any
		// subclass constructor body has run.
		this.context.setDataProcessor(this);
	}

	/**
	 * Iterates over all fields on the form and acquires their values.
	 * This list includes all static containees as well as containees within
	 * Repeats and ACORDRepeats.
	 * 
	 * @returns A container for all the transformed fields.
	 * @throws APException
	 */
	public FormDataMap process() throws APException
	{

		IAPDataCollectionTransformer transformer =
		        formArtifact.getTransformer();
		// This must stay ahead of every read below. The form's transformer, if any, is applied to
		// the ACORD data before any field, group or schedule value is taken; without one, the data
		// is read as it stands.
		if (transformer != null)
		{
			transformer.transform(context.getAcordData(),
			        TargetFormat.ACORDSimplified, null);
		}

		FormDataMap theMap = new FormDataMap();
		// Top-level fields and groups are read with null indices, that is, outside any repeat.
		for (FormField field : formArtifact.getFormFields())
		{
			theMap.addFieldData(field, getFieldValue(field, null));
		}
		for (final CheckBoxGroup group : formArtifact.getCheckBoxGroups())
		{
			theMap.addFieldData(group, getCheckBoxGroupValue(group, null));
		}

		for (FormSchedule schedule : formArtifact.getFormSchedules())
		{
			ScheduleDataMap dataMap = getScheduleFields(schedule);
			theMap.addScheduleDataMap(dataMap);
		}

		// The overflow schedules are the values of a map, so they are visited in that map's
		// iteration order.
		for (OverflowSchedule overlfow : formArtifact.getOverflowSchedules()
		        .values())
		{
			// Each overflow schedule gets its own map, and its fields and groups are also read
			// with null indices.
			OverflowDataMap overflowDataMap = new OverflowDataMap();
			overflowDataMap.setOverflowSchedule(overlfow);
			for (FormField field : overlfow.getFormFields())
			{
				overflowDataMap.addOverflowFieldDataMap(field,
				        getFieldValue(field, null));
			}
			for (CheckBoxGroup group : overlfow.getCheckBoxGroups())
			{
				overflowDataMap.addOverflowFieldDataMap(group,
				        getCheckBoxGroupValue(group, null));
			}
			theMap.addOverflowDataMap(overflowDataMap);
		}

		return theMap;
	}

	/**
	 * Collects the field values of the specified schedule.
	 * 
	 * @param schedule The schedule whose fields are read.
	 * @return The data of the schedule.
	 * @throws APException
	 */
	public abstract ScheduleDataMap getScheduleFields(
	        FormSchedule schedule) throws APException;

	/**
	 * Gets value of the specified field.
	 *
	 * @param field The field for which to get the data.
	 * @param qualifiedXpath The XML path from which to get the data.
	 * @param indices The position within the array from which to get
	 *        the data (for
	 *        array containees).
	 * @return The value of the field.
	 * @throws APException
	 */
	public abstract FieldValue getFieldValue(FormField field,
	        String qualifiedXpath, int[] indices) throws APException;

	/**
	 * Gets value of the specified field.
	 * This method does not require the qualifiedXpath because it uses
	 * information in the
	 * field copntainer.
	 *
	 * @param field The field for which to get the data.
	 * @param indices The position within the array from which to get
	 *        the data (for
	 *        array containees).
	 * @return The value of the field.
	 * @throws APException
	 */
	public abstract FieldValue getFieldValue(FormField field, int[] indices)
	        throws APException;

	/**
	 * Gets the value of the specified checkbox group.
	 *
	 * @param group The checkbox group for which the value is obtained.
	 * @param indices The position with the array from which to get
	 *        the data (for
	 *        array containees).
	 * @return The value of the checkbox group.
	 * @throws APException
	 */
	public abstract CheckBoxGroupValue getCheckBoxGroupValue(
	        CheckBoxGroup group, int[] indices) throws APException;

	/**
	 * Supports a one-off use case for applying a normalization to a data
	 * value. Normalization standardizes formatting and encoding of the data.
	 * This method normalizes data relative to the field.
	 *
	 * @param field The field for which the value normalization method is
	 *        invoked.
	 * @param value The field value that will be normalized.
	 * @return The normalized value.
	 * @throws APException
	 */
	public abstract String normalizeValue(FormField field, String value)
	        throws APException;

	/**
	 * Gets the report artifact that represents information needed to produce the
	 * report.
	 * 
	 * @return The formArtifact.
	 */
	public Form getFormArtifact()
	{
		return formArtifact;
	}

	/**
	 * Sets the report artifact that represents information needed to produce the
	 * report.
	 * 
	 * @param formArtifact The formArtifact to set.
	 */
	public void setFormArtifact(Form formArtifact)
	{
		this.formArtifact = formArtifact;
	}

	public PDFContext getPDFFormContext()
	{
		return context;
	}

	/**
	 * Gets a tdf element identified by the identifier.
	 * The tdfId is the fully qualified identity of the base element. It
	 * consists of the
	 * TdfElement name and optionally the transaction id.
	 * 
	 * @param uniqueId The value that represents the tdfId.
	 *        This value is normalized to the tdfElement Name.
	 * @return The TDF element specified by teh identifier.
	 */
	public BaseElement findBaseElement(String uniqueId)
	{
		return context.findBaseElement(uniqueId);
	}

	/**
	 * Normalizes a value against the given TDF element: list elements map it
	 * to the display text of the matching option, otherwise a format mask is
	 * applied if present.
	 * 
	 * @param tdfElement The TDF element, may be null.
	 * @param value The value to normalize.
	 * @return The normalized value.
	 */
	public String normalizeFieldValue(BaseElement tdfElement, String value)
	{

		String returnValue = value;

		// A null element, or one with neither options nor a format mask, leaves the value
		// unchanged.
		if (tdfElement != null)
		{
			// List elements take precedence and are never masked. The value becomes the display
			// text of the precisely matching option, and with no match the raw value is kept.
			if (tdfElement instanceof BaseListElement)
			{
				OptionList optionList =
				        ((BaseListElement) tdfElement).getOptionList();
				OptionEntry entry = optionList.findFirstPrecise(value);
				if (entry != null)
				{
					returnValue = entry.getDisplayText();
				}
			} else if (tdfElement.getFormatMaskElement() != null)
			{
				returnValue = tdfElement.getFormatMaskElement()
				        .getFormattedValue(value);
			}
		}

		return returnValue;
	}
}
