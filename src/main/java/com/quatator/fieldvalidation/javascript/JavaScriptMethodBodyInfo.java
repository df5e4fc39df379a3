package com.quatator.fieldvalidation.javascript;

import com.quatator.utils.ArrayHelper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This class represents a JavaScript Method's Meta Info
 * While the {@link JavaScriptMethodInvocationAndErrorInfo meta information} holds
 * the information for a method invocation needed for a specific field, this
 * class provides the information needed to render its body.
 *
 */
public class JavaScriptMethodBodyInfo {

	/**
	 * A reference to the JavaScript's method name.
	 */
	private String methodName;
	
	/** 
	 * Contains the JavaScript method body being rendered.
	 */
	private JavaScriptWriter methodBodyWriter = new JavaScriptWriter(1024); 
	
	/**
	 * The JavaScript methods this method depends on.
	 */
	private List<JavaScriptMethodBodyInfo> dependencies = new LinkedList<JavaScriptMethodBodyInfo>();
	
	/**
	 * Simple constructor of this class
	 * 
	 * @param methodName The methodName of this class
	 * @param parameterInfo An indication of what parameters are needed
	 */
	public JavaScriptMethodBodyInfo(String methodName, int parameterInfo) {
		// Writes only the function header; the body and closing brace are appended later, as
		// BaseValidator.generateJavaScriptValidationMethod does with endJavaScriptMethod.
		this.methodName = methodName;
		methodBodyWriter.beginJavaScriptMethod(methodName, parameterInfo);
		
	}
	
	/**
	 * 
	 * Simple constructor of this class
	 * 
	 * @param methodName The methodName of this class
	 * @param methodContent The method's body.
	 */
	public JavaScriptMethodBodyInfo(String methodName, String[] methodContent) {
		this.methodName = methodName;
		// Unlike the other constructor, no function header is written. Each entry of methodContent
		// becomes one line, and a null array throws.
		methodBodyWriter.addContent(methodContent);
	}
	
	/**
	 * add a dependent script method (this becomes part of the call tree).
	 * 
	 * @param dependency The dependency we would like to account for. 
	 */
	public void addDependency(JavaScriptMethodBodyInfo dependency) {
		// There is no null or duplicate check, and the order of additions is the order of the flat
		// call tree.
		dependencies.add(dependency);
	}
	
	/**
	 * @return The JavaScript method's name.
	 */
	public String getMethodName() {
		return methodName;
	}
	
	/**
	 * set the method name
	 * @param functionName The name we would like to set.
	 */
	public void setFunctionName(String functionName) {
		// hashCode and equals use only the name, so renaming an instance already held in a hash
		// set leaves it filed under its old hash.
		methodName = functionName;
	}	
	
	/**
	 * @return The method's body.
	 */
	public JavaScriptWriter getMethodBodyWriter() {
		return methodBodyWriter;
	}
	
	/**
	 * Set the method's body writer. 
	 * 
	 * @param methodBodyWriter The method's body writer.
	 */
	public void setMethodBody(final JavaScriptWriter methodBodyWriter) {
		this.methodBodyWriter = methodBodyWriter;
	}
	
	/**
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// A null name makes this throw.
		return this.methodName.hashCode();
	}
	
	/**
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof JavaScriptMethodBodyInfo) {
			JavaScriptMethodBodyInfo compare = (JavaScriptMethodBodyInfo)obj;
			// Two instances with the same name are equal whatever their bodies, so a set keeps
			// only the first body added under a name.
			return compare.methodName.equals(this.methodName);
		}
		return false;
	}
	
	/**
	 * @return An array containing the call tree.
	 */
	public JavaScriptMethodBodyInfo[] getCallTreeAsFlatSet() {
		List<JavaScriptMethodBodyInfo> callTree = new LinkedList<JavaScriptMethodBodyInfo>();
		extractAllDependencies(callTree);
		return ArrayHelper.copyToArray(callTree, JavaScriptMethodBodyInfo.class);
	}

	/**
	 * Extract the dependencies into a list which will be an ordered call tree.
	 * 
	 * @param theDependencies A list of dependencies (this is where the call tree resides)
	 */
	private void extractAllDependencies(List<JavaScriptMethodBodyInfo> theDependencies) {
		// Depth-first, pre-order: this method first, then each dependency's subtree. A method
		// reached by two paths is listed twice, and a cycle among dependencies recurses without
		// end.
		theDependencies.add(this);
		Iterator<JavaScriptMethodBodyInfo> it = dependencies.iterator();
		while (it.hasNext()) {
			JavaScriptMethodBodyInfo jsmi = it.next();
			jsmi.extractAllDependencies(theDependencies);
		}
	}
}
