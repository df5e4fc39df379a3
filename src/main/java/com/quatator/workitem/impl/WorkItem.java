package com.quatator.workitem.impl;

import com.quatator.agencyconnect.AgencyManagementSystemId;
import com.quatator.id.Id;
import com.quatator.utils.APDate;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.model.ILOBWorkItem;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.WorkItemType;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * This class implements the {@link ILOBWorkItem} interface.
 * Note: Use the WorkItemFactory to instantiate an IWorkItem.<br/>
 * (see {@link com.quatator.workitem.factory.WorkItemFactory})
 */
public class WorkItem extends AbstractWorkItem implements ILOBWorkItem{

	/*
	 * 	Keys for data properties.
	 */
	private static final String EFFECTIVE_DATE = "EFFECTIVE_DATE";
	private static final String EXPIRATION_DATE = "EXPIRATION_DATE";
	private static final String POLICY_NUMBER = "POLICY_NUMBER";
	private static final String PREMIUM = "PREMIUM";
	private static final String UPLOAD_FLAG = "UPLOAD_FLAG";
	private static final String AMS_ID = "AMS_ID";
	private static final String CONVERSION_GUID = "CONVERSION_GUID";
	private static final String RELATED_ACCOUNT_ID = "RELATED_ACCOUNT_ID";
	private static final String PREVIOUS_ACCOUNT_ID = "PREVIOUS_ACCOUNT_ID";

	private static final String PERCENT_COMPLETE = "PERCENT_COMPLETE";

	/**
	 * Constructor
	 *
	 */
	public WorkItem(){
		// New work items start in the status the status manager returns for "INPROGRESS".
		super( WorkItemFactory.createWorkItemStatusManager().get("INPROGRESS") );
		// Initialize a dates
		setEffectiveDate(new APDate());
		// The default expiration is one year after the construction-time effective date.
		APDate expDate = new APDate();
		expDate.get().add(Calendar.YEAR, 1);
		setExpirationDate(expDate);
		// Set the premium to 0
		setPremium(BigDecimal.valueOf(0));
		// Set the policy number to ""
		setPolicyNumber("");
		// Let's set the id too
		setRelatedAccountId(ILOBWorkItem.NULL_ACCOUNT_ID);
	}

	/*
	 * (non-Javadoc)
	 * @see com.quatator.workitem.model.IWorkItem#getEffectiveDate()
	 */
	public APDate getEffectiveDate() {
		// A missing effective date reads as a fresh APDate that is not stored, so the property
		// stays null and repeated calls may return different instants.
		Object effectiveDate = getPropertyValue( EFFECTIVE_DATE  );
		if( effectiveDate == null ){
			effectiveDate = new APDate();
		}
		return (APDate) effectiveDate;
	}

	/*
	 * (non-Javadoc)
	 * @see com.quatator.workitem.model.IWorkItem#getExpirationDate()
	 */
	public APDate getExpirationDate() {
		// With no stored expiration, one year is added to a copy of the effective date's calendar. The
		// result is returned but never stored.
		Object expirationDate = getPropertyValue( EXPIRATION_DATE );
		if( expirationDate == null ){
			APDate expDate = new APDate( getEffectiveDate().get().getTimeInMillis() );
			expDate.get().add( Calendar.YEAR, 1 );
			expirationDate = expDate;
		}
		return (APDate) expirationDate;
	}

	/*
	 * (non-Javadoc)
	 * @see com.quatator.workitem.model.IWorkItem#getPolicyNumber()
	 */
	public String getPolicyNumber() {
		return (String) getPropertyValue( POLICY_NUMBER );
	}

	/*
	 * (non-Javadoc)
	 * @see com.quatator.workitem.model.IWorkItem#getPremium()
	 */
	public BigDecimal getPremium() {
		Object premium = getPropertyValue( PREMIUM );
		if( premium == null ){
			// A missing premium reads as zero without being stored.
			premium = BigDecimal.valueOf(0);
		}
		return (BigDecimal) premium;
	}

	/**
	 * Returns whether this work item has already been uploaded.
	 * @return - true if the work item has been uploaded, false otherwise.
	 */
	public Boolean getUploadFlag() {
		// The constructor never sets this flag, so a new item returns null here. Unboxing it to
		// boolean throws NullPointerException.
		return (Boolean) getPropertyValue( UPLOAD_FLAG );
	}

	/*
	 * (non-Javadoc)
	 * @see com.quatator.workitem.model.IWorkItem#setEffectiveDate(com.quatator.utils.APDate)
	 */
	public void setEffectiveDate( APDate effectiveDate ) {
		setPropertyValue( EFFECTIVE_DATE, effectiveDate );
	}

	/*
	 * (non-Javadoc)
	 * @see com.quatator.workitem.model.IWorkItem#setExpirationDate(com.quatator.utils.APDate)
	 */
	public void setExpirationDate( APDate expirationDate ) {
		setPropertyValue(EXPIRATION_DATE, expirationDate);
	}

	/**
	 *  (non-Javadoc)
	 * @see com.quatator.workitem.model.IWorkItem#setPolicyNumber(java.lang.String)
	 */
	public void setPolicyNumber( String policyNumber ) {
		setPropertyValue( POLICY_NUMBER, policyNumber );
	}

	/*
	 * (non-Javadoc)
	 * @see com.quatator.workitem.model.IWorkItem#setPremium(java.math.BigDecimal)
	 */
	public void setPremium( BigDecimal premium ) {
		setPropertyValue( PREMIUM, premium );
	}

	/**
	 * If it is true, then we consider that this work item was already uploaded.
	 */
	public void setUploadFlag( Boolean uploadFlag ) {
		setPropertyValue( UPLOAD_FLAG, uploadFlag );
	}
	
	/**
	 * Get agencyConnectConversionGUID
	 */
	public String getAgencyConnectConversionGUID() {
		return (String) getPropertyValue( CONVERSION_GUID );
	}

	/**
	 * Set agencyConnectConversionGUID
	 */
	public void setAgencyConnectConversionGUID( String agencyConnectConversionGUID ) {
		setPropertyValue( CONVERSION_GUID, agencyConnectConversionGUID );
	}

	/**
	 * Get amsId
	 */
	public AgencyManagementSystemId getAgencyManagementSystemId() {
		return (AgencyManagementSystemId) getPropertyValue( AMS_ID );
	}

	/**
	 * Set amsId
	 */
	public void setAgencyManagementSystemId( AgencyManagementSystemId agencyManagementSystemId ) {
		setPropertyValue( AMS_ID, agencyManagementSystemId );
	}

	public void copy( IWorkItem workItem ){
		// Any IWorkItem that is not an AbstractWorkItem fails this cast with ClassCastException.
		super.copy( (AbstractWorkItem) workItem );
	}

	public WorkItemType getWorkItemType(){
		return WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE;
	}

	/**
	 * Get an ID related to this work item to construct a many to One
	 * relationship between two work items
	 **/
	public Id getRelatedAccountId() {
		return (Id) getPropertyValue( RELATED_ACCOUNT_ID );
	}

	/**
	 * Set an ID related to this work item to construct a many to One
	 * relationship between two work items
	 **/
	public void setRelatedAccountId(Id accountId) {
		// The current id must be read before it is overwritten, because it becomes the previous
		// id. A null current id is recorded as NULL_ACCOUNT_ID, which is what the constructor's
		// call leaves behind.
		Id previousId = getRelatedAccountId();
		
		setPropertyValue( PREVIOUS_ACCOUNT_ID, previousId == null? ILOBWorkItem.NULL_ACCOUNT_ID: previousId);
		setPropertyValue( RELATED_ACCOUNT_ID, accountId);
	}
	
	public Id getPreviousAccountId() {
		Id previousId = (Id) getPropertyValue( PREVIOUS_ACCOUNT_ID );
		// This never returns null; an unset value reads as NULL_ACCOUNT_ID.
		return previousId == null? ILOBWorkItem.NULL_ACCOUNT_ID: previousId;
	}
	
	@Override
	public Integer getPercentComplete() {
		Object percentComplete = getPropertyValue( PERCENT_COMPLETE );
		// An unset value reads as 0 without being stored. A stored non-Integer fails the cast.
		if( percentComplete == null ){
			percentComplete = 0;
		}
		return (Integer) percentComplete;
	}

	@Override
	public void setPercentComplete(final Integer percentComplete) {
		setPropertyValue( PERCENT_COMPLETE, percentComplete );		
	}
	
	@Override
    public String getSolrIndexMapName() {
       return "worklist";
    }

}
