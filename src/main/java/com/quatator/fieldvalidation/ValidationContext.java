package com.quatator.fieldvalidation;

import com.quatator.data.DataManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.html.elements.ValidationElement;
import com.quatator.webshared.ControlData;
import com.quatator.webshared.HTMLDataContainer;

/**
 * <code>ValidationContext</code> class provides the necessary data needed as the subject of a validation.
 */
public class ValidationContext {

	private ValidationElement validationElement;
	private String value;
	private HTMLDataContainer htmlDataContainer;
	private APDataCollection apData;
	private DataManager dataManager;
	private ControlData controlData;
	
	/**
	 * This field is opaque to this class; it is carried but never read or set by create.
	 */
	private Object userDefined;
	
	/**
	 * @return Extension field that supports adding arbitrary meta data to the Validation context.
	 */
	public Object getUserDefined() {
		return userDefined;
	}

	/**
	 * @param userDefined Extension field that supports adding arbitrary meta data to the Validation context.
	 */
	public void setUserDefined(Object userDefined) {
		this.userDefined = userDefined;
	}

	/**
	 * @return the htmlDataContainer
	 */
	public HTMLDataContainer getHtmlDataContainer() {
		return htmlDataContainer;
	}

	/**
	 * @return the validationElement
	 */
	public ValidationElement getValidationElement() {
		return validationElement;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param htmlDataContainer the htmlDataContainer to set
	 */
	public void setHtmlDataContainer(HTMLDataContainer htmlDataContainer) {
		this.htmlDataContainer = htmlDataContainer;
	}

	/**
	 * @param validationElement the validationElement to set
	 */
	public void setValidationElement(ValidationElement validationElement) {
		this.validationElement = validationElement;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		// The stored value is trimmed, so whitespace-only input becomes "" and ValidationError
		// records the trimmed form.
		this.value = (value != null) ? value.trim() : null;
	}

	/**
	 * @return the apData
	 */
	public APDataCollection getApData() {
		return apData;
	}

	/**
	 * @param apData the apData to set
	 */
	public void setApData(APDataCollection apData) {
		this.apData = apData;
	}

	/**
	 * @return the dataManager
	 */
	public DataManager getDataManager() {
		return dataManager;
	}

	/**
	 * @param dataManager the dataManager to set
	 */
	public void setDataManager(DataManager dataManager) {
		this.dataManager = dataManager;
	}

	/**
	 * @return the controlData
	 */
	public ControlData getControlData() {
		return controlData;
	}

	/**
	 * @param controlData the controlData to set
	 */
	public void setControlData(ControlData controlData) {
		this.controlData = controlData;
	}

	/**
	 * A utility factory based method that will create and set all the property values of this instance.
	 * 
	 * @param htmlDataContainer - the html page data to set
	 * @param apData - the data collection to set
	 * @param dataManager - the data manager to set
	 * @param controlData - the control data to set
	 * @return a new ValidationContext
	 */
	public static ValidationContext create(HTMLDataContainer htmlDataContainer
			, APDataCollection apData
			, DataManager dataManager
			, ControlData controlData) {
		// create leaves validationElement, value and userDefined null; set the element before
		// passing this context to ValidationError, whose context constructor dereferences it.
		ValidationContext vc = new ValidationContext();
		vc.setApData(apData);
		vc.setControlData(controlData);
		vc.setDataManager(dataManager);
		vc.setHtmlDataContainer(htmlDataContainer);
		return vc;
	}

}
