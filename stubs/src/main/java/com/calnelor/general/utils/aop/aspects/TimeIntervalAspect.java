package com.calnelor.general.utils.aop.aspects;

/**
 * Stand-in for the maker's utility library (not served by any registry): hands on to hutool-aop's
 * aspect that times each proxied call.
 */
public class TimeIntervalAspect extends cn.hutool.aop.aspects.TimeIntervalAspect {

    private static final long serialVersionUID = 1L;
}
