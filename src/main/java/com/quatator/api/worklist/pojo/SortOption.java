package com.quatator.api.worklist.pojo;

import com.quatator.api.pojo.IKey;
import com.quatator.utils.EqualityChecker;
import com.quatator.utils.HashCodeCalculator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A SortOption instance provides metadata about a single item in a list of sort options that will be presented to the
 * user when attempting to organize their work lists (regardless of format).
 */
@XmlRootElement
@JsonIgnoreProperties( ignoreUnknown = true )
public final class SortOption implements IKey {

	/**
	 * Holds the id of the Field this option sorts on, and also serves as the key.
	 */
	private String relatedFieldId;
	private String title;
	/**
	 * By default an option sorts descending and is not preselected.
	 */
	private boolean ascending = false;
	private boolean selected = false;
	private boolean isSaveable;

	/**
	 * Constructor.
	 */
	public SortOption() {
	}

	/**
	 * Constructor.
	 *
	 * @param relatedFieldId
	 *            the related field id
	 * @param title
	 *            the title
	 */
	public SortOption(String relatedFieldId, String title) {

		this.relatedFieldId = relatedFieldId;
		this.title = title;

	}

	@Override
	public String toString() {
		return SortOption.class.getSimpleName()
				+" [ascending sort order=" + ascending
				+ ", relatedFieldId=" + relatedFieldId
				+ ", title=" + title
				+ ", isSaveable=" + isSaveable
				+ ", selected=" + selected
				+ "]";
	}
	/**
	 * @return true if sorting ascending, false otherwise.
	 */
	@XmlAttribute( name = "ascending" )
	@JsonProperty("ascending")
	public boolean getAscending() {
		return ascending;
	}

	/**
	 * Sets the ascending.
	 *
	 * @param ascending
	 *            the new ascending
	 */
	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}

	/**
	 * Method equals.
	 *
	 * @param other
	 *            the other
	 * @return true, if successful
	 */
	@Override
	public boolean equals(Object other) {

		// ascending and selected are left out. Two options that differ only in direction or
		// default selection are equal, and hashCode uses the same three fields.
		if (other instanceof SortOption) {
			SortOption sortOption = (SortOption) other;
			return EqualityChecker.areEqual(
					relatedFieldId, sortOption.relatedFieldId,
					title, sortOption.title,
					isSaveable, sortOption.isSaveable );
		} else {
			return false;
		}

	}

	/**
	 * Method hashCode.
	 *
	 * @return int
	 */
	@Override
	public int hashCode() {
		return HashCodeCalculator.calculate(
				this.relatedFieldId,
				this.title,
				this.isSaveable);
	}


	/**
	 * @return true if this sort option is selected by default, false otherwise.
	 */
	@XmlAttribute( name = "selected" )
	@JsonProperty( "selected" )
	public boolean getSelected() {
		return selected;
	}

	/**
	 * Sets the selected.
	 *
	 * @param selected
	 *            the new selected
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * @return a string which can be used as a key to this entity
	 */
	@Override
	public String getKey() {
		// This is the same value as getRelatedFieldId, which ties the option to a Field's key.
		return relatedFieldId;
	}

	/**
	 * @return the id of the Field instance that this sort option represents
	 */
	@XmlAttribute( name = "relatedFieldId" )
	@JsonProperty("relatedFieldId")
	public String getRelatedFieldId() {
		return relatedFieldId;
	}

	/**
	 * Sets the related field id.
	 *
	 * @param relatedFieldId
	 *            the new related field id
	 */
	public void setRelatedFieldId(String relatedFieldId) {
		this.relatedFieldId = relatedFieldId;
	}

	/**
	 * @return the title to display to the user (if this sort option is offered in the presentation layer).
	 */
	@XmlAttribute( name = "title" )
	@JsonProperty("title")
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the title.
	 *
	 * @param title
	 *            the new title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return true if this sort option can be saved as a user preference for later use, false otherwise.
	 */
	@XmlAttribute( name = "isSaveable" )
	@JsonProperty("isSaveable")
	public boolean isSaveable() {
		return isSaveable;
	}

	/**
	 * Sets the saveable setting.
	 *
	 * @param isSaveable
	 *            the new saveable setting
	 */
	public void setSaveable(boolean isSaveable) {
		this.isSaveable = isSaveable;
	}
}
