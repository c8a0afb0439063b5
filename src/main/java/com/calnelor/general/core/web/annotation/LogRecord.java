/*
 * Declares runtime-visible metadata for methods: a required title plus two flags, genTrace
 * defaulting to false and debug defaulting to true.
 */
package com.calnelor.general.core.web.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface LogRecord {

    /**
     * Has no default, so every use of the annotation must supply a title.
     */
    String title();

    boolean genTrace() default false;

    boolean debug() default true;

}
