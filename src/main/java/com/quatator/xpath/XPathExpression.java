package com.quatator.xpath;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.Attribute;
import org.jdom2.Content;
import org.jdom2.Element;
import org.jdom2.filter.Filter;
import org.jdom2.filter.Filters;
import org.jdom2.xpath.XPathFactory;

/**
 * A compiled W3C XPath expression (JDOM 2 XPath underneath). Variables referred to as
 * <code>$name</code> are declared at compile time and given values at evaluation time.
 *
 * @param <T> the type of the selected items
 */
public final class XPathExpression<T> {

	/** Recognises XPath syntax: a leading slash or variable, a path or variable inside a call or after '=', or '//'. */
	private static final Pattern XPATH_SYNTAX = Pattern.compile("^\\s*[/$]|\\(\\s*[/$.]|=\\s*\\$|//");

	private static final Pattern VARIABLE = Pattern.compile("\\$((?:[A-Za-z_][\\w.-]*:)?[A-Za-z_][\\w.-]*)");

	private final String expression;

	/** The compiled form; null until first needed. */
	private volatile org.jdom2.xpath.XPathExpression<T> compiled;

	private XPathExpression(String expression) {
		this.expression = expression;
	}

	/**
	 * Tells whether a text is an XPath expression rather than an element path or a value.
	 *
	 * @param text the text
	 * @return true when it uses XPath syntax
	 */
	public static boolean containsXPath(String text) {
		return text != null && XPATH_SYNTAX.matcher(text).find();
	}

	/**
	 * Gives an expression, compiled when first evaluated.
	 *
	 * @param expression the XPath expression
	 * @param <T> the type of the selected items
	 * @return the expression
	 */
	public static <T> XPathExpression<T> get(String expression) {
		return new XPathExpression<T>(expression);
	}

	/**
	 * Gives an expression compiled at once.
	 *
	 * @param expression the XPath expression
	 * @param <T> the type of the selected items
	 * @return the compiled expression
	 * @throws IllegalArgumentException if the expression is not valid
	 */
	public static <T> XPathExpression<T> getAndValidate(String expression) {
		XPathExpression<T> xPath = get(expression);
		try {
			xPath.compiled();
		} catch (XPathException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		return xPath;
	}

	/** A copy of the compiled form, ready for one evaluation. */
	@SuppressWarnings("unchecked")
	private org.jdom2.xpath.XPathExpression<T> compiled() throws XPathException {
		if (this.compiled == null) {
			Map<String, Object> variables = new HashMap<String, Object>();
			Matcher matcher = VARIABLE.matcher(this.expression);
			while (matcher.find()) {
				variables.put(matcher.group(1), "");
			}
			try {
				this.compiled = XPathFactory.instance().compile(this.expression, (Filter<T>) Filters.fpassthrough(), variables);
			} catch (RuntimeException | LinkageError e) {
				throw new XPathException("Invalid XPath expression: '" + this.expression + "'", e);
			}
		}
		return this.compiled.clone();
	}

	/**
	 * Turns a selected item into a plain value: the text of an element, text node or attribute;
	 * a whole number for an integral double; other values unchanged; "" for null.
	 *
	 * @param result the item
	 * @return the value
	 */
	public static Object normalizeXPathEvaluateResult(Object result) {
		if (result == null) {
			return "";
		}
		if (result instanceof Element) {
			return ((Element) result).getTextTrim();
		}
		if (result instanceof Attribute) {
			return ((Attribute) result).getValue();
		}
		if (result instanceof Content) {
			return ((Content) result).getValue();
		}
		if (result instanceof Double) {
			double value = (Double) result;
			if (value == Math.rint(value) && !Double.isInfinite(value)) {
				return Long.valueOf((long) value);
			}
		}
		return result;
	}

	/**
	 * @return the expression text
	 */
	public String getExpression() {
		return this.expression;
	}

	/**
	 * Selects every item.
	 *
	 * @param context the context node (document, element...)
	 * @return the selected items
	 * @throws XPathException if the expression is not valid or cannot be evaluated
	 */
	public List<T> evaluate(Object context) throws XPathException {
		return evaluate(context, null);
	}

	/**
	 * Selects the first item.
	 *
	 * @param context the context node
	 * @return the first item, or null
	 * @throws XPathException if the expression is not valid or cannot be evaluated
	 */
	public T evaluateFirst(Object context) throws XPathException {
		org.jdom2.xpath.XPathExpression<T> xPath = compiled();
		try {
			return xPath.evaluateFirst(context);
		} catch (RuntimeException e) {
			throw new XPathException("Cannot evaluate '" + this.expression + "'", e);
		}
	}

	/**
	 * Selects every item with variable values; variables not given keep the empty string.
	 *
	 * @param context the context node
	 * @param variables the variable values, may be null
	 * @return the selected items
	 * @throws XPathException if the expression is not valid or cannot be evaluated
	 */
	public List<T> evaluate(Object context, XPathVariables variables) throws XPathException {
		org.jdom2.xpath.XPathExpression<T> xPath = compiled();
		if (variables != null) {
			for (Map.Entry<String, Object> variable : variables.asMap().entrySet()) {
				try {
					xPath.setVariable(variable.getKey(), variable.getValue());
				} catch (IllegalArgumentException notReferenced) {
					// the expression does not refer to this variable
				}
			}
		}
		try {
			return xPath.evaluate(context);
		} catch (RuntimeException e) {
			throw new XPathException("Cannot evaluate '" + this.expression + "'", e);
		}
	}

	@Override
	public String toString() {
		return this.expression;
	}
}
