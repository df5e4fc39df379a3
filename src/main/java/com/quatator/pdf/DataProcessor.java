package com.quatator.pdf;

import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.IdIterator;
import com.quatator.domXML.view.IView;
import com.quatator.factory.GenericFactory;
import com.quatator.html.elements.BaseElement;
import com.quatator.logging.LoggingManager;
import com.quatator.pdf.resource.CheckBox;
import com.quatator.pdf.resource.CheckBoxDetail;
import com.quatator.pdf.resource.CheckBoxGroup;
import com.quatator.pdf.resource.FieldDataSource;
import com.quatator.pdf.resource.Form;
import com.quatator.pdf.resource.FormField;
import com.quatator.pdf.resource.FormRepeat;
import com.quatator.pdf.resource.FormSchedule;
import com.quatator.shared.APException;
import com.quatator.utils.text.CoreVariableSubstitutor;
import com.quatator.utils.text.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * This class supports extracting data values from a data store.
 * The class handles following tasks:
 * <ol>
 * <li>Support queries for data to populate container fields and their
 * containees</li>
 * <li>Support population of array containees</li>
 * <li>Support rendering in multiple formats</li>
 * </ol>
 */
public class DataProcessor extends BaseDataProcessor
{
	/**
	 * An instance of a log object with which entries can be written.
	 */
	private static final Logger LOGGER =
			LoggingManager.getLogger(DataProcessor.class.getName());

	/**
	 * Constructor for this class.
	 * 
	 * @param context A container for all of the meta form data.
	 * @param formArtifact A container for the field data repository for this
	 *        form.
	 */
	public DataProcessor(PDFContext context, Form formArtifact)
	{
		super(context, formArtifact);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.quatator.pdf.BaseDataProcessor#getScheduleFields(com
	 * .quatator.pdf.resource.FormSchedule)
	 */
	@Override
	public ScheduleDataMap getScheduleFields(FormSchedule schedule)
	        throws APException
	{
		ScheduleDataMap scheduleDataMap = new ScheduleDataMap();
		scheduleDataMap.setFormSechedule(schedule);

		FormRepeat repeat = schedule.getFormRepeat();

		// Without its own data source the schedule gets a single data map. Its fields and groups
		// are read with null indices, then one repeat row is added per instance of the repeat's
		// data source.
		if (StringUtilities.isEmpty(schedule.getDataSource()))
		{
			ScheduleDataMap.DataMap dataMap = new ScheduleDataMap.DataMap();
			scheduleDataMap.addataMap(dataMap);
			for (FormField field : schedule.getFormFields())
			{
				FieldValue value = getFieldValue(field, null);
				dataMap.addFieldData(field, value);
			}
			for (CheckBoxGroup group : schedule.getCheckBoxGroups())
			{
				dataMap.addFieldData(group, getCheckBoxGroupValue(group, null));
			}

			for (int[] idArray : context.getAcordData()
			        .createIndexTraversalBasis(repeat.getDataSource()))
			{
				createRepeatDataSet(dataMap, schedule.getFormRepeat(), idArray,
				        null);
			}

		} else
		{
			LOGGER.info(
			        "getScheduleFields: multiple repeats within the schedule:" +
			                schedule.getName());

			// The schedule has a data source
			// For each instance of the schedule path, create a new DataMap
			for (int[] idArray : context.getAcordData()
			        .createIndexTraversalBasis(schedule.getDataSource()))
			{
				ScheduleDataMap.DataMap dataMap =
				        new ScheduleDataMap.DataMap();
				scheduleDataMap.addataMap(dataMap);
				createScheduleDataSet(dataMap, schedule, idArray);
				// Every repeat instance is tried against every schedule instance, and
				// createRepeatDataSet drops those outside the current one. The work therefore
				// grows as schedule instances times repeat instances.
				for (int[] idRepeatArray : context.getAcordData()
				        .createIndexTraversalBasis(
				                schedule.getFormRepeat().getDataSource()))
				{
					createRepeatDataSet(dataMap, schedule.getFormRepeat(),
					        idRepeatArray, idArray);
				}
			}

		}

		return scheduleDataMap;
	}

	/**
	 * Adds one data row of the repeat to the data map, unless the indices
	 * are not within the parent levels.
	 * 
	 * @param dataMap The data map receiving the row.
	 * @param repeat The repeat whose fields are read.
	 * @param indices The indices of the repeat instance.
	 * @param parentIndices The indices of the parent instance, or null.
	 * @throws APException
	 */
	private void createRepeatDataSet(ScheduleDataMap.DataMap dataMap, FormRepeat repeat,
	        int[] indices, int[] parentIndices) throws APException
	{

		// The leading parentIndices.length entries of indices are compared with the parent
		// position by position. For example, parent {2,0} and repeat {2,0,5} give leading {2,0},
		// so the row is kept, while repeat {0,2,5} is dropped. indices must be at least as long
		// as parentIndices.
		if (parentIndices != null)
		{

			int[] theIndices = new int[parentIndices.length];
			System.arraycopy(indices, 0, theIndices, 0, parentIndices.length);

			// clear out those that are obviously not within the parent tree.
			if (!Arrays.equals(theIndices, parentIndices))
			{
				return;
			}
		}

		// This is a HashMap, so the row keeps no field order. Groups go in under their
		// CheckBoxGroup key alongside the fields.
		Map<FormField, FieldValue> dataRow = new HashMap();

		for (FormField field : repeat.getFormFields())
		{
			FieldValue value = getFieldValue(field, indices);
			dataRow.put(field, value);
		}
		for (CheckBoxGroup group : repeat.getCheckBoxGroups())
		{
			dataRow.put(group, getCheckBoxGroupValue(group, indices));
		}

		dataMap.addScheduleRepeatFieldDataMap(dataRow);

	}

	/**
	 * Adds the schedule's own field and check box group values to the data map.
	 * 
	 * @param dataMap The data map receiving the values.
	 * @param overflow The schedule whose fields are read.
	 * @param indices The indices of the schedule instance.
	 * @throws APException
	 */
	private void createScheduleDataSet(ScheduleDataMap.DataMap dataMap, FormSchedule overflow,
	        int[] indices) throws APException
	{
		for (FormField field : overflow.getFormFields())
		{
			FieldValue value = getFieldValue(field, indices);
			dataMap.addFieldData(field, value);
		}
		for (CheckBoxGroup group : overflow.getCheckBoxGroups())
		{
			dataMap.addFieldData(group, getCheckBoxGroupValue(group, indices));
		}
	}

	/**
	 * Adjusts the xpath based on the indexRef, commonly used by containers,
	 * The models value is substituted into the xpath and calculated index
	 * values are
	 * substituted into the new xpath.
	 * 
	 * @param xpath The xpath of the element.
	 * @param refXpath The "reference" relative XPath used to find the "index-Path
	 * @param indices The indices from the calling context.
	 * @return A calculated xpath, if using the referencePath value as the
	 *         indexReference path to locate the panel.
	 */
	private String adjustPath(String xpath, String refXpath, int[] indices)
	{
		// With no reference path the XPath is returned untouched.
		if (!StringUtilities.isEmpty(refXpath))
		{
			// This element is associated with a typically table instance.
			// Marry the data element with its associate the table instance data.
			ElementPathExpression dataSourceXPath =
			        new ElementPathExpression(refXpath);
			IdIterator idIterator = new IdIterator(dataSourceXPath,
			        context.getAcordData().getName());
			int[] indexArray = null;
			// Only the leading entries covering the reference path's repeating levels are used.
			// For example, with two levels, indices {3,1,4} read the reference at {3,1}. indices
			// must hold at least that many entries.
			if (indices != null)
			{
				int level = idIterator.numberOfRepeatingLevels();
				indexArray = new int[level];
				System.arraycopy(indices, 0, indexArray, 0, level);
			}

			// The value read at the reference path, empty if absent, replaces the indexRef
			// variable in the XPath.
			String refVal =
			        context.getAcordData().getFieldValue(refXpath, indexArray,
			                "");
			CoreVariableSubstitutor substitutor =
			        CoreVariableSubstitutor.getStandardVariableSubstitor();
			Map<String, String> variable = new HashMap<String, String>();
			variable.put("indexRef", refVal);
			return substitutor.applyVariableSubstitutions(xpath, variable);
		}
		return xpath;
	}

	/**
	 * Reads the raw value of a field, through the view of its TDF element if
	 * it has one, otherwise through the XPath.
	 * 
	 * @param field The field for which to get the data.
	 * @param qualifiedXpath The XML path from which to get the data.
	 * @param indices The position within the array from which to get the data
	 *        (for array containees).
	 * @return The raw value of the field.
	 * @throws APException if the value cannot be read.
	 */
	private String getValue(FormField field, String qualifiedXpath,
	        int[] indices) throws APException
	{
		APDataCollection dataSource = context.getAcordData();

		// If a view is associated with the element, use that in lieu of the
		// "xpath". A view can be a transaction independent determination of
		// value.
		BaseElement fieldElement = findBaseElement(
		        field.getTdfId(context.getTransaction().getId()));
		// A view on the TDF element takes precedence over the XPath. Its result is returned as
		// read, and normalization is left to the caller.
		if (fieldElement != null)
		{
			IView view = fieldElement.getView();
			if (view != null)
			{
				return view.read(dataSource, indices, "", fieldElement.getId());
			}
		}

		if (APDOMFactory.isValidElementPath(dataSource.getName(),
		        qualifiedXpath))
		{
			return dataSource.getFieldValue(qualifiedXpath, indices, "");
		}

		// This is reached when there is no view and the XPath is not a valid element path for this
		// data collection.
		throw new APException(String.format(
		        "Unable to read data value for form field: %s", field));
	}

	/**
	 * Gets the normalized value of the field read from the given XPath. If
	 * no XPath is given or the value is empty, the field's default value is
	 * used.
	 *
	 * @param field The field for which to get the data.
	 * @param qualifiedXpath The XML path from which to get the data.
	 * @param indices The position within the array from which to get the data
	 *        (for array containees.)
	 * @return The value for the field.
	 * @throws APException if the value cannot be read.
	 */
	@Override
	public FieldValue getFieldValue(FormField field, String qualifiedXpath,
	        int[] indices) throws APException
	{
		// ClassName on the field artifact provides a way for the caller
		// to override the getting of the value of the field.
		if (field.getClassName() != null)
		{
			// A custom getter replaces all of the reading below, including normalization and the
			// default value fallback.
			IFieldValueGetter getter = (IFieldValueGetter) GenericFactory
			        .create(field.getClassName());
			return getter.get(field, context, indices, field.getCustomParams());
		}

		FieldValue fieldValue = new FieldValue();

		// Some fields, specifically CHECKBOX and QUESTION field types, are sourced
		// from a checkbox group.
		// They perform normalization in normalizeValue() based on
		// their field type
		// In such instances, the field does not define an XPATH and its value
		// cannot be obtained
		// from getValue().
		if (StringUtilities.isEmpty(qualifiedXpath))
		{
			// The default here is neither normalized nor formatted.
			fieldValue.addValue(field.getDefaultValue());
			return fieldValue;
		}

		// Get value of the base element first.
		// If empty value is returned from base element, then fall back to
		// defaultValue if specified for FormField
		String value = getValue(field, qualifiedXpath, indices);

		// Normalize the field value
		value = normalizeValue(field, value);
		// Normalization runs before the default fallback, so the default is never normalized, and
		// a value normalized to empty also takes the default. For example, a checkbox with yes
		// value "Y" that reads "N" becomes "" and then the default.
		if (StringUtilities.isEmpty(value))
		{
			value = field.getDefaultValue();
		}

		fieldValue.addValue(value);

		return fieldValue;
	}

	/**
	 * Gets the value of the field from its data sources; non-empty values are
	 * joined by spaces, falling back to the default value.
	 * 
	 * @param field The field for which to get the data.
	 * @param indices - indices defining position in the data collection.
	 * @return The value of the field.
	 * @throws APException
	 */
	@Override
	public FieldValue getFieldValue(FormField field, int[] indices)
	        throws APException
	{
		// ClassName on the field artifact provides a way for the caller
		// to override the getting of the value of the field.
		if (field.getClassName() != null)
		{
			IFieldValueGetter getter = (IFieldValueGetter) GenericFactory
			        .create(field.getClassName());
			return getter.get(field, context, indices, field.getCustomParams());
		}

		FieldValue fieldValue = new FieldValue();
		if (field.getDataSources().isEmpty())
		{
			// Only in this branch is the default passed through the field's formatting.
			fieldValue.addValue(field.getFormattedValue(field.getDefaultValue()));
			return fieldValue;
		}

		List<FieldDataSource> fieldSources = getDataSources(field);
		StringBuilder builder = new StringBuilder();
		// Non-empty source values are joined with single spaces in sorted source order; for
		// example, "John", "" and "Smith" give "John Smith". The trim also strips outer whitespace
		// of the first and last values.
		for (FieldDataSource src : fieldSources)
		{
			String val = getValue(src, field, indices);
			if (!StringUtilities.isEmpty(val))
			{
				builder.append(" ");
				builder.append(val);
			}
		}

		String value = builder.toString().trim();
		if (StringUtilities.isEmpty(value))
		{
			value = field.getDefaultValue();
		}

		// When both the sources and the default are empty, the field value is returned with no
		// entry.
		if (!StringUtilities.isEmpty(value))
		{
			fieldValue.addValue(value);
		}

		return fieldValue;
	}

	/**
	 * Reads and formats the value of one data source of a field.
	 * 
	 * @param src The data source, either a TDF id or an XPath.
	 * @param field The field owning the data source.
	 * @param indices The indices in the data collection.
	 * @return The formatted value.
	 * @throws APException
	 */
	private String getValue(FieldDataSource src, FormField field, int[] indices)
	        throws APException
	{
		String qualifiedXpath = src.getSource();
		APDataCollection dataSource = context.getAcordData();
		BaseElement elm = null;

		String val = null;
		// A TDF id source is read using its element's id as the XPath. When the id resolves to no
		// element, the id string itself is tried as an XPath below.
		if (src.isTdfId())
		{
			elm = findBaseElement(qualifiedXpath);
			if (elm != null)
			{
				// This equates a TDF element identifier to its associate XPath value
				qualifiedXpath = elm.getId();

				// If a view is associated with the element, use that in lieu of the
				// "xpath". A view can be a transaction independent determination of
				// value.
				IView view = elm.getView();
				// A view wins over the XPath. Only a null from the view falls through to the XPath
				// read; an empty string does not.
				if (view != null)
				{
					val = view.read(dataSource, indices, "", elm.getId());
				}
			}
		}

		if (val == null)
		{
			// The index reference is applied only on the XPath route, never to view results.
			qualifiedXpath = adjustPath(qualifiedXpath, field.getIndexRef(),
			        indices);
			if (APDOMFactory.isValidElementPath(dataSource.getName(),
			        qualifiedXpath))
			{
				val = dataSource.getFieldValue(qualifiedXpath, indices, "");
				// For a negated field, an empty value at a valid path becomes "1". Values from a
				// view or an invalid path are not negated.
				if (field.isNegate() && StringUtilities.isEmpty(val))
				{
					val = "1";
				}
			}
		}

		// Only values of a resolved TDF element get option or mask normalization, while field
		// formatting is applied to every value, null included.
		if (elm != null)
		{
			val = normalizeFieldValue(elm, val);
		}

		val = field.getFormattedValue(val);

		return val;
	}

	/**
	 * Gets the data sources of the field that apply to the current
	 * transaction, sorted.
	 * 
	 * @param field The field whose data sources are selected.
	 * @return The sorted applicable data sources.
	 */
	private List<FieldDataSource> getDataSources(FormField field)
	{

		List<FieldDataSource> fieldSources = new ArrayList<FieldDataSource>();

		for (FieldDataSource src : field.getDataSources())
		{
			// TDF sources count only for the current transaction or for the "*" scope, while XPath
			// sources always count.
			if (src.isTdfId())
			{
				// only add if dataScope equals transaction ID or is *
				if ("*".equals(src.getTransactionId())
				        || src.getTransactionId()
				                .equals(context.getTransaction().getId()))
				{
					fieldSources.add(src);
				}
			} else
			{
				fieldSources.add(src);
			}
		}

		// The sources are sorted by FieldDataSource's natural order, which fixes the order in
		// which values are joined.
		Collections.sort(fieldSources);

		return fieldSources;
	}

	/**
	 * Applies a normalization to a data
	 * value. Normalization standardizes formatting and encoding of the data.
	 * This current implementation normalizes to the TDF Element so that labels
	 * and formats are
	 * consistent across Application UI and PDF form rendering.
	 * 
	 * @param field The field for which the value normalization method is
	 *        invoked.
	 * @param value The field value that will be normalized.
	 * @return The normalized value.
	 * @throws APException
	 */
	@Override
	public String normalizeValue(FormField field, String value)
	        throws APException
	{

		// Empty values, null included, come back unchanged, so the type mappings below never see
		// them.
		if (StringUtilities.isEmpty(value))
		{
			return value;
		}

		// Field type checks ignore case. Checkbox and question values are mapped and returned
		// without TDF normalization or field formatting.
		if ("checkbox".equalsIgnoreCase(field.getFieldType()))
		{
			return getCheckboxValue(field, value);
		}

		if ("question".equalsIgnoreCase(field.getFieldType()))
		{
			return getQuestionValue(field, value);

		}

		String returnValue = value;
		if (null != field.getTdfId(context.getTransaction().getId()))
		{
			BaseElement tdfElement = findBaseElement(
			        field.getTdfId(context.getTransaction().getId()));
			returnValue = normalizeFieldValue(tdfElement, value);
		}

		return field.getFormattedValue(returnValue);
	}

	private String getQuestionValue(FormField field, String value)
	{
		// Without a yes value, any value starting with "y" or "t" in either case counts as yes,
		// such as "Yes", "true" or "T", while "No" gives "N". With a yes value, the whole value
		// must match, ignoring case.
		if (StringUtilities.isEmpty(field.getYesValue()))
		{
			return value.toLowerCase().startsWith("y")
			        || value.toLowerCase().startsWith("t") ? "Y" : "N";
		} else
		{
			return value.equalsIgnoreCase(field.getYesValue()) ? "Y" : "N";
		}
	}

	/**
	 * Maps a value to the checkbox value "1" or "".
	 * 
	 * @param field The checkbox field.
	 * @param value The value to map.
	 * @return "1" if the checkbox is checked, otherwise "".
	 */
	private String getCheckboxValue(FormField field, String value)
	{
		String yesValue = field.getYesValue();
		// A blank yes value checks the box for any non-empty value. Otherwise the match is exact
		// and case-sensitive, unlike question fields.
		if (StringUtilities.isEmptyOnTrim(yesValue))
		{
			return StringUtilities.isEmpty(value) ? "" : "1";
		} else
		{
			return yesValue.equals(value) ? "1" : "";
		}
	}

	/**
	 * Gets the value of the specified checkbox group.
	 *
	 * @param group The checkbox group for which the value is obtained.
	 * @param indices The position with the array from which to get the data
	 *        (for array containees).
	 * @return The value of the checkbox group.
	 * @throws APException
	 */
	@Override
	public CheckBoxGroupValue getCheckBoxGroupValue(CheckBoxGroup group,
	        int[] indices) throws APException
	{
		APDataCollection dataSource = context.getAcordData();
		final CheckBoxGroupValue groupValue = new CheckBoxGroupValue();

		// populate the field value only when the group has a valid xpath value,
		// as the xpath attribute is optional.
		if (APDOMFactory.isValidElementPath(dataSource.getName(),
		        group.getXpath()))
		{

			String val = dataSource.getFieldValue(group.getXpath(), indices, "");
			// The group default is used only when the read value is empty.
			if (StringUtilities.isEmpty(val))
			{
				val = group.getDefaultValue();
			}

			if (!StringUtilities.isEmpty(val))
			{
				groupValue.addValue(val);
			}
		}

		// Details are read whether or not the group itself has a value.
		for (CheckBox checkBox : group.getCheckBoxes())
		{
			if (checkBox.getDetail() != null)
			{
				readCheckBoxDetail(checkBox, groupValue, indices);
			}
		}

		return groupValue;
	}

	/**
	 * Reads the detail value of a checkbox and stores it in the group value.
	 * 
	 * @param checkBox The checkbox whose detail is read.
	 * @param groupValue The group value receiving the detail.
	 * @param indices The indices in the data collection.
	 * @throws APException
	 */
	protected void readCheckBoxDetail(CheckBox checkBox,
	        CheckBoxGroupValue groupValue, int[] indices) throws APException
	{
		CheckBoxDetail detail = checkBox.getDetail();
		String xpath = detail.getXpath();
		BaseElement fieldElement = null;

		// Without an explicit detail XPath, the TDF element's id serves as the path.
		if (StringUtilities.isEmpty(xpath))
		{
			fieldElement = findBaseElement(
			        detail.getTdfId(context.getTransaction().getId()));
			if (fieldElement != null)
			{
				xpath = fieldElement.getId();
			}
		}

		APDataCollection dataSource = context.getAcordData();
		String val = null;
		if (!StringUtilities.isEmpty(xpath)
		        && APDOMFactory.isValidElementPath(dataSource.getName(), xpath))
		{
			val = dataSource.getFieldValue(xpath, indices, "");
		} else
		{
			// When no valid path results, the TDF element's view is tried instead. With no element
			// or no view the value stays null.
			fieldElement = findBaseElement(
			        detail.getTdfId(context.getTransaction().getId()));
			if (fieldElement != null)
			{
				// If a view is associated with the element, use that in lieu of the
				// "xpath". A view can be a transaction independent determination of
				// value.
				IView view = fieldElement.getView();
				if (view != null)
				{
					val =
					        view.read(dataSource, indices, "", fieldElement.getId());
				}
			}
		}

		// Normalization applies only when the TDF element was resolved, so a valid explicit XPath
		// bypasses it.
		if (fieldElement != null)
		{
			val = normalizeFieldValue(fieldElement, val);
		}

		// Empty details are not stored, so getCheckBoxDetail returns null for them.
		if (!StringUtilities.isEmpty(val))
		{
			FieldValue fieldValue = new FieldValue();
			fieldValue.addValue(val);
			groupValue.addCheckBoxMap(checkBox, fieldValue);
		}
	}

}
