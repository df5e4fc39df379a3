package com.quatator.xarc.evaluate;

/**
 * An operator that receives two operands and generates an xpath expression for the operation between
 * the operands.
 *
 */
public class NumericOperator extends Operator
{

}
