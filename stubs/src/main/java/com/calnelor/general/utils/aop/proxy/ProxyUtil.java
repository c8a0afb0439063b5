package com.calnelor.general.utils.aop.proxy;

import cn.hutool.aop.aspects.Aspect;

/**
 * Stand-in for the maker's utility library (not served by any registry): hands on to hutool-aop,
 * which builds a subclass proxy (Spring's cglib) whose calls run through the aspect to the target.
 */
public final class ProxyUtil {

    private ProxyUtil() {
    }

    public static <T> T proxy(T target, Aspect aspect) {
        return cn.hutool.aop.ProxyUtil.proxy(target, aspect);
    }
}
