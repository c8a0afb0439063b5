/*
 * Runtime-retained method annotation that names the analytics event to collect, its step (REQUEST
 * by default), the app info (AUTO by default) and whether the call is a batch operation.
 */
package com.calnelor.general.core.collect.annotation;

import com.calnelor.general.core.collect.enums.EventSimpleName;
import com.calnelor.general.core.collect.enums.Step;
import com.calnelor.general.core.constants.AppInfoEnum;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p> 神策采集注解 </p>
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface Collect {

    /**
     * The only member without a default, so every use must give it.
     */
    EventSimpleName eventName();

    Step step() default Step.REQUEST;

    AppInfoEnum appInfo() default AppInfoEnum.AUTO;

    /**
     * @return 是否批量操作 default: true
     */
    boolean isMulti() default true;
}
