package com.quatator.api.worklist.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The sort options a work list view offers.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class SortInfo {

	private List<SortOption> sortOptions = new ArrayList<SortOption>();

	/**
	 * @return the sort options, in the order they are offered
	 */
	@XmlElementWrapper(name = "sortOptions")
	@XmlElement(name = "sortOption")
	@JsonProperty("sortOptions")
	public List<SortOption> getSortOptions() {
		return sortOptions;
	}

	/**
	 * @param sortOptions the sort options, in the order they are offered
	 */
	public void setSortOptions(List<SortOption> sortOptions) {
		this.sortOptions = sortOptions;
	}
}
