package com.quatator.xarc.evaluate;

/**
 * Interface for custom conditions.
 *
 *
 */
public interface ICustomCondition
{
    /**
     * Method to evaluate the custom condition
     *
     * @return boolean.
     */
    public boolean evaluate(ResultNode subject);
}
