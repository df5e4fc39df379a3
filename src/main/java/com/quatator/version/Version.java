package com.quatator.version;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A version number in annotations, as its numeric parts: <code>@Version({5,0,0,0})</code> is 5.0.0.0.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Version {

	/** @return the numeric parts, most significant first */
	int[] value();
}
