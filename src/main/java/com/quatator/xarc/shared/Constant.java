package com.quatator.xarc.shared;

/**
 * 
 * Useful constants for the rule engine.
 * 
 * 
 */
public interface Constant {
	
	// Element delimiter
	String SEPARATOR = ".";

	// Prefixes 
	String MEMORY	= "MEMORY";
	String GLOBAL	= "GLOBAL";
	String RULE	= "RULE";
	/**
	 * These modifiers add nothing, since every field of an interface is implicitly public, static
	 * and final.
	 */
	final static String INPUT	= "INPUT";
	String REFERENCE = "REF";
	String FILTER	= "FILTER";
	String INDEX	= "INDEX";
	
	// Rule attributes
	String NAME = "name";
	
	// New line character
	String NEWLINE = "\n";
	String TAB = "\t";
		
	// Rule elements
	String ACTION_RULE  = "action";
	String TABLE_RULE = "table";
	/**
	 * Shares the value "step" with ACORD_RULE_STEP, so a tag matched against either constant
	 * cannot tell the two apart.
	 */
	String RULE_STEP = "step";
	
	String TESTER = "tester";
	String TEST = "test";
	String DESCRIPTION = "description";
	String COMMENT = "_comment";
	String WORKSTEP = "workstep";
	String TEST_ID = "testId";
	String EXPECTED_RESULT = "expectedResult";
	String ANY = "any";
	
	
	// Rule attributes
	String IGNORE = "ignore";	
	
	// Rule element
	String MESSAGES = "messages";
	
	// Query parameters
	String DATASOURCE = "dataSource";
	String DATASOURCE_PREFIX = "dataSourcePrefix";
	String RULE_FILE_NAME = "ruleFileName";
	String IS_FROM_FILTER_SET = "isFromFilterSet";
	/**
	 * Upper case, unlike the other query parameter names, and string comparison is case-sensitive,
	 * so this key only matches when written exactly this way.
	 */
	String PHYSICAL_NAME = "PHYSICAL_NAME"; 
	String DEPENDS_ON = "dependsOn"; // table dependencies
	
	String KEYNAME = "keyName"; // key name delimited list
	String FOREIGN_KEYNAME = "foreignKeyName"; // foreign key name delimited list
	String RULE_FILE_FILTER = "RULE_FILE_FILTER"; //URI parameter name

	// Rule attribute
	String RULE_TYPE = "ruleType";
	
	// Postfix for Input name to indicate value
	String VALUE_OF = "_VALUE_OF";
	
	//Attributes
	String VALUE = "value";
	String SEVERITY = "severity";
	String MESSAGE = "message";
	String TEXT = "text";
	String UPDATE = "update"; // Entry to an input value mapping
	String CUSTOM_DATA =  "customData";
		
	// Message attribute
	String	MSG_SHOW_MULTI = "showMultiple"; // Display multiple entries with same key
	String	MSG_CLASS_ATTR = "messageClass";
	
		// Default SQL connection name
		String DEFAULT_SQL_CONN_NAME	= "PRIMARY";
		//For storing ResultSet
    	String MEMORY_TABLES	= "MEMORY_TABLES";
    	
	// Target Selector Flag
	String SELECTOR_FLAG = "selectorFlag";
	
	//Target Rule ID
	String ID = "id";
	
	// acord shared constants
	String ACORD_DATA_SOURCE = "Acord";
	
	// acord rule constants
	final static String ACORD_RULE_STEP = "step";

	// acord selector constants
	final static String SELECT_NODES_EL = "selectNodes";
	final static String SELECT_EL = "select";
	final static String WHERE_EL = "where";
	final static String NEGATE_ATTR = "negate";
	final static String CONTINUEONFAILURE_ATTR = "continueOnFailure";
	
	// acord expressions
	final static String OPERAND_EL = "operand";
	final static String FIELD_OPERAND_EL = "field";
	final static String EXPRESSION_EL = "expression";
	final static String OPERATOR_EL = "operator";
	final static String EXPRESSION_OPERATOR_EL = "expressionOperator";
	final static String EXPRESSION_OPERAND_EL = "expressionOperand";
	final static String XPATH_EL = "xpath";
	final static String SQL_EL = "sql";
	final static String VARIABLE_REFERENCE_EL = "variableReference";
	final static String JAVA_CLASS_EL = "javaclass";

	// acord targets
	final static String MSG_VAR_ATTR = "MsgVar";
	final static String TYPE_ATTR = "type";
	final static String FUNCTION_ATTR = "function";
	final static String VARIABLES_EL = "variables";
	
	/**
	 * Differs from VARIABLES_EL only by the trailing "s", and string comparison is exact, so the
	 * two never match each other.
	 */
	final static String VARIABLE_EL = "variable";
	final static String SCOPE_ATTR = "scope";
	final static String USE_ROSTER_INDEX_ATTR = "useRosterIndex";
	final static String FIELD_KEY_ATTR = "fieldKey";
	final static String HIGHLIGHT_ROSTERS_ATTR = "highlightRostersOnTVR";

	// acord operators
	final static String OPERATOR_IN = "in";
	final static String OPERATOR_LT = "<";
	/**
	 * "<=" begins with the text of OPERATOR_LT, and ">=" with that of OPERATOR_GT, so operators
	 * must be matched as whole strings, never by prefix.
	 */
	final static String OPERATOR_LE = "<=";
	final static String OPERATOR_GT = ">";
	final static String OPERATOR_GE = ">=";
	/**
	 * Equality is the single character "=", not "==".
	 */
	final static String OPERATOR_EQ = "=";
	final static String OPERATOR_NE = "!=";

	final static String OPERATOR_ADD = "+";
	final static String OPERATOR_SUB = "-";
	final static String OPERATOR_MULTIPLY = "*";
	final static String OPERATOR_DIV = "/";
	
	// Text used for a null value
	final static String NULL = "null";
}
