/*
 * Event kinds whose constant names the CollectEvent builder puts into event names; getValue
 * returns each one's Chinese label.
 */
package com.calnelor.general.core.collect.enums;

import com.calnelor.general.utils.EnumValue;

public enum EventSimpleName implements EnumValue<String> {

    OCR("识别"),
    VERIFY("验真"),
    CHECK("勾选"),
    FORE_GROUND("前端"),
    ;
    private final String value;

    EventSimpleName(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
