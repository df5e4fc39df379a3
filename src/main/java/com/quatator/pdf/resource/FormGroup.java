package com.quatator.pdf.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named package of forms of a line of business, printed together.
 */
public class FormGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String title;
	private final List<Form> forms = new ArrayList<Form>();

	/**
	 * @return the name the group is requested by
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name the group is requested by
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the title shown for the group
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title shown for the group
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the forms of the group, in the order they were added
	 */
	public List<Form> getForms() {
		return forms;
	}

	/**
	 * @param form a form to print with the group
	 */
	public void addForm(Form form) {
		forms.add(form);
	}
}
