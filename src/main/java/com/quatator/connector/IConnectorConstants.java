package com.quatator.connector;

/**
 * Defines connector constants.
 * 
 */
public interface IConnectorConstants {

    /** Error Literal for messages. */
    String MESSAGE_ERROR_LITERAL = "error";

    /** Warning Literal for messages. */
    String MESSAGE_WARNING_LITERAL = "warning";

    /** Info Literal for messages. */
    String MESSAGE_INFO_LITERAL = "info";

    /** System Literal for messages. */
    String MESSAGE_SYSTEM_LITERAL = "system";
    
    /**
     * The possible connector result types.
     */
    String[] ALL_CONNECTOR_RESULT_TYPES = { MESSAGE_ERROR_LITERAL, MESSAGE_WARNING_LITERAL, MESSAGE_INFO_LITERAL,
            MESSAGE_SYSTEM_LITERAL };
}
