/*
 * Shared string keys for policy change management, each one spelled the same as its constant's
 * name.
 */
package com.quatator.policysummary.changemanagement;

/**
 * Keys and other constants for Policy change management.
 * 
 */
public interface PolicyChangeConstants {
    public static final String POLICY_CHANGE_SUMMARY = "POLICY_CHANGE_SUMMARY";
    public static final String POLICY_CHANGE_SUMMARYS = "POLICY_CHANGE_SUMMARYS";
    public static final String CHANGE_REQUEST_TITLE = "CHANGE_REQUEST_TITLE";
    public static final String IS_COMMERCIAL = "IS_COMMERCIAL";
    public static final String TRANSACTION_CORRECTION_REPORT = "TRANSACTION_CORRECTION_REPORT";
}
