package com.quatator.locale;

/**
 * The resource bundles of the program and the properties of general use within them.
 */
public interface ILocaleConstants {

	/** Prompts, labels and formats of the core pages. */
	ResourceBundleName CORE_PROMPTS_BUNDLE = new ResourceBundleName("CorePrompts");
	/** Texts of exceptions shown to users. */
	ResourceBundleName EXCEPTIONS_BUNDLE = new ResourceBundleName("Exceptions");
	/** Account management texts. */
	ResourceBundleName ACCOUNT_MANAGEMENT_BUNDLE = new ResourceBundleName("AccountManagement");
	/** Dashboard texts. */
	ResourceBundleName DASHBOARD_BUNDLE = new ResourceBundleName("Dashboard");
	/** Messages of defaults applied to work item data. */
	ResourceBundleName DEFAULTS_MSGS_BUNDLE = new ResourceBundleName("DefaultsMessages");
	/** E-mail texts. */
	ResourceBundleName EMAIL_BUNDLE = new ResourceBundleName("Email");
	/** Installer texts. */
	ResourceBundleName INSTALLER_BUNDLE = new ResourceBundleName("Installer");
	/** Policy summary texts. */
	ResourceBundleName POLICY_SUMMARY_BUNDLE = new ResourceBundleName("PolicySummary");
	/** Search (Solr) texts. */
	ResourceBundleName SOLR_BUNDLE = new ResourceBundleName("Solr");
	/** Timeline and activity tracker texts. */
	ResourceBundleName TIMELINE_BUNDLE = new ResourceBundleName("Timeline");
	/** Upload texts. */
	ResourceBundleName UPLOAD_INFO_BUNDLE = new ResourceBundleName("UploadInfo");
	/** Validation and correction messages. */
	ResourceBundleName VALIDATION_INFO_BUNDLE = new ResourceBundleName("ValidationInfo");
	/** Work item assistant texts. */
	ResourceBundleName WORKITEM_ASSISTANT_BUNDLE = new ResourceBundleName("WorkItemAssistant");
	/** Work list texts. */
	ResourceBundleName WORKLIST_BUNDLE = new ResourceBundleName("WorkList");
	/** Titles of the work item status codes, read from the status definitions. */
	ResourceBundleName STATUS_CODE_TITLES_BUNDLE = new ResourceBundleName("StatusCodeTitles",
			"com.quatator.workitem.impl.WorkItemStatusManager");
	/** Titles of the transaction types, read from the code list table. */
	ResourceBundleName TRANSACTION_TYPE_BUNDLE = new ResourceBundleName("TransactionTypes",
			"com.quatator.trandef.TransactionTypeProvider");

	/** Display pattern of dates. */
	ResourceBundleProperty DATE_FORMAT_PROPERTY = new ResourceBundleProperty(CORE_PROMPTS_BUNDLE, "format.date");
	/** Display pattern of date and time. */
	ResourceBundleProperty DATETIME_FORMAT_PROPERTY = new ResourceBundleProperty(CORE_PROMPTS_BUNDLE, "format.datetime");
	/** Display pattern of times. */
	ResourceBundleProperty TIME_FORMAT_PROPERTY = new ResourceBundleProperty(CORE_PROMPTS_BUNDLE, "format.time");
	/** Input mask of currency fields. */
	ResourceBundleProperty CURRENCY_FORMAT_MASK_PROPERTY = new ResourceBundleProperty(CORE_PROMPTS_BUNDLE, "format.mask.currency");
	/** Input mask of date fields. */
	ResourceBundleProperty DATE_FORMAT_MASK_PROPERTY = new ResourceBundleProperty(CORE_PROMPTS_BUNDLE, "format.mask.date");
	/** Input mask of decimal fields. */
	ResourceBundleProperty DECIMAL_FORMAT_MASK_PROPERTY = new ResourceBundleProperty(CORE_PROMPTS_BUNDLE, "format.mask.decimal");
	/** Input mask of integer fields. */
	ResourceBundleProperty INTEGER_FORMAT_MASK_PROPERTY = new ResourceBundleProperty(CORE_PROMPTS_BUNDLE, "format.mask.integer");
	/** Input mask of phone fields. */
	ResourceBundleProperty PHONE_FORMAT_MASK_PROPERTY = new ResourceBundleProperty(CORE_PROMPTS_BUNDLE, "format.mask.phone");
	/** Input mask of postal code fields. */
	ResourceBundleProperty POSTAL_CODE_FORMAT_MASK_PROPERTY = new ResourceBundleProperty(CORE_PROMPTS_BUNDLE, "format.mask.postal_code");
	/** Input mask of time fields. */
	ResourceBundleProperty TIME_FORMAT_MASK_PROPERTY = new ResourceBundleProperty(CORE_PROMPTS_BUNDLE, "format.mask.time");
}
