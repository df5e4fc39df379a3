package com.quatator.workitem.model;

import com.quatator.agencyconnect.AgencyManagementSystemId;
import com.quatator.id.Id;
import com.quatator.utils.APDate;

import java.math.BigDecimal;

/**
 * LOB Work Item interface defines the attributes associated with an
 * {@link IAccount}.
 * 
 * 
 */
public interface ILOBWorkItem extends IWorkItem {

	/**
	 * Gets the unique identifier of the {@link IAccount} that is used
	 * when a previous relationship link exists between {@link IAccount}s.
	 * <p>
	 * Effectively, a linked {@link IAccount} is considered the previous {@link IAccount} of the 
	 * current {@link IAccount}.
	 * 
	 * @return {@link Id} the unique identifie of the {@link IAccount} that is
	 *         referenced as the previous {@link IAccount} or null if a previous
	 *         relationship is not linked to the {@link IAccount}.
	 */
	public Id getPreviousAccountId();

	/**
	 * 
	 * Get the Related Id
	 * @return
	 */
	public Id getRelatedAccountId();

	/**
	 * Set the Related Id
	 * 
	 * @param id
	 */
	public void setRelatedAccountId(Id id);

	/**
	 * Get the Policy Number. May be blank
	 * @return
	 */
	public String getPolicyNumber();

	/**
	 * Set the Policy Number.
	 * @param policyNumber
	 */
	public void setPolicyNumber(String policyNumber);

	/**
	 * Get the premium for this Account.
	 * 
	 * @return The premium represented as a BigDecimal
	 */
	public BigDecimal getPremium();

	/**
	 * Set the premium for this Account.
	 * 
	 * @param premium The premium represented as a BigDecimal
	 */
	public void setPremium(BigDecimal premium);

	/**
	 * Getter and setter for the agency management system id. The interface sets no null rule for
	 * either.
	 */
	public AgencyManagementSystemId getAgencyManagementSystemId();

	public void setAgencyManagementSystemId(
			AgencyManagementSystemId agencyManagementSystemId);

	/**
	 * Getter and setter for the AgencyConnect conversion GUID. It is a plain String, and no format
	 * is checked here.
	 */
	public String getAgencyConnectConversionGUID(); 

	public void setAgencyConnectConversionGUID(
			String agencyConnectConversionGUID);
	
	/**
	 * @return the effective date associated with the {@link IAccount}.
	 */
	APDate getEffectiveDate();

	/**
	 * Sets the effective date associated with the {@link IAccount}.
	 * 
	 * @param theEffDate
	 *            the effective date of the {@link IAccount}, must not be null.
	 */
	void setEffectiveDate(APDate theEffDate);

	/**
	 * @return the expiration date associated with the {@link IAccount}.
	 */
	APDate getExpirationDate();

	/**
	 * Sets the expiration date associated with the {@link IAccount}.
	 * 
	 * @param theExpDate
	 *            the expiration date of the {@link IAccount}, must not be null.
	 */
	void setExpirationDate(APDate theExpDate);

	/**
	 * @return the upload flag state, which indicates whether this {@link IAccount} needs to be uploaded.
	 */
	Boolean getUploadFlag();

	/**
	 * Set the upload flag state.
	 */
	void setUploadFlag(Boolean flag);
	
	
	/** 
	 * @return The Percent complete of Page - Value will lie 1 - 100
	 */
	public Integer getPercentComplete();

	/** 
	 * @param Percent complete of Page
	 */
	public void setPercentComplete(Integer percentComplete);		

	/**
	 * the account id to check for previous links.
	 */
	public static final Id NULL_ACCOUNT_ID = new Id(-1);
	
}
