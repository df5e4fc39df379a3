package com.quatator.api.pojo;

import com.quatator.utils.EqualityChecker;
import com.quatator.utils.HashCodeCalculator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public final class OpCode {
    
    /**
     * This map must be declared before the constants. Static initializers run in text order, and
     * each private constructor registers itself here, which would fail on a still-null map.
     */
    private static final Map<String, OpCode> ALL_OP_CODES = new HashMap<String, OpCode>();
    
    public final static OpCode EQUALS = new OpCode("EQUALS", false);
    public final static OpCode GREATER_THAN = new OpCode("GREATER_THAN", true);
    public final static OpCode LESS_THAN = new OpCode("LESS_THAN", true);
    public final static OpCode BETWEEN = new OpCode("BETWEEN", true);
    public final static OpCode CONTAINS = new OpCode("CONTAINS", false);
    public final static OpCode ONE_OF = new OpCode("ONE_OF", false);
    public final static OpCode NOT_EQUAL = new OpCode("NOT_EQUAL", false);

    private boolean needsTwoOperands;
    private String value;

    private OpCode(String value, boolean needsTwoOperands) {
        this.value = value;
        this.needsTwoOperands = needsTwoOperands;
        // This registry is keyed by value and backs values() and valueOf().
        ALL_OP_CODES.put(value, this);
    }

    /**
     * With the setters, this lets serializers build instances. Such instances are never
     * registered, so valueOf never returns them, though equals matches them to the constant with
     * the same value.
     */
    public OpCode() {

    }

    /**
     * Whether or not this operator code requires 2 values to be specified for evaluation.
     * @return 
     *         True if this operator code requires 2 values (leftOperand parameter as well as rightOperand parameter).
     *         E.g. {@link OpCode#BETWEEN} "between 2 and 10", 2 values must be given (2 AND 10). 
     *         Returns false if this operator code requires just 1 value to be specified (leftOperand parameter). 
     *         E.g. {@link OpCode#CONTAINS} "contains Petroleum", 1 value must be specified (Petroleum).
     */
    @XmlAttribute(name="needsTwoOperands")
    @JsonProperty("needsTwoOperands")
    public boolean getNeedsTwoOperands() {
        return needsTwoOperands;
    }

    /**
     * Getter of the string representation of this OpCode value.
     * @return
     *      This instance's string representation of this OpCode.
     */
    @XmlAttribute(name="value")
    @JsonProperty("value")
    public String getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        // Only value is hashed, matching equals.
        return HashCodeCalculator.calculate(value);
    }

    @Override
    public boolean equals(Object other) {
        if(other == this) {
            return true;
        }
        else if(other instanceof OpCode) {
            OpCode otherOpCode = (OpCode)other;
            // needsTwoOperands is ignored when comparing.
            return EqualityChecker.areEqual(this.value, otherOpCode.value);
        }
        else {
            return false;
        }
    }

    /**
     * Setter for whether or not this operator code requires 2 values to be specified for evaluation.
     * @param needsTwoOperands True if this operator code requires 2 operands; False, otherwise
     */
    public void setNeedsTwoOperands(boolean needsTwoOperands) {
        this.needsTwoOperands = needsTwoOperands;
    }

    /**
     * Setting of the string representation of this OpCode value.
     * @param value
     *      This instance's string representation of this OpCode.
     */
    public void setValue(String value) {
        this.value = value;
    }

    
    public static Iterable<OpCode> values() {
        // This is a read-only snapshot, and its order follows the HashMap rather than declaration
        // order.
        return Collections.unmodifiableList(new ArrayList<OpCode>(ALL_OP_CODES.values()));
    }
    
    public static OpCode valueOf(String opCodeValue) {
        OpCode opCode = ALL_OP_CODES.get(opCodeValue);
        if(opCode != null) {
            return opCode;
        }
        // An unknown or null value throws instead of returning null.
        throw new IllegalArgumentException(String.format("Unknown op code value of %s", opCodeValue));
    }
}
