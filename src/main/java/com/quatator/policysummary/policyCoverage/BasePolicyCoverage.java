package com.quatator.policysummary.policyCoverage;

/**
 * Holds the display data of a single policy coverage.
 */
public class BasePolicyCoverage {

	// Declarations
	private String limit;
	private String deductible;
	private String label;
	private String premium;
	/**
	 * Plain int, so a coverage built with the no-argument constructor sorts with 0 until
	 * setSortOrder is called.
	 */
	private int sortOrder;

	/**
	 * This is the default constructor for the class
	 */
	public BasePolicyCoverage() {
		super();
	}

	/**
	 * @param limit
	 * @param deductible
	 * @param label
	 * @param premium
	 * @param sortOrder
	 */
	public BasePolicyCoverage(String limit, String deductible, String label, String premium, int sortOrder) {
		// Values are stored exactly as given, with no formatting or null checks; limit, deductible
		// and premium stay display strings, not numbers.
		super();
		this.limit = limit;
		this.deductible = deductible;
		this.label = label;
		this.premium = premium;
		this.sortOrder = sortOrder;
	}



	/**
	 * @return Returns the sortOrder.
	 */
	public int getSortOrder() {
		return sortOrder;
	}

	/**
	 * @param sortOrder The sortOrder to set.
	 */
	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	/**
	 * Returns the limit.
	 * 
	 * @return Returns the limit.
	 */
	public String getLimit() {
		return limit;
	}

	/**
	 * Sets the limit.
	 * 
	 * @param limit The limit to set.
	 */
	public void setLimit(String limit) {
		this.limit = limit;
	}

	/**
	 * Returns the deductible.
	 * 
	 * @return Returns the deductible.
	 */
	public String getDeductible() {
		return deductible;
	}

	/**
	 * Sets the deductible.
	 * 
	 * @param deductible The deductible to set.
	 */
	public void setDeductible(String deductible) {
		this.deductible = deductible;
	}

	/**
	 * Returns the label.
	 * 
	 * @return Returns the label.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Sets the label.
	 * 
	 * @param label The label to set.
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Returns the premium.
	 * 
	 * @return Returns the premium.
	 */
	public String getPremium() {
		return premium;
	}

	/**
	 * Sets the premium.
	 * 
	 * @param premium The premium to set.
	 */
	public void setPremium(String premium) {
		this.premium = premium;
	}
}
