/*
 * Holds the shared names of the HTML framework as interface fields, which Java makes public,
 * static and final, so implementing classes can use them unqualified. The TN_ strings name
 * templates that HTMLTemplateManager loads from definition files and returns through getTemplate.
 * The @-prefixed strings are placeholders that element classes replace with values. The int codes
 * and the TA_ XML tag names are paired by the two TypeStringAssociation arrays at the end.
 */
package com.quatator.html.elements;

import com.quatator.utils.TypeStringAssociation;

/**
 * This interface provides common string constants used with the HTML/JSP framework.
 * 
 */
public interface IHTMLConstants {

	/*
	 * Resource file definitions
	 */
	/**
	 * Configuration for all template files to be loaded by the html template manager.
	 */
	final String HTML_TEMPLATE_FILE = "html_template_file";

	/*
	 * HTML definitions file delimiters
	 */
	/**
	 * Carriage return + line feed
	 */
	final String RETURN = "\r\n";

	/*
	 * HTML element template name constants
	 */
	final String TN_ACTION_COPY = "ACTION_COPY";
	/**
	 * Each TN_ value must equal, case included, a name written after *BEGIN in a definition file,
	 * or getTemplate throws IllegalArgumentException; a file listed later under the
	 * html_template_file property replaces an earlier template of the same name.
	 */
	final String TN_ACTION_DELETE = "ACTION_DELETE";
	final String TN_ACTION_EDIT = "ACTION_EDIT";
	final String TN_ACTION_RECOVER = "ACTION_RECOVER";
	final String TN_ACTION_VIEW = "ACTION_VIEW";
	final String TN_ACTION_VIEW_FILE = "ACTION_VIEW_FILE";
	final String TN_ACTION_CELL = "ACTION_CELL";
	final String TN_BUTTONS = "BUTTONS";
	final String TN_BALLOON = "BALLOON";
	final String TN_CELL = "CELL";
	final String TN_CHECKBOX = "CHECKBOX";
	final String TN_CHECKBOX_OPTION = "CHECKBOX_OPTION";
	final String TN_COLUMN = "COLUMN";
	final String TN_DATEPICKER = "DATEPICKER";
	final String TN_EMPTY_ROSTER_ROW = "EMPTY_ROSTER_ROW";
	final String TN_FIELDSET = "FIELDSET";
	final String TN_FILE = "FILE";
	final String TN_FILTERLIST = "FILTERLIST";
	final String TN_HELP = "HELP";
	/**
	 * HiddenElement uses this literal, not the constant, when it sets its template, as
	 * LinkElement, MessageElement and MultiSelectElement do with LINK, TIP, TIP2 and MULTISELECT,
	 * so changing a value here also means changing those literals.
	 */
	final String TN_HIDDEN = "HIDDEN";
	final String TN_INDEX_FIELDSET = "INDEX_FIELDSET";
	final String TN_LINK = "LINK";
	final String TN_MULTISELECT = "MULTISELECT";
	final String TN_OPTION = "OPTION";
	/**
	 * The value has an underscore that the constant name lacks; lookups use the value, so
	 * definition files must use PAGE_SCRIPT.
	 */
	final String TN_PAGESCRIPT = "PAGE_SCRIPT";
	final String TN_QUESTION = "QUESTION";
	final String TN_QUESTIONNAIRE = "QUESTIONNAIRE";
	final String TN_QUESTIONNAIRE_TEXTAREA = "QUESTIONNAIRE_TEXTAREA";
	final String TN_RADIO = "RADIO";
	final String TN_RADIO_OPTION = "RADIO_OPTION";
	final String TN_REQUIRED = "REQUIRED";
	final String TN_ROSTER = "ROSTER";
	final String TN_ROSTERDISPLAY = "ROSTERDISPLAY";
	final String TN_ROSTER_ADD_BUTTON = "ROSTER_ADD_BUTTON";
	final String TN_ROSTER_EDIT_BUTTONS = "ROSTER_EDIT_BUTTONS";
	/**
	 * The loader accepts a *BEGIN line only when it is longer than 8 characters, and takes the
	 * trimmed text from position 7 on as the name; '*BEGIN ROW' has 10 characters and yields ROW.
	 */
	final String TN_ROW = "ROW";
	final String TN_SCRIPT = "SCRIPT";
	final String TN_SELECTLIST = "SELECTLIST";
	final String TN_ACTION_BUTTON = "ACTION_BUTTON";

	/*
	 * Button panel/row names:
	 */
	final String ADD = "add";
	final String EDIT = "edit";
	final String DELETE = "delete";
	final String COPY = "copy";
	final String RECOVER = "recover";
	final String VIEWFILE = "viewFile";
	final String VIEW = "view";

	final String TN_STANDARD_BUTTONS = "STANDARD_BUTTONS";
	/**
	 * The value drops the STANDARD_ prefix of the constant name, as the ACTIONS values below do;
	 * definition files must use the value.
	 */
	final String TN_STANDARD_QUICK_QUOTE_BUTTONS = "QUICK_QUOTE_BUTTONS";
	final String TN_STANDARD_ENDORSEMENT_ACTIONS = "ENDORSEMENT_ACTIONS";
	final String TN_STANDARD_RENEWAL_ACTIONS = "RENEWAL_ACTIONS";
	final String TN_STANDARD_REISSUE_ACTIONS = "REISSUE_ACTIONS";

	final String TN_STANDARD_ACCOUNT_ACTIONS = "ACCOUNT_ACTIONS";
	final String TN_STANDARD_ACCOUNT_ACTIONS_EDIT = "ACCOUNT_ACTIONS_EDIT";
	final String TN_STANDARD_ACCOUNT_ACTIONS_VIEW_READ_ONLY = "ACCOUNT_ACTIONS_VIEW_READ_ONLY";
	final String TN_TEXT = "TEXT";
	final String TN_TEXTAREA = "TEXTAREA";
	final String TN_TIP = "TIP";
	/**
	 * MessageElement switches to this template when its lower-cased message has '</ul>' after
	 * position 0, e.g. at index 14 in '<ul><li>a</li></ul>', and back to TIP for any later message
	 * without it.
	 */
	final String TN_TIP2 = "TIP2";
	final String TN_TIPS = "TIPS";
	final String TN_DATE = "DATE";
	final String TN_TIME = "TIME";
	final String TN_ROSTER_FIELDSET_WRAPPER_START = "ROSTER_FIELDSET_WRAPPER_START";
	final String TN_CLOSE_DIV = "CLOSE_DIV";

	/*
	 * HTML element variable name constants
	 */
	final String ELEMENT_NAME = "@elementName";
	/**
	 * The template tokenizer treats '@' as a word character, so each placeholder is read as one
	 * word and stored as its own entry in the template list, between the literal text before and
	 * after it.
	 */
	final String ID = "@id";
	final String LABEL = "@label";
	final String SIZE = "@size";
	final String MAXLENGTH = "@maxlength";
	final String REQUIRED = "@required";
	final String VALUE = "@value";
	final String CHECKEDVALUE = "@checkedValue";
	final String FIELD_SECURITY = "@fieldSecurity";
	final String DEFAULT_VALUE = "@defaultValue";
	final String HELP = "@help";
	final String HELP_FILE_NAME = "@helpFileName";
	final String COLS = "@cols";
	final String ROWS = "@rows";
	final String OPTIONS = "@options";
	final String TIPS = "@tips";
	/**
	 * MessageElement replaces this with its message, passed through JSPHelper.prepareForHTML when
	 * encoding is on; setEncode(null) turns encoding on.
	 */
	final String TIP = "@tip";
	final String LEGEND = "@legend";
	final String DISABLED = "@disabled";
	final String CHECKED = "@checked";
	final String QUESTION_NUMBER = "@questionNumber";
	final String YES = "@yes";
	final String NO = "@no";
	final String YES_PROMPT = "@yesprompt";
	final String NO_PROMPT = "@noprompt";
	final String CELL = "@cell";
	final String CELLS = "@cells";
	final String BUTTONS = "@buttons";
	/**
	 * LinkElement replaces this with its icon, or an empty string when no icon was set.
	 */
	final String ICON = "@icon";
	final String COLSPAN = "@colspan";
	final String FILTERELEMENTNAME = "@filterElementName";
	final String FILTERFINDELEMENTNAME = "@filterFindElementName";
	final String ONKEYUP = "@onkeyup";
	final String FILTERELEMENTNAMEHOOK = "@filterElementNameHook";
	final String JS_ENCODED_VALUE = "@jsEncodedValue";
	final String PROBLEM_FIELD_CLASS = "@problemFieldClass";
	final String BALLOON_TEXT = "@balloonText";
	final String BALLOON_POPUP_WIDTH = "@width";
	final String PARENT_ID = "@parentId";
	final String FORMAT = "@format";
	final String DEFAULT_MONTH = "@defaultMonth";
	final String DEFAULT_YEAR = "@defaultYear";
	final String MONTHS_OF_YEAR = "@monthsOfYear";
	final String DAYS_OF_WEEK = "@daysOfWeek";
	final String FIELD_HELPERS = "@fieldHelpers";
	final String LINK_TEXT = "@linkText";
	final String TRANID = "@tranId";
	final String WORKITEMID = "@workItemId";
	final String PAGEID = "@pageId";
	final String UNQUALIFIEDSOURCENAME = "@unqualifiedSourceName";
	final String PATH = "@path";
	final String ACTIONS = "@Actions";
	final String CSRF_TOKEN = "@csrfToken";
	final String SRC = "@src";
	final String FUNCTION = "@function";
	final String STYLECLASS = "@styleClass";
	final String CONTENTTYPE = "@contentType";
	final String READONLY = "@readonly";
	final String TDF_ID = "@tdf-id";

	/*
	 * Special field types for template processing
	 */
	final int TEXT = 0;
	final int SELECTLIST = 1;
	final int RADIO = 2;
	final int TEXTAREA = 3;
	final int CHECKBOX = 4;
	final int HIDDEN = 5;
	final int QUESTION = 6;
	final int COLUMN = 7;
	final int MESSAGE = 8;
	/**
	 * The codes are not contiguous: 9 and 15 to 19 are unused.
	 */
	final int FILE = 10;
	final int LINK = 11;
	final int FILTERLIST = 12;
	/**
	 * BALLOON, DATEPICKER and SCRIPT are paired in FIELD_HELPER_TYPES; each other code is paired
	 * in FIELD_TYPES with the TA_ tag of matching name.
	 */
	final int BALLOON = 13;
	final int DATEPICKER = 14;
	final int MULTISELECTLIST = 20;
	final int SCRIPT = 21;
	final int DATE = 22;
	final int TIME = 23;
	final int BUTTON = 24;

	/*
	 * XML element names
	 */
	final String TA_BALLOON = "balloon";
	/**
	 * Values are XML element names and must match case exactly; datePicker is the only one with an
	 * upper-case letter.
	 */
	final String TA_CHECKBOX = "checkbox";
	final String TA_COLUMN = "column";
	final String TA_DATEPICKER = "datePicker";
	final String TA_DATE = "date";
	final String TA_TIME = "time";
	final String TA_FILE = "file";
	final String TA_FILTERLIST = "filterlist";
	final String TA_HIDDEN = "hidden";
	final String TA_LINK = "link";
	final String TA_MESSAGE = "message";
	final String TA_MULTISELECTLIST = "multiselectlist";
	final String TA_QUESTION = "question";
	final String TA_RADIO = "radio";
	final String TA_SCRIPT = "script";
	final String TA_SELECTLIST = "selectlist";
	final String TA_TEXT = "text";
	final String TA_TEXTAREA = "textarea";
	final String TA_BUTTON = "button";

	/**
	 * Used in BaseFields class - to create a collection of recognized field types and a common tag name used by the
	 * xml, plus a typesafe name representing the field type.
	 */
	final TypeStringAssociation[] FIELD_TYPES = {

	new TypeStringAssociation(TEXT, TA_TEXT),
	new TypeStringAssociation(DATE, TA_DATE),
	new TypeStringAssociation(TIME, TA_TIME),
	new TypeStringAssociation(SELECTLIST, TA_SELECTLIST),
	new TypeStringAssociation(RADIO, TA_RADIO),
	new TypeStringAssociation(CHECKBOX, TA_CHECKBOX),
	new TypeStringAssociation(TEXTAREA, TA_TEXTAREA),
	new TypeStringAssociation(HIDDEN, TA_HIDDEN),
	new TypeStringAssociation(MESSAGE, TA_MESSAGE),
	new TypeStringAssociation(QUESTION, TA_QUESTION),
	new TypeStringAssociation(COLUMN, TA_COLUMN),

	new TypeStringAssociation(FILE, TA_FILE),
	new TypeStringAssociation(LINK, TA_LINK),
	new TypeStringAssociation(FILTERLIST, TA_FILTERLIST),
	new TypeStringAssociation(MULTISELECTLIST, TA_MULTISELECTLIST),
	new TypeStringAssociation(BUTTON, TA_BUTTON) };

	/**
	 * Type associations for the fields.
	 */
	final TypeStringAssociation[] FIELD_HELPER_TYPES = {

	new TypeStringAssociation(BALLOON, TA_BALLOON), new TypeStringAssociation(DATEPICKER, TA_DATEPICKER),
			new TypeStringAssociation(SCRIPT, TA_SCRIPT)
	};

}
