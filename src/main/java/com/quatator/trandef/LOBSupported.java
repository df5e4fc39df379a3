package com.quatator.trandef;

import com.quatator.version.Version;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as the implementation for all transactions of a line of business, in a version.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface LOBSupported {

	/** @return the line of business code (the "lob" of the transaction definitions) */
	String lob();

	/** @return the version */
	Version version();
}
