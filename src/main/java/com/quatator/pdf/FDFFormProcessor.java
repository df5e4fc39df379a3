package com.quatator.pdf;

import com.quatator.logging.LoggingManager;
import com.quatator.pdf.resource.CheckBox;
import com.quatator.pdf.resource.CheckBoxGroup;
import com.quatator.pdf.resource.Form;
import com.quatator.pdf.resource.FormField;
import com.quatator.pdf.resource.FormRepeat;
import com.quatator.pdf.resource.FormSchedule;
import com.quatator.pdf.resource.OverflowSchedule;
import com.quatator.pdf.resource.PDFFormResourceProvider;
import com.quatator.shared.APException;
import com.quatator.utils.FileStreamHelper;
import com.quatator.utils.text.CoreVariableSubstitutor;
import com.quatator.utils.text.StringUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextbox;
import org.apache.pdfbox.util.PDFMergerUtility;

/**
 * Process pdf form.
 */
public class FDFFormProcessor implements IFormProcessor {

	private static final Logger LOGGER = LoggingManager.getLogger(FDFFormProcessor.class
			.getName());

	/**
	 * Extra sheets loaded by createSchedule and the overflow methods are added here; this class
	 * removes only those of a build that fails. The list lives as long as the processor, so it keeps growing across
	 * build calls.
	 */
	protected List<PDDocument> overflowForms = new ArrayList<PDDocument>();

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.quatator.pdf.IFormProcessor#merge(org.apache.pdfbox.pdmodel.PDDocument
	 * , java.util.List)
	 */
	public void merge(PDDocument doc, List<PDDocument> documents)
			throws APException {
		// Does nothing when there is no target or nothing to append. documents must be non-null.
		if (doc == null || documents.isEmpty()) {
			return;
		}
		PDFMergerUtility merger = new PDFMergerUtility();
		try {

			// Every source is appended before the single mergeDocuments call.
			for (PDDocument document : documents) {
				merger.appendDocument(doc, document);
			}
			merger.mergeDocuments();

			// Sources are closed only after the merge, and the list is cleared so it never holds
			// closed documents. If an exception is thrown, the sources stay open and the list is
			// unchanged.
			for (PDDocument document : documents) {
				document.close();
			}
			documents.clear();
		} catch (COSVisitorException | IOException e) {
			throw new APException(e);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.quatator.pdf.IFormProcessor#build(com.quatator.pdf.PDFContext,
	 * com.quatator.pdf.resource.Form, com.quatator.pdf.FormDataMap)
	 */
	public PDDocument build(PDFContext conntext, Form formArtifact,
			FormDataMap formData) throws APException {
		PDDocument pdfDocument = com.quatator.pdf.resource.PDFFormResourceProvider
				.getPDFDocument(formArtifact.getFormResourceId());
		PDDocumentCatalog docCatalog = pdfDocument.getDocumentCatalog();
		PDAcroForm form = docCatalog.getAcroForm();

		int firstSheet = overflowForms.size();
		try {
		// Top-level fields go onto the template first. Schedules may then write into the same
		// document and add extra sheets to overflowForms.
		for (Map.Entry<FormField, FieldValue> entry : formData.getFieldDataMap()
				.entrySet()) {
			setFormFieldValue(entry.getKey(), entry.getValue(), form);
		}

		for (ScheduleDataMap scheduleDataMap : formData.getScheduleDataMap()) {
			createSchedule(pdfDocument, scheduleDataMap, formArtifact, formData);

		}
		} catch (APException e) {
			List<PDDocument> sheets = overflowForms.subList(firstSheet, overflowForms.size());
			for (PDDocument sheet : sheets) {
				FileStreamHelper.safeClose(sheet);
			}
			sheets.clear();
			FileStreamHelper.safeClose(pdfDocument);
			throw e;
		}

		return pdfDocument;
	}

	/**
	 * 
	 * @param pdfDocument
	 * @param scheduleDataMap
	 * @param formArtifact
	 * @param formData
	 * @throws APException
	 */
	protected void createSchedule(PDDocument pdfDocument,
			ScheduleDataMap scheduleDataMap, Form formArtifact,
			FormDataMap formData) throws APException {
		LOGGER.info("Creating pdf schedule:"
				+ scheduleDataMap.getFormSechedule().getName());
		PDAcroForm form = pdfDocument.getDocumentCatalog().getAcroForm();
		// Counts data groups. Only the first group is written into pdfDocument; each later group
		// gets its own copy of the repeat's schedule resource.
		int dataGroupCounter = 0;
		FormSchedule schedule = scheduleDataMap.getFormSechedule();
		FormRepeat repeat = schedule.getFormRepeat();
		OverflowSchedule overflow = formArtifact
				.getOverflowSchedule(schedule.getOverflowScheduleTarget());
		
		// Determine total page number
		int totalPage = 1;
		// Page 1 is the main form. Once its page fields are set, numbering continues at 2 for the
		// sheets that follow.
		int pageCount = 1;
		if (overflow != null) {
			totalPage = getTotalScheduleSheets(scheduleDataMap, formArtifact,
					overflow);
			setOverflowSheetPageCount(overflow, form, pageCount, totalPage);
			pageCount++;
		}
		for (ScheduleDataMap.DataMap dataMap : scheduleDataMap.getDataMap()) {
			/*
			 * Schedule has multiple set of repeats: Need to create new schedule
			 * for each extra repeat. First repeat will be the same file.
			 */
			if (dataGroupCounter > 0) {
				LOGGER.info("Create new schedule:  The repeat required resourceId:"
						+ repeat.getScheduleResourceId());
				PDDocument schedulePdfDoc = com.quatator.pdf.resource.PDFFormResourceProvider
						.getPDFDocument(repeat.getScheduleResourceId());
				overflowForms.add(schedulePdfDoc);
				form = schedulePdfDoc.getDocumentCatalog().getAcroForm();
				if (overflow != null) {
					setOverflowSheetPageCount(overflow, form, pageCount, totalPage);
				}
				pageCount++;
				
				
			}

			// put schedule non-repeat data
			for (Map.Entry<FormField, FieldValue> fieldEntry : dataMap
					.getFieldDataMap().entrySet()) {
				setFormFieldValue(fieldEntry.getKey(), fieldEntry.getValue(),
						form);
			}
			List<Map<FormField, FieldValue>> repeatData = dataMap
					.getScheduleRepeatFieldDataMap();
			int totalRepeats = repeatData.size();
			//Put repeating data to the schedule that has the repeat.
			printOverflowFields(form, repeatData, repeat.getSize(), totalRepeats);

			// Overflow sheets are built only when an overflow target is named and rows remain
			// after the schedule's own repeat slots.
			if (!StringUtilities.isEmpty(schedule.getOverflowScheduleTarget())
					&& !repeatData.isEmpty()) {
				// Process data > schedule repeat set
				/*
				 * If overflow has multiple sets, then process differently. 
				 */
				if (scheduleDataMap.getDataMap().size() > 1)
					pageCount = processScheduleSheetData(overflow, repeatData,
							formData, dataMap.getFieldDataMap(), pageCount,
							totalPage, totalRepeats);
				else
					processScheduleData(pdfDocument, overflow, repeatData,
							formData, totalPage - 1, totalRepeats);
			}

			// Counts groups already handled, so the first group stays on the original document.
			dataGroupCounter++;
		}
	}

	/**
	 * get total number of sheets needed to send this schedule
	 * 
	 * scheduleDataMap contains formData and according that it is decided how many
	 * sheets needed to  fill in the data.
	 *  
	 * @param scheduleDataMap
	 * @param formArtifact
	 * @param overflow
	 * @return
	 */
	protected int getTotalScheduleSheets(ScheduleDataMap scheduleDataMap,
			Form formArtifact, OverflowSchedule overflow) {
		// Each data group takes one sheet, plus ceil((rows - repeat size) / overflow size)
		// overflow sheets. Example: repeat size 4, overflow size 10, 27 rows gives 1 + ceil(23/10)
		// = 4. Overflow size must be positive.
		int count = 0;
		int size = scheduleDataMap.getFormSechedule().getFormRepeat().getSize();
		for (ScheduleDataMap.DataMap dataMap : scheduleDataMap.getDataMap()) {
			count++;
			int rows = dataMap.getScheduleRepeatFieldDataMap().size();
			if (rows > size) {
				double pages = ((double) (rows - size) / overflow.getSize());
				count = count + (int) Math.ceil(pages);
			}

		}
		return count;
	}

	/**
	 * Process overflow with sheet. It works where overflow has repeat.
	 * 
	 * @param overflow
	 * @param repeatData
	 * @param formData
	 * @param scheduleFieldData
	 * @return
	 * @throws APException
	 */
	protected int processScheduleSheetData(OverflowSchedule overflow,
			List<Map<FormField, FieldValue>> repeatData, FormDataMap formData,
			Map<FormField, FieldValue> scheduleFieldData, int sheetPageIndex,
			int totalPage, int totalRepeats) throws APException {
		// Returns the next unused page number, so the caller can continue numbering with the next
		// group.
		int pageCount = sheetPageIndex;
		// The loop ends only because printOverflowFields removes printed rows. An overflow size of
		// 0 would remove nothing and never stop.
		while (!repeatData.isEmpty() && overflow != null) {

			PDDocument schedulePdfDoc = com.quatator.pdf.resource.PDFFormResourceProvider
					.getPDFDocument(overflow.getScheduleResourceId());
			LOGGER.info("create additional overflow sheet:"
					+ overflow.getScheduleResourceId());
			overflowForms.add(schedulePdfDoc);
			PDAcroForm scheduleForm = schedulePdfDoc.getDocumentCatalog()
					.getAcroForm();
			// put overflow form schedule_data
			for (Map.Entry<FormField, FieldValue> fieldEntry : scheduleFieldData
					.entrySet()) {
				setFormFieldValue(fieldEntry.getKey(), fieldEntry.getValue(),
						scheduleForm);
			}
			setOverflowSheetPageCount(overflow, scheduleForm, pageCount,
					totalPage);
			pageCount++;

			// Repeat rows are printed before the overflow fields, which are the same on every
			// sheet.
			printOverflowFields(scheduleForm, repeatData, overflow.getSize(),
					totalRepeats);
			// put overflow pdf form data
			Map<FormField, FieldValue> formFieldValues = formData
					.getOverflowFieldDataMap(overflow.getName());
			if (formFieldValues != null) {
				for (Map.Entry<FormField, FieldValue> entry : formFieldValues
						.entrySet()) {
					setFormFieldValue(entry.getKey(), entry.getValue(),
							scheduleForm);
				}
			}

		}
		return pageCount;
	}

	/**
	 * Print as many fields as it can
	 * 
	 * If all the data exceeds row size, then 
	 * put only rowsize and for loop can exit immediately.
	 * 
	 * @param form
	 * @param repeatData
	 * @param numberOfRow
	 * @param totalRepeats
	 * @throws APException
	 */
	protected void printOverflowFields(PDAcroForm form,
			List<Map<FormField, FieldValue>> repeatData, int numberOfRow,
			int totalRepeats) throws APException {

		int count = 0; // row count. Once columns exceeds repeat size exit
						// immediately
		Iterator<Map<FormField, FieldValue>> it = repeatData.iterator();
		// 1-based position of the first remaining row in the whole repeat list. Example: 27 total
		// with 23 left gives 5.
		int overallIndex = totalRepeats - repeatData.size() + 1;
		// count is the row slot on this sheet (0-based), and it caps the rows at numberOfRow.
		while (it.hasNext() && count < numberOfRow) {
			Map<FormField, FieldValue> fieldData = it.next();
			for (Map.Entry<FormField, FieldValue> repeatEntry : fieldData
					.entrySet()) {

				setRepeatFormFieldValue(repeatEntry.getKey(),
						repeatEntry.getValue(), form, count, overallIndex,
						totalRepeats);
			}

			count++;
			overallIndex++;
			// Removes the row from the caller's list, so the list must support removal.
			it.remove();
		}
	}

	private void setOverflowSheetPageCount(OverflowSchedule overflow,
			PDAcroForm scheduleForm, int page, int totalPage)
			throws APException {

		try {
			// Both page labels are optional. An empty label, or a field the form lacks, is
			// skipped.
			if (!StringUtilities.isEmpty(overflow.getCurrentPageElabel())) {
				PDField field = scheduleForm.getField(overflow
						.getCurrentPageElabel());
				if (null != field) {
					field.setValue(Integer.toString(page));
				}
			}
			if (!StringUtilities.isEmpty(overflow.getTotalPageElabel())) {
				PDField field = scheduleForm.getField(overflow
						.getTotalPageElabel());
				if (null != field) {
					field.setValue(Integer.toString(totalPage));
				}
			}

		} catch (IOException e) {
			throw new APException(e);
		}
	}

	protected void processScheduleData(PDDocument pdfDocument,
			OverflowSchedule overflow,
			List<Map<FormField, FieldValue>> repeatData, FormDataMap formData,
			int totalPage, int totalRepeats) throws APException {
		// Overflow sheets from this method are numbered from 1. totalPage already excludes the
		// main page.
		int page = 1;
		// The indicator goes on the main document before any overflow sheet is created.
		if (!repeatData.isEmpty()) {
			markScheduleAttached(pdfDocument,
					overflow.getOverflowIndicatorELabel());
		}
		while (!repeatData.isEmpty() && overflow != null) {
			PDDocument schedulePdfDoc = com.quatator.pdf.resource.PDFFormResourceProvider
					.getPDFDocument(overflow.getScheduleResourceId());
			overflowForms.add(schedulePdfDoc);
			PDAcroForm scheduleForm = schedulePdfDoc.getDocumentCatalog()
					.getAcroForm();

			setOverflowSheetPageCount(overflow, scheduleForm, page, totalPage);
			page++;
			// put overflow repeat data
			printOverflowFields(scheduleForm, repeatData, overflow.getSize(),
					totalRepeats);
			// put overflow pdf form data
			Map<FormField, FieldValue> formFieldValues = formData
					.getOverflowFieldDataMap(overflow.getName());
			if (formFieldValues != null) {
				for (Map.Entry<FormField, FieldValue> entry : formFieldValues
						.entrySet()) {
					setFormFieldValue(entry.getKey(), entry.getValue(),
							scheduleForm);
				}
			}

		}
	}

	private void markScheduleAttached(PDDocument pdfDocument,
			String overflowIndicator) throws APException {
		// Sets the indicator field to "1" when both the label and the field are present.
		if (!StringUtilities.isEmpty(overflowIndicator) && pdfDocument != null) {
			PDDocumentCatalog docCatalog = pdfDocument.getDocumentCatalog();
			PDAcroForm form = docCatalog.getAcroForm();
			try {
				PDField field = form.getField(overflowIndicator);
				if (field != null) {
					field.setValue("1");
				}
			} catch (IOException e) {
				throw new APException(e);
			}
		}
	}
	/**
	 * Set the form fields from the Formfield using form conversions.
	 * Handle checkbox group differently also.
	 * 
	 * @param field
	 * @param value
	 * @param form
	 * @throws APException
	 */
	protected void setFormFieldValue(FormField field, FieldValue value,
			PDAcroForm form) throws APException {

		// A CheckBoxGroup field must arrive with a CheckBoxGroupValue, otherwise the cast fails.
		if (field instanceof CheckBoxGroup) {
			setCheckBoxGroup((CheckBoxGroup) field,
					(CheckBoxGroupValue) value, form);
		} else {
			/*
			 * Non check box field assign value
			 */
			if (value.hasValue()) {
				StringBuilder builder = new StringBuilder();
				builder.append(field.geteLabel());
				if (field.getFieldCounter().hasCounter()) {
					builder.append("_");
					builder.append(field.getFieldCounter(0));
				}
				setPDFFieldValue(builder.toString(), form,
						field.convert(value.getValue()));
			}
		}
	}

	/**
	 * Fill check box group. 
	 * 1) Loop through and
	 * draw checkbox for the value is with value. 
	 * 2) Take checkbox detail and set checkbox detail in the pdf. 
	 * 
	 * @param field
	 * @param value
	 * @param form
	 * @throws APException
	 */
	protected void setCheckBoxGroup(CheckBoxGroup field,
			CheckBoxGroupValue value, PDAcroForm form) throws APException {
		// When no box is selected, nothing is written. The chosen box is set to "1", and its
		// detail field takes the same counter suffix.
		CheckBox theBox = value.getCheckBox(field);

		if (theBox != null) {
			StringBuilder builder = new StringBuilder();
			builder.append(theBox.geteLabel());
			if (field.getFieldCounter().hasCounter()) {
				builder.append("_");
				builder.append(field.getFieldCounter(0));
			}
			setPDFFieldValue(builder.toString(), form, "1");
			// set detail
			FieldValue detailValue = value.getCheckBoxDetail(theBox);
			if (detailValue != null && detailValue.hasValue()) {
				StringBuilder detailBuilder = new StringBuilder();
				detailBuilder.append(theBox.getDetail().geteLabel());
				if (field.getFieldCounter().hasCounter()) {
					detailBuilder.append("_");
					detailBuilder.append(field.getFieldCounter(0));
				}
				setPDFFieldValue(detailBuilder.toString(), form,
						detailValue.getValue());
			}
		}
	}

	/**
	 * Set repeat check box group
	 * 
	 * @param row
	 *            current row
	 * @param field
	 * @param value
	 * @param form
	 * @throws APException
	 */
	protected void setRepeatCheckBoxGroup(CheckBoxGroup field,
			CheckBoxGroupValue value, PDAcroForm form, int row,
			int currentRepeatRow, int totalRepeatRow) throws APException {
		// Repeat rows always carry the suffix from the row counter, whether or not the field has a
		// counter.
		CheckBox theBox = value.getCheckBox(field);

		if (theBox != null) {
			StringBuilder builder = new StringBuilder();
			builder.append(theBox.geteLabel());
			builder.append("_");
			builder.append(field.getFieldCounter(row));
			setPDFFieldValue(builder.toString(), form, "1", currentRepeatRow,
					totalRepeatRow);
			if (theBox.getDetail() != null) {
				// set detail
				FieldValue detailValue = value.getCheckBoxDetail(theBox);
				if (detailValue != null && detailValue.hasValue()) {
					StringBuilder detailBuilder = new StringBuilder();
					detailBuilder.append(theBox.getDetail().geteLabel());
					detailBuilder.append("_");
					detailBuilder.append(field.getFieldCounter(row));
					setPDFFieldValue(detailBuilder.toString(), form,
							detailValue.getValue(), currentRepeatRow,
							totalRepeatRow);
				}
			}
		}
	}

	/**
	 * Fill the repeat values in the pdf form field.
	 * 
	 * @param field
	 * @param value
	 * @param form
	 * @param row
	 * @throws APException
	 */
	protected void setRepeatFormFieldValue(FormField field, FieldValue value,
			PDAcroForm form, int row, int currentRepeatRow, int totalRepeatRow)
			throws APException {
		// Empty values leave the PDF field untouched.
		if (!value.hasValue()) {
			return;
		}
		if (!field.isMultiValue()) {

			StringBuilder str = new StringBuilder(field.geteLabel()).append('_');
			String eLabel = str.append(field.getFieldCounter(row)).toString();

			if (field instanceof CheckBoxGroup) {
				setRepeatCheckBoxGroup((CheckBoxGroup) field,
						(CheckBoxGroupValue) value, form, row, currentRepeatRow,
						totalRepeatRow);
			} else {
				setPDFFieldValue(eLabel, form, field.convert(value.getValue()),
						currentRepeatRow, totalRepeatRow);
			}

		} else {
			// A multi-value field writes each value to its own PDF field, named with the counter
			// for (row, i).
			int count = value.getCount();
			for (int i = 0; i < count; i++) {
				StringBuilder str = new StringBuilder(field.geteLabel())
						.append('_');
				String eLabel = str.append(field.getFieldCounter(row, i))
						.toString();
				setPDFFieldValue(eLabel, form, field.convert(value.getValue(i)),
						currentRepeatRow, totalRepeatRow);
			}
		}
	}

	/**
	 * Method to fill the pdf field 
	 * 
	 * @param fieldName
	 * @param form
	 * @param fieldValue
	 * @throws APException
	 */
	protected void setPDFFieldValue(String fieldName, PDAcroForm form,
			String fieldValue) throws APException {
		// -1 is what itemIndex and totalItems become when the value is not part of a repeat.
		setPDFFieldValue(fieldName, form, fieldValue, -1, -1);
	}
	/**
	 * Method to fill the pdf fields.
	 * 	1) replace the variable with actual value itemIndex, totalItems
	 *	2) wrap the value if the field is multiline. That way text get wrapped around even
	 *	if field is is not auto wrapped.
	 *	3) set the value to the form field
     *
	 * @param fieldName
	 * @param form
	 * @param fieldValue
	 * @param currentRepeatIndex
	 * @param totalRepeatRow
	 * @throws APException
	 */
	protected void setPDFFieldValue(String fieldName, PDAcroForm form,
			String fieldValue, int currentRepeatIndex, int totalRepeatRow)
			throws APException {
		try {
			PDField formField = form.getField(fieldName);
			String adjustedValue = fieldValue;
			// Names missing from the form are ignored silently.
			if (formField != null) {
				CoreVariableSubstitutor substitutor = CoreVariableSubstitutor
						.getStandardVariableSubstitor();
				Map<String, String> variables = new HashMap<String, String>();
				// These let a field value embed its row position and the row total.
				variables.put("itemIndex",
						Integer.toString(currentRepeatIndex));
				variables.put("totalItems", Integer.toString(totalRepeatRow));
				adjustedValue = substitutor.applyVariableSubstitutions(
						adjustedValue, variables);

				// Only multiline text boxes are wrapped, and only after substitution, so the text
				// measured is the final text.
				if (formField instanceof PDTextbox
						&& ((PDTextbox) formField).isMultiline()) {
					adjustedValue = wrap(formField, adjustedValue);
				}

				formField.setValue(adjustedValue);
			}

		} catch (IOException e) {
			throw new APException(e);
		}
	}

	/**
	 * wrapping pdf textfield.  IF a field is multiline ( auto wrap is false) and
	 * if it has long value, wrap around using width and number of string widths.
	 * This is needed to support different format. 
	 * 
	 * @param field
	 * @param value
	 * @return
	 * @throws APException
	 */
	protected String wrap(PDField field, String value) throws APException {
		try {
			PDAnnotationWidget widget = field.getWidget();
			//Get DA (Default Appearance) string
			COSString daString = (COSString) widget.getDictionary().getItem(
					COSName.DA);
			// Without a DA entry, the font cannot be known, so the value is returned unwrapped.
			if (null == daString) {
				return value;
			}
			// Expects the font name and size as the first two DA tokens. Example: "/Helv 10 Tf 0
			// g" gives font Helv at size 10.
			String[] daTokens = daString.getString().split(" ");
			String fontName = daTokens[0].replace("/", "");
			Map<String, PDFont> fonts = field.getAcroForm().getDefaultResources()
					.getFonts();
			PDFont font = fonts.get(fontName);
			float fontSize = Float.parseFloat(daTokens[1]);

			float borderWidth = 0;
			if (widget.getBorderStyle() != null) {
				borderWidth = (widget.getBorderStyle()).getWidth();

			}
			// The border is subtracted on both sides. Example: width 200 with border 1 leaves 198.
			float maxWidth = (widget.getRectangle().getWidth() - 2 * borderWidth);
			
			

			/*
			 * split value into lines (existing newlines)
			 * and then find out how many new lines needs to put in between words
			 * based on width.
			 */
			String[] split = value.split("\n");
			// Each existing line is wrapped on its own. Every output line, including the last,
			// ends with "\n".
			StringBuilder buff = new StringBuilder();
			for (String val : split) {
				List<String> lines = parseText(font, val, maxWidth, fontSize);
				for (String line : lines) {
					buff.append(line);
					buff.append("\n");
				}
			}

			return buff.toString();

		} catch (IOException e) {
			throw new APException(e);
		}

	}

	protected List<String> parseText(PDFont font, String value, float maxWidth,
			float fontSize) throws IOException {

		List<String> lines = new ArrayList<String>();
		// Splits after each non-word character, keeping it. Example: "ab cd" gives ["ab ", "cd"].
		String[] split = value.split("(?<=\\W)"); // splits every new word
		int[] possibleWrapPoints = new int[split.length];
		// Cumulative end offsets of each piece. Example: [3, 5] for "ab cd".
		possibleWrapPoints[0] = split[0].length();
		for (int i = 1; i < split.length; i++) {
			possibleWrapPoints[i] = possibleWrapPoints[i - 1]
					+ split[i].length();
		}

		int start = 0;
		int end = 0;
		for (int i : possibleWrapPoints) {
			// Glyph widths are in 1/1000 text-space units, so they are scaled by the font size.
			float width = (font.getStringWidth(value.substring(start, i)) / 1000) * fontSize;
			// Greedy wrap: when the text up to i is too wide, break at the previous point. The
			// start < end check keeps a single word wider than maxWidth on its own line, rather
			// than producing an empty line.
			if (start < end && width > maxWidth) {
				lines.add(value.substring(start, end).trim());
				start = end;
			}
			end = i;
		}
		// The remainder is always added, so empty input yields one empty line.
		lines.add(value.substring(start).trim());
		return lines;
	}

	// post build operations
	public void postBuildProcess(PDDocument pdfDocument,
			PDFContext esxContext, Form formArtifact, FormDataMap formData)
			throws APException {
		// Only logs here.
		LOGGER.info("postBuildProcess pdf: " + formArtifact.getFormName());
	
	}

	public List<PDDocument> getOverflowDocuments() {
		// Returns the live list. Passing it to merge closes and clears these documents.
		return overflowForms;
	}

}
