package com.quatator.xarc.evaluate;

/**
 * An operator that receives two operands and generates an xpath expression for the operation between the
 * operands.
 *
 */
public class DateOperator extends Operator
{

    /**
     * Method that returns if operator should be evaluated as string.
     *
     * @return boolean, true if the operator should be evaluated as string.
     */
    @Override
    public boolean shouldCastToString()
    {
        // Returning true makes ExpressionOperand quote the non-xpath operands, so a date constant
        // reaches the function as a string literal.
        return true;
    }

    /**
     * Method to check if this is a special operator.
     *
     * @return boolean, true for Date_Operator.
     */
    @Override
    public boolean isSpecialOperator()
    {
        return true;
    }

    @Override
    protected String buildXpath(final boolean isQualifyingXpath, final String[] operandsXpaths)
    {
        String xpath = ".";
        // A non-null second slot means a binary use. The operator expression is then used as a
        // function name, for example "f(A, B ) ". A single operand becomes a predicate on the
        // context node, ".[ A ] ".
        if (operandsXpaths[1] != null) // binary operand
        {
            if (this.getOperatorExpression().equals("in"))
            {
                xpath = this.buildInExpression(operandsXpaths);
            }
            else
            {
                // the operator is applied as a function of both operands
                xpath = this.getOperatorExpression() + "(" + operandsXpaths[0] + ", " + operandsXpaths[1] + " ) ";
            }

        }
        else
        {
            xpath = ".[ " + operandsXpaths[0] + " ] ";
        }
        if (isQualifyingXpath)
        {
            // A qualifying xpath wraps the result once more as a predicate on the context node.
            xpath = ".[" + xpath + " ] ";
        }
        return xpath;
    }

}
