package com.quatator.connect.security;

import java.io.Serializable;

/**
 * This API encapsulates authorization information such as insurance line of
 * business, transaction type, etc.
 * 
 */
public class AuthorizationInfo implements Serializable {

	/**
	 * Fixed because UserCredentials holds an instance and is serialized along with it.
	 */
	private static final long serialVersionUID = -9080880900485833201L;

	// insurance line of business (e.g., LTC) from provider.
	private String lineofbusiness;

	/**
	 * transaction type from provider.
	 */
	private String trantype;

	/**
	 * ap vendor name from provider.
	 */
	private String apVendorName;

	/**
	 * Default constructor for class.
	 */
	public AuthorizationInfo() {

	}

	/**
	 * Constructor for class.
	 * 
	 * @param apvendorname
	 *            ap vendor name from provider.
	 * @param lob
	 *            insurance line of business code.
	 * @param trantype
	 *            transaction type from provider.
	 */
	public AuthorizationInfo(final String apvendorname, final String lob, final String trantype) {
		// The setters are final, so calling them here can never run a subclass override on a
		// half-built object.
		this.setApVendorName(apvendorname);
		this.setLineofbusiness(lob);
		this.setTrantype(trantype);
	}

	/**
	 * Get the Apvendorname.
	 * 
	 * @return the apVendorName.
	 */
	public String getApVendorName() {
		return this.apVendorName;
	}

	/**
	 * Sets the Apvendorname.
	 * 
	 * @param vendorName
	 *            the apVendorName to set.
	 */
	public final void setApVendorName(final String vendorName) {
		this.apVendorName = vendorName;
	}

	/**
	 * Get the Lineofbusiness.
	 * 
	 * @return the lineofbusiness.
	 */
	public String getLineofbusiness() {
		return this.lineofbusiness;
	}

	/**
	 * Sets the Lineofbusiness.
	 * 
	 * @param lobcode
	 *            the lineofbusiness to set.
	 */
	public final void setLineofbusiness(final String lobcode) {
		this.lineofbusiness = lobcode;
	}

	/**
	 * Get the Trantype.
	 * 
	 * @return the trantype.
	 */
	public String getTrantype() {
		return this.trantype;
	}

	/**
	 * Sets the Trantype.
	 * 
	 * @param ttype
	 *            the trantype to set.
	 */
	public final void setTrantype(final String ttype) {
		this.trantype = ttype;
	}

}
