package com.quatator.preconditions;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used decorate a type. This particular annotation indicates which
 * schema is supported by the type.
 * <p>
 *
 * @see SynchronizationInfo
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Documented
public @interface SchemaSupported {
    /**
     * @return the name of the schema supported.
     */
    String value();
}
