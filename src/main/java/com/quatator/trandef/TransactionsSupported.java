package com.quatator.trandef;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The Interface TransactionsSupported.
 * 
 * This interface is used by provider writers to document
 * the transactions the provider supports
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface TransactionsSupported {
	// Holds one TransactionSupported per supported transaction and, like its elements, is retained
	// at runtime.
	public TransactionSupported[] value();
}
