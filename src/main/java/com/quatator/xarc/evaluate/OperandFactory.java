package com.quatator.xarc.evaluate;

import com.quatator.xarc.rule.RuleException;

import java.util.List;

import org.jdom2.Element;

/**
 * Factory class that returns the appropriate operands based on the
 * operandElement.
 *
 */
public final class OperandFactory
{
    private OperandFactory()
    {
    }

    /**
     * Method that creates the operand instance for the given operand element.
     *
     * @param operandEl
     * @param sourceXpath
     * @return the newly created operand instance.
     * @throws RuleException
     */
    public static Operand createOperand(final Element operandEl, final String sourceXpath) throws RuleException
    {
        Operand op = null;

        final List<Element> children = operandEl.getChildren();
        // This check guarantees that the init methods, which read the first child, have an element
        // to read.
        if (children.isEmpty())
        {
            throw new RuleException("Invalid Operand. Child element should be one of <field> or <variableReference> or <constant> or <expression> : "
                    + operandEl.toString());
        }

        // Only the first child's name selects the type. Every unmatched name, "constant" included,
        // falls through to ValueOperand.
        final Element childEl = children.get(0);
        if (childEl.getName().equals("xpath"))
        {
            op = new XpathOperand();
        }
        else if (childEl.getName().equals("field"))
        {
            op = new FieldOperand();
        }
        else if (childEl.getName().equals("expression"))
        {
            op = new ExpressionOperand();
        }
        else if (childEl.getName().equals("sql"))
        {
            op = new SQLOperand();
        }
        else if (childEl.getName().equals("variableReference"))
        {
            op = new VariableReferenceOperand();
        }
        else
        {
            op = new ValueOperand();

        }

        // The instance is unusable until init returns. Init reads the expression and the function
        // attribute from operandEl.
        op.init(operandEl, sourceXpath);

        return op;
    }
}
