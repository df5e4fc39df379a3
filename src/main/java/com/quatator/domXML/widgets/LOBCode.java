package com.quatator.domXML.widgets;

import com.quatator.product.Product;
import com.quatator.product.ProductDefinitionsManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A line of business, by its ACORD code (e.g. <code>AUTOP</code>), with its description and the
 * kind of policy it belongs to (see {@link PolicyType}). The type of each installed product that is
 * not shared is a line of business too (the transactions of a product name its type as their
 * <code>lob</code>); one without an ACORD code is a personal line described by the product's title.
 * Any other code (such as the type ACCOUNT) is of an unknown policy type.
 */
public final class LOBCode implements Serializable {

	private static final long serialVersionUID = 2714379011634906261L;

	/** Description and policy type of the ACORD line of business codes, by code. */
	private static final Map<String, Object[]> KNOWN = new HashMap<String, Object[]>();

	static {
		known(PolicyType.PERSONAL, "AUTOP", "Personal Auto", "HOME", "Homeowners", "DFIRE", "Dwelling Fire",
				"UMBRP", "Personal Umbrella", "BOAT", "Watercraft", "INMRP", "Personal Inland Marine",
				"MHOME", "Mobile Homeowners", "PPKGE", "Personal Package", "FLOOD", "Flood");
		known(PolicyType.COMMERCIAL, "AUTOB", "Business Auto", "BOP", "Businessowners", "CPKGE", "Commercial Package",
				"CGL", "General Liability", "WORK", "Workers Compensation", "PROP", "Commercial Property",
				"UMBRC", "Commercial Umbrella", "INMRC", "Commercial Inland Marine", "CRIME", "Crime",
				"GARAG", "Garage", "TRUCK", "Truckers", "EXLIA", "Excess Liability");
		known(PolicyType.FARM, "FARM", "Farm", "AGLIA", "Agricultural Liability");
	}

	private final String code;

	private LOBCode(String code) {
		this.code = code;
	}

	private static void known(int policyType, String... codesAndDescriptions) {
		for (int ix = 0; ix < codesAndDescriptions.length; ix += 2) {
			KNOWN.put(codesAndDescriptions[ix], new Object[] {codesAndDescriptions[ix + 1], policyType});
		}
	}

	/**
	 * @param code the line of business code
	 * @return the line of business; unknown codes give one with an unknown policy type
	 */
	public static LOBCode getLOBType(String code) {
		if (code == null) {
			throw new IllegalArgumentException("No line of business code");
		}
		return new LOBCode(code.trim());
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return this.code;
	}

	/**
	 * @return the description; the code itself for unknown codes
	 */
	public String getDescription() {
		Object[] known = KNOWN.get(this.code);
		Product product = known == null ? getProduct(this.code) : null;
		return known != null ? (String) known[0] : product != null ? product.getTitle() : this.code;
	}

	/**
	 * @return the kind of policy, one of the {@link PolicyType} constants
	 */
	public int getPolicyType() {
		Object[] known = KNOWN.get(this.code);
		if (known != null) {
			return (Integer) known[1];
		}
		return getProduct(this.code) != null ? PolicyType.PERSONAL : PolicyType.UNKNOWN;
	}

	/**
	 * @return the installed product (not shared, not of type ACCOUNT) whose type is the code, or null
	 */
	private static Product getProduct(String code) {
		if ("ACCOUNT".equals(code)) {
			return null;
		}
		for (Product product : ProductDefinitionsManager.get().getProducts()) {
			if (code.equals(product.getType()) && !product.isShared()) {
				return product;
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof LOBCode && ((LOBCode) obj).code.equals(this.code);
	}

	@Override
	public int hashCode() {
		return this.code.hashCode();
	}

	@Override
	public String toString() {
		return this.code;
	}
}
