package com.quatator.domXML.widgets;

import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;

/**
 * The kind of policy a data collection holds, told by its policy aggregate:
 * <code>PersPolicy</code> for personal lines, <code>CommlPolicy</code> for commercial (or farm,
 * by its line of business) lines.
 */
public final class PolicyType {

	/** The policy type could not be told. */
	public static final int UNKNOWN = 0;

	/** Personal lines. */
	public static final int PERSONAL = 1;

	/** Commercial lines. */
	public static final int COMMERCIAL = 2;

	/** Farm lines. */
	public static final int FARM = 3;

	private static final String[] DESCRIPTIONS = {"Unknown", "Personal", "Commercial", "Farm"};

	private static final String PERSONAL_AGGREGATE = "PersPolicy";

	private static final String COMMERCIAL_AGGREGATE = "CommlPolicy";

	private final int policyType;

	private final String policyAggregateElementPath;

	/**
	 * Tells the policy type from the document, or else from the schema, of a data collection.
	 *
	 * @param apData the data collection
	 */
	public PolicyType(APDataCollection apData) {
		String aggregate = null;
		if (apData.exists(PERSONAL_AGGREGATE)) {
			aggregate = PERSONAL_AGGREGATE;
		} else if (apData.exists(COMMERCIAL_AGGREGATE)) {
			aggregate = COMMERCIAL_AGGREGATE;
		} else if (hasSchemaPath(apData, PERSONAL_AGGREGATE)) {
			aggregate = PERSONAL_AGGREGATE;
		} else if (hasSchemaPath(apData, COMMERCIAL_AGGREGATE)) {
			aggregate = COMMERCIAL_AGGREGATE;
		}
		int type = UNKNOWN;
		if (PERSONAL_AGGREGATE.equals(aggregate)) {
			type = PERSONAL;
		} else if (COMMERCIAL_AGGREGATE.equals(aggregate)) {
			String lob = apData.getFieldValue(aggregate + ".LOBCd", "");
			type = !lob.isEmpty() && LOBCode.getLOBType(lob).getPolicyType() == FARM ? FARM : COMMERCIAL;
		}
		this.policyType = type;
		this.policyAggregateElementPath = aggregate;
	}

	private static boolean hasSchemaPath(APDataCollection apData, String path) {
		return APDOMFactory.hasSchema(apData.getName()) && APDOMFactory.isValidElementPath(apData.getName(), path);
	}

	/**
	 * @param policyType a policy type
	 * @return its description (Unknown, Personal, Commercial or Farm)
	 */
	public static String getDescriptionForType(int policyType) {
		return policyType >= 0 && policyType < DESCRIPTIONS.length ? DESCRIPTIONS[policyType] : DESCRIPTIONS[UNKNOWN];
	}

	/**
	 * @return the policy type, {@link #UNKNOWN} when it could not be told
	 */
	public int getPolicyType() {
		return this.policyType;
	}

	/**
	 * @return the element path of the policy aggregate, null when unknown
	 */
	public String getPolicyAggregateElementPath() {
		return this.policyAggregateElementPath;
	}

	@Override
	public String toString() {
		return getDescriptionForType(this.policyType) + (this.policyAggregateElementPath == null ? "" : " (" + this.policyAggregateElementPath + ")");
	}
}
