package com.quatator.domXML;

/**
 * Replaces the tokens of an expression, written <code>{fieldId}</code>, by the values of those
 * fields in a data collection, read at the current indices. For example
 * <code>Location[@id='{Vehicle.@LocationRef}']</code> becomes <code>Location[@id='L2']</code>.
 */
public class XPathVariableSubstitutor {

	private final APDataCollection dataCollection;

	private int[] indices;

	private boolean resolutionIssue;

	/**
	 * @param dataCollection the collection the fields are read from
	 * @param indices the indices the fields are read at, may be null
	 */
	public XPathVariableSubstitutor(APDataCollection dataCollection, int[] indices) {
		this.dataCollection = dataCollection;
		this.indices = indices;
	}

	/**
	 * @param indices the indices the fields are read at from now on
	 */
	public void setIndices(int[] indices) {
		this.indices = indices;
	}

	/**
	 * Replaces every token of an expression.
	 *
	 * @param expression the expression, may be null
	 * @return the expression with its tokens replaced (an unresolved token by "")
	 */
	public String normalize(String expression) {
		if (expression == null || expression.indexOf('{') < 0) {
			return expression;
		}
		StringBuilder out = new StringBuilder();
		int from = 0;
		int open;
		while ((open = expression.indexOf('{', from)) >= 0) {
			int close = expression.indexOf('}', open);
			if (close < 0) {
				break;
			}
			out.append(expression, from, open);
			String value = getTokenValue(expression.substring(open + 1, close).trim());
			out.append(value == null ? "" : value);
			from = close + 1;
		}
		return out.append(expression.substring(from)).toString();
	}

	/**
	 * Resolves one token: the value of the field it names.
	 *
	 * @param tokenExpression the token, without braces
	 * @return the value, null when absent (which counts as a resolution issue)
	 */
	protected String getTokenValue(String tokenExpression) {
		APDataCollection.FieldId fieldId = this.dataCollection.parseFieldId(tokenExpression);
		String value = fieldId == null ? null : this.dataCollection.getFieldValue(fieldId, this.indices, null);
		if (value == null) {
			this.resolutionIssue = true;
		}
		return value;
	}

	/**
	 * @return true when some token could not be resolved
	 */
	public boolean encounteredResolutionIssue() {
		return this.resolutionIssue;
	}
}
