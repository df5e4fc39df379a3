package com.quatator.date;

import com.quatator.domXML.IValueProvider;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;

import java.io.Serializable;

/**
 * Evaluates a date condition of a behavior operand: <code>DateBefore(x)</code>,
 * <code>DateAfter(x)</code> or <code>DateEqual(x)</code>, where x is a quoted date
 * (<code>'2020-03-15'</code>), <code>today</code>, or a query whose date the value provider supplies.
 * Dates compare by day, the time of day being ignored.
 */
public class DateExpressionEvaluator implements Serializable {

	private static final long serialVersionUID = 1L;

	private enum Operator {
		BEFORE("DateBefore("), AFTER("DateAfter("), EQUAL("DateEqual(");

		private final String tag;

		Operator(String tag) {
			this.tag = tag;
		}
	}

	private static final String TODAY = "today";

	private final Operator operator;
	private final String argument;

	/**
	 * @param expression the operand, for example <code>DateBefore('2020-03-15')</code>
	 * @throws IllegalArgumentException when it is not such an expression
	 */
	public DateExpressionEvaluator(String expression) {
		String text = expression == null ? "" : expression.trim();
		Operator found = null;
		for (Operator op : Operator.values()) {
			if (text.startsWith(op.tag)) {
				found = op;
			}
		}
		if (found == null || !text.endsWith(")")) {
			throw new IllegalArgumentException("Invalid date expression: '" + expression + "'");
		}
		this.operator = found;
		this.argument = text.substring(found.tag.length(), text.length() - 1).trim();
		if (argument.isEmpty()) {
			throw new IllegalArgumentException("Date expression without operand: '" + expression + "'");
		}
	}

	/**
	 * @param provider resolves a query operand to a date
	 * @param date the date tested (null never matches)
	 * @return whether the date is before, after or on the operand's day
	 * @throws APException when the operand is not a valid date
	 */
	public boolean matches(IValueProvider<APDate> provider, APDate date) throws APException {
		if (date == null) {
			return false;
		}
		APDate operand;
		if (argument.length() >= 2 && argument.startsWith("'") && argument.endsWith("'")) {
			operand = APDate.parse(argument.substring(1, argument.length() - 1));
		}
		else if (TODAY.equalsIgnoreCase(argument)) {
			operand = APDate.now();
		}
		else {
			operand = provider.getValue(argument);
		}
		if (operand == null) {
			return false;
		}
		int comparison = date.getStringDate().compareTo(operand.getStringDate());
		switch (operator) {
		case BEFORE:
			return comparison < 0;
		case AFTER:
			return comparison > 0;
		default:
			return comparison == 0;
		}
	}
}
