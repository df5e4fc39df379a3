package com.quatator.trandef;

import com.quatator.version.Version;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The Interface TransactionSupported.
 * 
 * This interface is used by provider writers to document
 * a transaction the provider supports. This annotation should be used
 * inside a @TransactionsSupported container.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface TransactionSupported {
	// The id and version of one supported transaction. They are readable at runtime through
	// reflection on the annotated type.
	String id();
	Version version();
}
