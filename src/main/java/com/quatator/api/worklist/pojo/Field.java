package com.quatator.api.worklist.pojo;

import com.quatator.api.pojo.DataType;
import com.quatator.api.pojo.IKey;
import com.quatator.logging.LoggingManager;
import com.quatator.security.encryption.EncryptionHelper;
import com.quatator.security.encryption.IEncryptionAgent;
import com.quatator.utils.EqualityChecker;
import com.quatator.utils.HashCodeCalculator;
import com.quatator.workitem.impl.SensitiveFieldsStore;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A Field is essentially metadata that describes a single data element (a column of data in a tabular view or a
 * property on a slot in a card view).
 *
 */
@XmlRootElement
@JsonIgnoreProperties( ignoreUnknown = true )
public class Field implements Cloneable, Serializable, IKey {

	/**
	 * Fields start mutable. Once setImmutable(true) is called, every setter that calls
	 * verifyMutable throws, and clone is the only way to get an editable copy.
	 */
	private static final long serialVersionUID = 4389885917020194420L;
	private static final Logger LOGGER = LoggingManager
			.getLogger(Field.class.getPackage().getName());

	private DataType type;
	private String indexFieldName;
	private String indexSearchFieldName;
	private String styleClass;
	private String format;
	private boolean immutable;
	private String workItemPropertyName;
	private String name;
	private String title;
	private String id;
	private boolean isSearchable;
	private boolean isDisplayed;


	/**
	 * Constructor.
	 */
	public Field() {
	}

	/**
	 * Constructor.
	 *
	 * @param name
	 *            the field name
	 * @param title
	 *            the field title
	 */
	public Field(String name, String title) {
		// Only name and title are set here; type and the other strings stay null, the flags stay
		// false, and the instance is mutable.
		this.name = name;
		this.title = title;
	}

	/**
	 * @return the field data type
	 */
	@XmlAttribute(name = "type")
	@JsonProperty("type")
	public DataType getType() {
		return type;
	}

	/**
	 * Sets the field data type.
	 *
	 * @param type
	 */
	public void setType(DataType type) {
		verifyMutable();
		this.type = type;
	}

	/**
	 * @return the field name within the index table that this Field corresponds to.
	 */
	@JsonIgnore
	@XmlTransient
	public String getIndexFieldName() {
		return indexFieldName;
	}

	/**
	 * Sets the index field name.
	 *
	 * @param indexField
	 *            the new index field name
	 */
	public void setIndexFieldName(String indexField) {
		verifyMutable();
		this.indexFieldName = indexField;
	}

	/**
	 * @return the index field name that this Field corresponds to that will be searched when an end user searches on
	 *         this field.
	 */
	@JsonIgnore
	@XmlTransient
	public String getIndexSearchFieldName() {
		return indexSearchFieldName;
	}

	/**
	 * True if field data should be displayed to the end user, false otherwise.
	 *
	 * @return true if displayed
	 */
	@XmlAttribute(name = "isDisplayed")
	@JsonProperty("isDisplayed")
	public boolean isDisplayed() {
		// Unlike the guarded setters, setDisplayed does not check immutability, so it still
		// changes an immutable Field.
		return isDisplayed;
	}

	public void setDisplayed( boolean isDisplayed ) {
		this.isDisplayed = isDisplayed;
	}

	/**
	 * Sets the index search field name.
	 *
	 * @param indexSearchFieldName
	 *            the new index search field name
	 */
	public void setIndexSearchFieldName(String indexSearchFieldName) {
		// This setter does not call verifyMutable, so it works even after the Field is made
		// immutable.
		this.indexSearchFieldName = indexSearchFieldName;
	}

	@Override
	public String toString() {
		// getEncrypted asks the shared SensitiveFieldsStore on each call, so the encrypted flag
		// shown here follows that store's current state.
		return Field.class.getSimpleName()
				+ " [type=" + type
				+ ", id=" + id
				+ ", name=" + name
				+ ", title=" + title
				+ ", indexFieldName=" + indexFieldName
				+ ", indexSearchFieldName=" + indexSearchFieldName
				+ ", styleClass=" + styleClass
				+ ", format=" + format
				+ ", immutable=" + immutable
				+ ", encrypted=" + getEncrypted()
				+ ", isSearchable=" + isSearchable
				+ ", workItemPropertyName=" + workItemPropertyName
				+ ", isDisplayed=" + isDisplayed
				+ "]";
	}

	/**
	 * Method equals.
	 *
	 * @param other
	 *            the object to compare to.
	 * @return true, if successful
	 */
	@Override
	public boolean equals(Object other) {
		// styleClass, workItemPropertyName and immutable are not compared. Because immutable is
		// ignored, a clone still equals its source.
		if (other instanceof Field) {
			Field item = (Field) other;
			return EqualityChecker.areEqual(
					format, item.format,
					id, item.id,
					name, item.name,
					title, item.title,
					indexFieldName, item.indexFieldName,
					indexSearchFieldName, item.indexSearchFieldName,
					isSearchable, item.isSearchable,
					type, item.type,
					isDisplayed, item.isDisplayed );
		} else {
			return false;
		}
	}

	/**
	 * Method hashCode.
	 *
	 * @return the hashCode
	 */
	@Override
	public int hashCode() {
		return HashCodeCalculator.calculate(
				id,
				name,
				title,
				format,
				indexFieldName,
				indexSearchFieldName,
				type,
				isSearchable,
				isDisplayed );
	}

	/**
	 * @return an optional style class to be applied when the field is rendered on the front end
	 */
	@XmlAttribute(name = "styleClass")
	@JsonProperty("styleClass")
	public String getStyleClass() {
		return styleClass;
	}

	/**
	 * Sets the style class.
	 *
	 * @param styleClass
	 *            the new style class
	 */
	public void setStyleClass(String styleClass) {
		verifyMutable();
		this.styleClass = styleClass;
	}

	/**
	 * @return an optional format string to be applied when the field is rendered on the front end (value semantics are
	 *         Implementation specific)
	 */
	@XmlAttribute(name = "format")
	@JsonProperty("format")
	public String getFormat() {
		return format;
	}

	/**
	 * Sets the format.
	 *
	 * @param format
	 *            the new format
	 */
	public void setFormat(String format) {
		verifyMutable();
		this.format = format;
	}


	/**
	 * Note that this Clone sets the new instance's Immutable field to FALSE (allowing setters to be called).
	 *
	 * @see java.lang.Object#clone()
	 * @return A copy of an instance of Field with all attributes copied.
	 */
	@Override
	@JsonIgnore
	public Object clone() throws CloneNotSupportedException {
		// This is a shallow field-by-field copy. Only the immutable flag is reset, so the copy can
		// be edited while the source stays locked.
		Field copy = (Field) super.clone();
		copy.immutable = false;
		return copy;
	}

	@JsonIgnore
	@XmlTransient
	public boolean getImmutable() {
		return immutable;
	}

	/**
	 * The check comes first, so an immutable Field cannot be made mutable again, and
	 * setImmutable(true) on a locked instance throws rather than doing nothing.
	 */
	public void setImmutable(boolean immutable) {
		verifyMutable();
		this.immutable = immutable;
	}

	/**
	 * Throws UnsupportedOperationException when the Field is locked; the state is left unchanged.
	 */
	private void verifyMutable() {
		if (immutable) {
			throw new UnsupportedOperationException(IMMUTABLE_EXCEPTION_MSG);
		}
	}

	@JsonIgnore
	@XmlTransient
	public String getName() {
		return name;
	}

	public void setName(String name) {
		verifyMutable();
		this.name = name;
	}

	/**
	 * @return the field title
	 */
	@XmlAttribute(name = "title")
	@JsonProperty("title")
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the field title.
	 *
	 * @param title
	 *            the new title
	 */
	public void setTitle(String title) {
		verifyMutable();
		this.title = title;
	}

	private static final String IMMUTABLE_EXCEPTION_MSG = "Attempting to alter the state on an immutable Field instance.";

	/**
	 * @return TRUE if the data underlying this field should be encrypted when stored within an Index Table, FALSE
	 *         otherwise.
	 */
	@JsonIgnore
	@XmlTransient
	public boolean getEncrypted() {
		// No encrypted flag is stored on the Field. It is worked out each time from
		// workItemPropertyName against SensitiveFieldsStore.
		return SensitiveFieldsStore.get().isSensitive(this.workItemPropertyName);
	}

	/**
	 * @return the name of the property in the underlying workItem that this data element is derived from
	 */
	@JsonIgnore
	@XmlTransient
	public String getWorkItemPropertyName() {
		return workItemPropertyName;
	}

	public void setWorkItemPropertyName(String workItemPropertyName) {
		verifyMutable();
		this.workItemPropertyName = workItemPropertyName;
	}

	/**
	 * Ensures that the value of any field containing sensitive data is passed through the {@link EncryptionHelper} for
	 * decryption.
	 *
	 * @param value
	 *            field value returned from the work items table data layer.
	 * @return decrypted version of 'value'.
	 */
	public static String decryptValue(String value) {

		// HEX encoding must match encryptValue, or stored values will not round-trip.
		try {
			return EncryptionHelper.get().decrypt(value, IEncryptionAgent.EncodingType.HEX);

		} catch (IllegalStateException isException) {

			// A value that fails with IllegalStateException is logged at SEVERE and handed back
			// unchanged, so plain values pass through. Other exceptions still propagate.
			LOGGER.log( Level.SEVERE, String.format(
					"Expecting value for work item property to be encrypted but was not. Returning incoming value. Exception text: '%s'",
					isException.getMessage()), isException );
			return value;

		}

	}

	/**
	 * Ensures that the value of any field containing sensitive data is passed through the {@link EncryptionHelper} for
	 * encryption.
	 *
	 * @param value
	 *            field value to be saved to the work items table data layer.
	 * @return encrypted version of 'value'.
	 */
	public static String encryptValue(String value) {
		// Uses HEX encoding, the same as decryptValue reads.
		return EncryptionHelper.get().encrypt(value, IEncryptionAgent.EncodingType.HEX);
	}

	/**
	 * @return a unique ID associated with this Field (at the point of declaration)
	 */
	@XmlAttribute( name = "id" )
	@JsonProperty("id")
	public String getId() {
		return id;
	}

	/**
	 * setId is not guarded by verifyMutable, so the id can change on an immutable Field.
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The key is the id, so it is null until an id is set.
	 */
	@Override
	public String getKey() {
		return id;
	}

	/**
	 * @return true if this field is searchable in the associated Index Table or false otherwise
	 */
	public boolean isSearchable() {
		return isSearchable;
	}

	/**
	 * Sets the field searchable setting.
	 *
	 * @param isSearchable
	 *            the new field searchable setting
	 */
	@JsonIgnore
	@XmlTransient
	public void setSearchable(boolean isSearchable) {
		verifyMutable();
		this.isSearchable = isSearchable;
	}
}
