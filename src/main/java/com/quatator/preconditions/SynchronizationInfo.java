package com.quatator.preconditions;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used decorate a sub-class of {@code PreConditions}. This annotation identifies the {@code SynchronizationMode} to be in effect for the decorated
 * derivation when the synchronize() method is called.
 * <p>
 *
 * @see SchemaSupported
 * @see PreConditions
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Documented
@Inherited
public @interface SynchronizationInfo {

    /**
     * @return the {@code SynchronizationMode} to be in effect for the decorated derivation's synchronize() method.
     */
    SynchronizationMode mode() default SynchronizationMode.USE_DEFAULT;
    
    /**
     * @return a value indicating whether the preconditions object for this transaction is transient or not.
     */
    boolean isTransient() default false;
}
