package com.quatator.fieldvalidation.javascript;

import com.quatator.fieldvalidation.ValidationContext;
import com.quatator.fieldvalidation.ValidationManager;
import com.quatator.fieldvalidation.validators.IValidator;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.ValidationElement;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The JavaScript Validation Manager manages the JavaScript Validation support system. Its purpose
 * is to provide common services for the JavaScript validation part of field validation.
 *
 */
public class JavaScriptValidationManager {
	
	/**
	 * A java script class name that represents the set of hooks that get intermixed with validation.
	 */
	private static final String JS_VALIDATION_LIBRARY_CLASS_NAME = "ValidationLibrary";

	/**
	 * A java script variable name that refers to the instance holding the validation library methods.
	 */
	private static final String JS_VALIDATION_LIBRARY_VAR_NAME = "validationLibrary";
	
	/**
	 * A JavaScript class name that represents a validation hook (on the client side).
	 */
	private static final String JS_VALIDATION_CLASS_NAME = "ap.Validation";	

	
	/**
	 * Set used to store the unique validation routines collected so far.
	 */
	private Set<JavaScriptMethodBodyInfo> methodSet = new HashSet<JavaScriptMethodBodyInfo>();
	
	/**
	 * Indicator where it is known that particular field values should have their corresponding validations 
	 * placed on the client.
	 */
	private boolean clientSideFieldValsOn = false;
	
	/**
	 * One context is reused for every element, and buildValidationHook points it at each element
	 * in turn.
	 */
	private ValidationContext vc = new ValidationContext();

	/**
	 * 
	 * @param clientSideFieldValsOn True if client side field validations are implemented
	 */
	public JavaScriptValidationManager(final boolean clientSideFieldValsOn) {
		this.clientSideFieldValsOn = clientSideFieldValsOn;
	}

	
	/**
	 * Take the validation elements and build a string (which contains the client-side
	 * validation hook information).
	 * 
	 * @param baseEl The base element that contains 0 or more "validation elements" (i.e. server-side validation metadata).
	 * @param jsvariableNameForField The variable reference to the its corresponding field. We need this string as it
	 * will be embedded in to the hook.
	 * 
	 * @return A String that builds the JavaScript validation "hook"
	 */
	public String buildValidationHook(BaseElement baseEl, String jsvariableNameForField)  {
		// Emits three-tab indented lines such as f.addValidation(new ap.Validation(f,
		// 'validationLibrary.m(this.getValue())', "msg", 'SomeValidator')); between the
		// removeValidations and resetValidationState lines.
		JavaScriptWriter validationCalls = new JavaScriptWriter();
		ValidationElement[] valEls;
		// remove those validations in case we render the same elements twice on the same page
		validationCalls.beginLine(3);
		validationCalls.addContent(jsvariableNameForField);
		validationCalls.addContent(".removeValidations();");
		validationCalls.endLine();		
		// With client-side validations off, only the removeValidations line is emitted.
		if (clientSideFieldValsOn) {
			valEls = baseEl.getValidationElements();
			for (int ix=0; valEls != null && ix < valEls.length; ix++) {
				vc.setValidationElement(valEls[ix]);
				IValidator validator = ValidationManager.acquire(valEls[ix]);
				if (validator == null) {
					continue;
				}
				JavaScriptMethodInvocationAndErrorInfo javaScriptHook = validator.generateJavaScriptInfo(vc);
				if (javaScriptHook != null) {
					// The call is passed as a single-quoted string, prefixed with the instance
					// name that buildValidationLibrary declares.
					String validationRoutine = "'" + JS_VALIDATION_LIBRARY_VAR_NAME +"."+javaScriptHook.getJavaScriptMethodInvocationHook()+"'";
				    // escape the single quotes inside the double quoted message
					String errorMessage = "\"" + javaScriptHook.getErrorMessage() + "\"";
				    // The HTML entity for an apostrophe becomes a backslash-escaped quote inside
				    // the double-quoted JavaScript string.
				    errorMessage = errorMessage.replace("&#39;", "\\\'");
				    validationCalls.beginLine(3);
					validationCalls.addContent(jsvariableNameForField);
					validationCalls.addContent(".addValidation(new ");
					validationCalls.addContent(JS_VALIDATION_CLASS_NAME);
					validationCalls.addContent("(");
					validationCalls.addContent(jsvariableNameForField);
					validationCalls.addContent(", ");
					validationCalls.addContent(validationRoutine);
					validationCalls.addContent(", ");
					validationCalls.addContent(errorMessage);
					validationCalls.addContent(", '");
					validationCalls.addContent(validator.getClass().getSimpleName());
					validationCalls.addContent("'));");
					validationCalls.endLine();
				}
				// Method bodies are collected even when the invocation above is null.
				JavaScriptMethodBodyInfo jsmi = validator.getJavaScriptMethodInfo();
				if (jsmi != null) {
					// get the validator's call tree 
					JavaScriptMethodBodyInfo[] jsmiCallTree = jsmi.getCallTreeAsFlatSet();
					for (int ij=0; ij < jsmiCallTree.length; ij++) {
						// Equality is by method name, so a dependency shared by several fields is
						// kept once. methodSet is never cleared and accumulates across calls.
						methodSet.add(jsmiCallTree[ij]);
					}
				}
			}
			// now reset the state of the validation element field
		    validationCalls.beginLine(3);
			validationCalls.addContent(jsvariableNameForField);
		    validationCalls.addContent(".resetValidationState();");
		    validationCalls.endLine();		    
		}
		return validationCalls.toString();
			
	}

	
	/**
	 * Provided for the server side renderer the necessary validation library as a 'JavaScript String'
	 *
	 * @param firstTime An indication of whether or not this is the first time this javascript is written.
	 * If it is not the first time, the validation library class and its instance are not declared again.
	 * 
	 * @return A string representation of the validation library methods.
	 */
	public String buildValidationLibrary(boolean firstTime) {
		// Only methods gathered by buildValidationHook are emitted, so call this after the page's
		// hooks are built.
		JavaScriptWriter validationLibrary = new JavaScriptWriter();
		if (clientSideFieldValsOn) {
			// When firstTime is false, the class and instance are not declared again. A second var
			// declaration would replace the instance and drop methods already assigned to it.
			if (firstTime) {
				validationLibrary.addContent("function ");
				validationLibrary.addContent(JS_VALIDATION_LIBRARY_CLASS_NAME);
				validationLibrary.addContent("(){};");
				validationLibrary.endLine();
				validationLibrary.addContent("var ");
				validationLibrary.addContent(JS_VALIDATION_LIBRARY_VAR_NAME);
				validationLibrary.addContent(" = new ");
				validationLibrary.addContent(JS_VALIDATION_LIBRARY_CLASS_NAME);
				validationLibrary.addContent("();");
				validationLibrary.endLine();
			}
			// Every collected method is emitted on each call, in hash set order, e.g.
			// validationLibrary.m = function m(value) {...}.
			Iterator<JavaScriptMethodBodyInfo> it = methodSet.iterator();
			while (it.hasNext()) {
				JavaScriptMethodBodyInfo jsmi = it.next();
				String validationMethod = 
				    JS_VALIDATION_LIBRARY_VAR_NAME+"."+jsmi.getMethodName()+
				    " = " +jsmi.getMethodBodyWriter().toString();
				validationLibrary.addContent(validationMethod);
				validationLibrary.endLine();
			}
		}
		return validationLibrary.toString();
	}
	
}
