package com.quatator.fieldvalidation.javascript;

import com.quatator.webshared.IWebsharedConstants;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This utility class is a wrapper around a {@link StringBuilder} that is meant specifically
 * for writing JavaScript (and can be re-used via the {@link #clear() clear method}.
 *
 */
public class JavaScriptWriter {

	/** holds the JavaScript written so far */
	private final StringBuilder buffer;

	/**
	 * Parameter flags are bits combined with |. STRING quotes the second argument, NUMERIC leaves
	 * it bare, CUSTOM swaps the element value for a custom one, and NEGATION adds a boolean
	 * argument.
	 */
	public static final int NO_PARAMETER = 0x0000;
	
	public static final int NUMERIC_PARAMETER = 0X0001;
	
	public static final int STRING_PARAMETER = 0x0002;
	
	public static final int CUSTOM_PARAMETER = 0x0004;
	
	public static final int NEGATION_PARAMETER = 0x0008;
	
	/**
	 * 0x0006: the custom value wrapped in double quotes.
	 */
	public static final int CUSTOM_STRING_PARAMETER = CUSTOM_PARAMETER | STRING_PARAMETER;
	
	/**
	 * Creates a writer with a default buffer capacity.
	 */
	public JavaScriptWriter() {
		buffer = new StringBuilder(1024);
	}

	/**
	 * Creates a writer with the given buffer capacity.
	 * @param initialCapacity The length of the buffer to pre allocate.
	 */
	public JavaScriptWriter(int initialCapacity) {
		buffer = new StringBuilder(initialCapacity);
	}

	/**
	 * @see java.lang.StringBuilder#toString()
	 */
	@Override
	public String toString() {
		return buffer.toString();
	}
	
	/**
	 * Write the information to an output stream.
	 * 
	 * @param os The output stream we would like to write to.
	 * @throws IOException Thrown when the output stream cannot be written to.
	 */
	public void write(OutputStream os) throws IOException {
		// getBytes() with no argument uses the platform default charset.
		os.write(toString().getBytes());
	}
	
	/**
	 * Useful for pretty printing JavaScript.
	 * 
	 * @param indentCount The number of indents.
	 */
	public void beginLine(int indentCount) {
		// A count of zero or less writes nothing.
		for (int ix=0; ix < indentCount; ix++) {
			addContent("\t");
		}
	}
	
	/**
	 * Utility method that terminates the java script line.
	 */
	public void endLine() {
		addContent(IWebsharedConstants.LINE_BREAK);
	}
	
	public void addContent(final String content) {
		buffer.append(content);
	}
	
	public void addContent(final char content) {
		buffer.append(content);
	}
	
	public void addContent(final int content) {
		buffer.append(content);
	}
	
	/**
	 * Each entry is followed by a line break, and a null array throws.
	 */
	public void addContent(final String[] content) {
		for (int ix=0; ix < content.length; ix++) {
		    addContent(content[ix]);
		    endLine();
		}
	}
	
	public void addContent(final boolean content) {
		buffer.append(content);
	}	
	
	/**
	 * Facilitates a hook for formatting - we want a uniform formatting standard
	 * in the service.
	 * 
	 * @param methodName The JavaScript method we would like to begin
	 * @param parameterType Holds the parameter information
	 * @see com.quatator.fieldvalidation.javascript.JavaScriptWriter#addContent(boolean)
	 * @see com.quatator.fieldvalidation.javascript.JavaScriptWriter#addContent(char)
	 * @see com.quatator.fieldvalidation.javascript.JavaScriptWriter#addContent(int)
	 * @see com.quatator.fieldvalidation.javascript.JavaScriptWriter#addContent(String)
	 * @see com.quatator.fieldvalidation.javascript.JavaScriptWriter#addContent(String[])
	 */
	public void beginJavaScriptMethod(String methodName, int parameterType) {
		addContent("function ");
		addContent(methodName);
		addContent("(value");
		if (parameterType != NO_PARAMETER) {
			// Any bit other than NEGATION adds parm, e.g. STRING|NEGATION (0x000A) gives function
			// m(value, parm, negationOn) {. Order must match
			// generateConformantJavaScriptMethodInvocationHook.
			if ((parameterType & (~NEGATION_PARAMETER)) > 0) {
				addContent(", parm");
			}
			if ((parameterType & NEGATION_PARAMETER) > 0) {
				addContent(", negationOn");
			}
		}
		addContent(") {");
		endLine();
	}
	
	/**
	 * Facilitates a hook for formatting - we want a uniform formatting standard
	 * in the service.
	 * @see #beginJavaScriptMethod(String, int)
	 */
	public void endJavaScriptMethod() {
		// Ends the last body line before the closing brace.
		endLine();
		addContent('}');
		endLine();
	}

	public void clear() {
		buffer.delete(0, buffer.length());
	}
	
	/**
	 * Return the length of the buffer.
	 * @return The length
	 */
	public int length() {
		return buffer.length();
	}
}
