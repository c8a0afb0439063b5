/*
 * Maps string keys to shared expression parsers: each constant's getParser returns a lazily built
 * SpEL or Jetbrick parser, wrapped by ProxyUtil with a TimeIntervalAspect.
 */
package com.calnelor.general.core.web.parse;

import com.google.common.base.Suppliers;
import com.calnelor.general.utils.EnumValue;
import com.calnelor.general.utils.aop.aspects.TimeIntervalAspect;
import com.calnelor.general.utils.aop.proxy.ProxyUtil;

import java.util.function.Supplier;

public enum ExpressionSelector implements EnumValue {
    SPEL("spel") {
        @Override
        public ExpressionParser getParser() {
            return SPEL_PARSER_SUPPLIER.get();
        }
    },

    JET("jet") {
        @Override
        public ExpressionParser getParser() {
            return JET_PARSER_SUPPLIER.get();
        }
    };

    /**
     * Suppliers.memoize builds each proxied parser on the first get and returns that same instance
     * afterwards, so one parser per kind is shared by all callers.
     */
    private static final Supplier<SpelParser> SPEL_PARSER_SUPPLIER = Suppliers.memoize(() -> ProxyUtil.proxy(new SpelParser(), new TimeIntervalAspect()));
    private static final Supplier<JetParser> JET_PARSER_SUPPLIER = Suppliers.memoize(() -> ProxyUtil.proxy(new JetParser(), new TimeIntervalAspect()));

    private final String value;

    ExpressionSelector(String value) {
        this.value = value;
    }

    public abstract ExpressionParser getParser();

    @Override
    public String getValue() {
        return value;
    }
}
