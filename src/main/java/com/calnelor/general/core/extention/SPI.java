/*
 * Runtime-retained marker for extension-point interfaces such as ExtensionFactory; value holds an
 * optional name, empty by default.
 */
package com.calnelor.general.core.extention;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SPI {

    String value() default "";
}
