package com.quatator.trandef.validation;

import com.quatator.id.Id;
import com.quatator.utils.APDate;

import java.sql.Timestamp;

/**
 * A TVTR is the tracking record of the state of the {@link TransactionValidationReport} at a transaction
 * level.  It records when the TVR last ran, from which page, how many issues it found, the last page
 * updated, the last impactful change, and whether the record has been previously persisted.
 */
public final class TransactionValidationTrackingRecord {

	private final Id key;
	
	private boolean persisted;
	
	private Timestamp timestampTVRLastRun;
	private String pageOfInterestLastUpdated;
	private int numIssuesInLastTVR;
	private Timestamp timestampLastImpactfulChange;
	private String pageTVRLastRunOn;
	

	/**
	 * The shared null record has id -1 and is never changed, because every setter ignores calls on
	 * it. This lets it be handed out freely.
	 */
	private static final TransactionValidationTrackingRecord NULL_RECORD = new TransactionValidationTrackingRecord(new Id(-1), null, null, false, 0, null);
	
	/**
	 * private constructor without the page the TVR was last run from
	 */
	private TransactionValidationTrackingRecord(Id key, Timestamp timestampTVRLastRun, String pageOfInterestLastUpdated, boolean readFromDatabase, 
			int numIssuesInLastTVR, Timestamp timestampLastImpactfulChange) {
		// pageTVRLastRunOn starts as null, which toString reports as a run from an unknown page.
		this(key, timestampTVRLastRun, pageOfInterestLastUpdated, readFromDatabase, numIssuesInLastTVR, timestampLastImpactfulChange, null);
	}
	
	/**
	 * Full constructor
	 * @param key the id of the workItem
	 * @param timestampTVRLastRun the timestamp the TVR last ran
	 * @param pageOfInterestLastUpdated the page id that was updated last
	 * @param readFromDatabase boolean toggle that indicates if this was read out of the database
	 * @param numIssuesInLastTVR number of issues found in the last Transaction Validation Report
	 * @param timestampLastImpactfulChange the timestamp of the last update to this transaction that resulted 
	 * in one or more field values changing.
	 * @param pageTVRLastRunOn the page id the TVR was last run from
	 */
	public TransactionValidationTrackingRecord(Id key, Timestamp timestampTVRLastRun, String pageOfInterestLastUpdated, 
			boolean readFromDatabase, int numIssuesInLastTVR, Timestamp timestampLastImpactfulChange, String pageTVRLastRunOn) {
		this.key = key;
		this.timestampTVRLastRun = timestampTVRLastRun;
		this.pageOfInterestLastUpdated = pageOfInterestLastUpdated;
		// persisted takes the readFromDatabase flag and changes afterwards only through
		// setIsPersisted.
		this.persisted = readFromDatabase;
		this.numIssuesInLastTVR = numIssuesInLastTVR;
		this.timestampLastImpactfulChange = timestampLastImpactfulChange;
		
		this.pageTVRLastRunOn = pageTVRLastRunOn;
	}
	
	/**
	 * Default constructor
	 * @param key the id of the workItem
	 */
	public TransactionValidationTrackingRecord(Id key) {
		// A new record describes a TVR that never ran: null timestamps, no pages, zero issues, and
		// not persisted.
		this(key, null, null, false, 0, null);
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// key is dereferenced here, so a record needs a non-null key to be printed.
		StringBuilder stateAsString = new StringBuilder(key.toString());
		// Each nullable field prints a fixed phrase instead of "null", so the text always shows
		// which values were never set.
		if ( timestampTVRLastRun == null ) {
			stateAsString.append(", TVR never run");
		} else {
			stateAsString.append(", TVR last run on: ");
			APDate when = new APDate(this.timestampTVRLastRun);
			stateAsString.append(when.getStringDateTime());
		}
		stateAsString.append(", number of issues found: ");
		stateAsString.append(numIssuesInLastTVR);
		
		if ( pageOfInterestLastUpdated == null ) {
			stateAsString.append(", no last page updated");
		} else {
			stateAsString.append(", page id last updated : ");
			stateAsString.append(pageOfInterestLastUpdated);
		}
		
		if ( timestampLastImpactfulChange == null ) {
			stateAsString.append(", no impactful change recorded");
		} else {
			stateAsString.append(", last impactful change on: ");
			APDate when = new APDate(timestampLastImpactfulChange);
			stateAsString.append(when.getStringDateTime());
		}
		
		if ( pageTVRLastRunOn == null) {
			stateAsString.append(", TVR run from an unknown page" );
		} else {
			stateAsString.append(", TVR last run from page: ");
			stateAsString.append(pageTVRLastRunOn);
		}
		
		return stateAsString.toString();
	}

	/**
	 * Get the timestamp for the last TVR run (only present if it has been run at least once)
	 * @return Timestamp the timestamp from the last run
	 */
	public Timestamp getTimestampTVRLastRun() {
		return this.timestampTVRLastRun;
	}

	/**
	 * Set the timestamp for when this tvr was run
	 * @param timestampTVRLastRun Timestamp the last time it ran
	 */
	public void setTimestampTVRLastRun(Timestamp timestampTVRLastRun) {
		// Writes to the null record are dropped silently, so the shared instance keeps its default
		// state for every caller.
		if ( ! this.isNull() ) { 
			this.timestampTVRLastRun = timestampTVRLastRun;
		}
	}

	/**
	 * Get the page of interest that was updated last
	 * 
	 * @return String the page id
	 */
	public String getPageOfInterestLastUpdated() {
		return this.pageOfInterestLastUpdated;
	}

	/**
	 * Set the page of interest that was updated last
	 * 
	 * @param pageOfInterestLastUpdated the page id
	 */
	public void setPageOfInterestLastUpdated(String pageOfInterestLastUpdated) {
		if ( ! this.isNull() ) {
			this.pageOfInterestLastUpdated = pageOfInterestLastUpdated;
		}
	}

	/**
	 * Get the id of work item this tvr is stored against
	 * 
	 * @return Id the id of the workItem
	 */
	public Id getKey() {
		return this.key;
	}

	/**
	 * Get the static null record
	 * @return TransactionValidationTrackingRecord the static null record
	 */
	public static TransactionValidationTrackingRecord getNullRecord() {
		return NULL_RECORD;
	}
	
	/**
	 * Tells you if this is the static null record
	 * 
	 * @return boolean true if this is the null record
	 */
	public boolean isNull() {
		// This compares identity: only the single static instance counts as null, not a record
		// that merely holds id -1 or default values.
		return this == NULL_RECORD;
	}
	
	/**
	 * static method to test if a tvr is the null record
	 * @param tvtr the TransactionValidationTrackingRecord to test
	 * @return true if the record is null or the record is the null record
	 */
	public static boolean isNull(TransactionValidationTrackingRecord tvtr) {
		// A missing reference and the null record are treated alike, so callers need only this one
		// check.
		return tvtr == null ? true : tvtr.isNull(); 
	}

	/**
	 * Boolean that indicates if the TVTR is persisted
	 * @return boolean true if persisted
	 */
	public boolean isPersisted() {
		return this.persisted;
	}

	/**
	 * Set if the tvtr is persisted or not
	 * @param persisted boolean persisted yes/no
	 */
	public void setIsPersisted(boolean persisted) {
		if ( ! this.isNull() ) {
			this.persisted = persisted;
		}
	}

	/**
	 * Get the number of issues in the last run of the TVR
	 * @return int number of issues in last run
	 */
	public int getNumIssuesInLastTVR() {
		return this.numIssuesInLastTVR;
	}

	/**
	 * Set the number of issues found in last run
	 * @param numIssuesInLastTVR the number of issues found in last run
	 */
	public void setNumIssuesInLastTVR(int numIssuesInLastTVR) {
		if ( ! this.isNull() ) { 
			this.numIssuesInLastTVR = numIssuesInLastTVR;
		}
	}

	/**
	 * Get the time of the last impactful change (may be null if none)
	 * @return Timestamp the time of the last impactful change
	 */
	public Timestamp getTimestampLastImpactfulChange() {
		return this.timestampLastImpactfulChange;
	}

	/**
	 * Set the time of the last impactful change made to the transaction
	 * 
	 * @param timestampLastImpactfulChange timestamp of the last impactful change
	 */
	public void setTimestampLastImpactfulChange(Timestamp timestampLastImpactfulChange) {
		if ( ! this.isNull() ) {
			this.timestampLastImpactfulChange = timestampLastImpactfulChange;
		}
	}

	/**
	 * Get the page that the tvr was last run from
	 * @return String page id
	 */
	public String getPageTVRLastRunOn() {
		return pageTVRLastRunOn;
	}

	/**
	 * Set the page id that the tvr was last run from
	 * @param pageTVRLastRunOn the page id
	 */
	public void setPageTVRLastRunOn(String pageTVRLastRunOn) {
		if ( ! this.isNull() ) {
			this.pageTVRLastRunOn = pageTVRLastRunOn;
		}
		
	}

}
