package com.quatator.xarc.evaluate;

import com.quatator.xarc.rule.RuleException;

import org.jdom2.Element;

/**
 *
 * Interface defining the operator.
 *
 */
public interface IXArcOperator
{
    /**
     * @return the operatorExpression
     */
    public String getOperatorExpression();

    /**
     * Method that returns if operator should be evaluated as string.
     *
     * @return boolean, true if the operator should be evaluated as string.
     */
    public boolean shouldCastToString();

    /**
     * @param operatorEl
     * @param sourceXpath
     * @throws RuleException
     */
    public void init(final Element operatorEl, final String sourceXpath) throws RuleException;

    /**
     * Method to get the resultant xpath for the operator operands and the
     * operator.
     *
     * @param nodeXpath
     * @param aggregateResult
     * @return
     * @throws RuleException
     */
    public String getNormalizedXpath(final String nodeXpath, final ResultNode aggregateResult) throws RuleException;

    /**
     * @return the operands
     */
    public Operand[] getOperands();

    /**
     * Method to check if this is a special operator.
     *
     * @return boolean, true for a special operator.
     */
    public boolean isSpecialOperator();

}
