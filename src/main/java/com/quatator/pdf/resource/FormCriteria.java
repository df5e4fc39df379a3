/*
 * Holds the filtering criteria a Form carries: the allowed transaction types, xpath-to-value pairs
 * and a class name.
 */
package com.quatator.pdf.resource;

import com.quatator.utils.text.StringUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormCriteria implements Serializable {
	
	private static final long serialVersionUID = 5506378296272963482L;

	private List<String> validTransactionTypes = new ArrayList<String>();
	
	private Map<String,String> xpathValuePairs = new HashMap<String,String>();
	
	private String javaClass = "";

	public List<String> getValidTransactionTypes() {
		return validTransactionTypes;
	}

	/**
	 * Duplicates are kept, in the order they are added.
	 */
	public void addValidTransactionTypes(String transactionType) {
		this.validTransactionTypes.add(transactionType);
	}

	public Map<String,String> getXpathValuePairs() {
		return xpathValuePairs;
	}

	/**
	 * An empty xpath is skipped. A repeated xpath replaces the value stored before.
	 */
	public void setXpathValuePair(String xpath, String value) {
		if(!StringUtilities.isEmpty(xpath)) {
			this.xpathValuePairs.put(xpath, value);
		}
	}

	public String getJavaClass() {
		return javaClass;
	}

	public void setJavaClass(String javaClass) {
		this.javaClass = javaClass;
	}
}
