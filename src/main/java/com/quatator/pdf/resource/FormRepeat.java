package com.quatator.pdf.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The repeating rows of a schedule: how many rows one schedule sheet holds, the collection the
 * rows are read from, the fields of a row and the sheet used for further rows.
 */
public class FormRepeat implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int size;
	private String name;
	private String dataSource;
	private String scheduleResourceId;
	private final List<FormField> formFields = new ArrayList<FormField>();
	private final List<CheckBoxGroup> checkBoxGroups = new ArrayList<CheckBoxGroup>();

	/**
	 * @param size the number of rows one schedule sheet holds
	 */
	public FormRepeat(int size) {
		this.size = size;
	}

	/**
	 * @return the number of rows one schedule sheet holds
	 */
	public int getSize() {
		return size;
	}

	/**
	 * @return the name of the repeat
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name of the repeat
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the path of the data collection entries that make the rows
	 */
	public String getDataSource() {
		return dataSource;
	}

	/**
	 * @param dataSource the path of the data collection entries that make the rows
	 */
	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * @return the resource id of the PDF sheet added for rows beyond the first sheet
	 */
	public String getScheduleResourceId() {
		return scheduleResourceId;
	}

	/**
	 * @param scheduleResourceId the resource id of the PDF sheet added for further rows
	 */
	public void setScheduleResourceId(String scheduleResourceId) {
		this.scheduleResourceId = scheduleResourceId;
	}

	/**
	 * @return the fields of a row, in order
	 */
	public List<FormField> getFormFields() {
		return formFields;
	}

	/**
	 * @param field a field of a row
	 */
	public void addFormField(FormField field) {
		formFields.add(field);
	}

	/**
	 * @return the check box groups of a row, in order
	 */
	public List<CheckBoxGroup> getCheckBoxGroups() {
		return checkBoxGroups;
	}

	/**
	 * @param checkBoxGroup a check box group of a row
	 */
	public void addCheckBoxGroup(CheckBoxGroup checkBoxGroup) {
		checkBoxGroups.add(checkBoxGroup);
	}
}
